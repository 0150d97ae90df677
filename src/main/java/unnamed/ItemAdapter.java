package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over a fixed list of strings, one plain text row each.
 */
public class ItemAdapter extends ArrayAdapter<String> {

    public ItemAdapter(Context context, String[] items) {
        // ArrayAdapter backs itself with the array as a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        super(context, android.R.layout.simple_spinner_item, items);
    }
}
