package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransactionDbHelper extends SQLiteOpenHelper {

  public TransactionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Amounts, dates and times are all stored as text; transdate holds 8 characters and transtime
    // holds 6.
    db.execSQL("create table trans(id INTEGER primary key autoincrement,transtype varchar(20),cardno varchar(19), "
            + "amount varchar(12),orderno varchar(50),transdate varchar(8),transtime varchar(6),"
            + "transrrn varchar(25),bankorderno varchar(50),transstatus INTEGER, transchannel varchar(3)," +
            "mis_tickno varchar(20)," +
            "operno varchar(8),posno varchar(8), " +
            "real_amount varcgar(12), dis_amount varchar(12), isapi INTEGER, merno varcgar(20), terno varcgar(20)," +
            "printdata varchar(256), rejectno varcgar(35))");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // This runs for every version step and adds only printdata. A freshly created database already
    // has that column and never reaches this method.
    // An older database that already has printdata is left as it is.
    Cursor cursor = db.rawQuery("select * from trans limit 0", null);
    boolean hasPrintdata = cursor.getColumnIndex("printdata") >= 0;
    cursor.close();
    if (!hasPrintdata)
      db.execSQL("alter table trans add printdata varchar(256)");
  }

}
