/*
 * Checks that TransactionDbHelper, when it upgrades a version-2 database to version 3, leaves a
 * printdata column on table trans whether or not the old table already had one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionDbHelperTest {

    private static boolean hasColumn(SQLiteDatabase db, String column) {
        // table_info yields one row per column, with its name in "name"; a missing table yields no
        // rows, so the result is false.
        try (Cursor c = db.rawQuery("pragma table_info(trans)", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndexOrThrow("name")))) return true;
            }
        }
        return false;
    }

    @Test
    public void upgradeGivesPrintdataToAnOlderDatabaseWhetherOrNotItHadIt() {
        Context context = RuntimeEnvironment.getApplication();
        for (String older : new String[] {
                "create table trans(id INTEGER primary key autoincrement, transtype varchar(20))",
                "create table trans(id INTEGER primary key autoincrement, transtype varchar(20), printdata varchar(256))"}) {
            // Deleting first keeps the second schema from reusing the file the first pass left
            // behind.
            context.deleteDatabase("dbtrans.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("dbtrans.db"), null);
            old.execSQL(older);
            // Version 2 makes opening with version 3 take the upgrade path rather than creation.
            old.setVersion(2);
            old.close();

            SQLiteDatabase db = new TransactionDbHelper(context, "dbtrans.db", null, 3).getWritableDatabase();
            assertTrue(older, hasColumn(db, "printdata"));
            assertEquals(3, db.getVersion());
            db.close();
        }
    }
}
