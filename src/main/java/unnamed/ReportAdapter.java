/*
 * Feeds a list-style view one horizontal row per Row, building that row's TextViews in getView
 * from the Cell array at the position. The caller owns the rows list, and getCount and getItem
 * read it directly, so a change to the list shows only after the adapter is told its data changed.
 * Each cell's width and height go straight into LinearLayout.LayoutParams, and its type picks
 * either the bold header colours or one of the two row backgrounds.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallatix.vposzmc.R;

import java.util.List;

/**
 * 报表表格适配器：每行由若干单元格组成，行视图在代码中生成。
 * Cell type 3 is the header style, 0 and 2 the alternating styles of the data rows.
 */
public class ReportAdapter extends BaseAdapter {
    public Context context;
    public List<Row> rows;

    public ReportAdapter(Context context, List<Row> rows) {
        this.context = context;
        this.rows = rows;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getItem(int position) {
        return rows.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id stays with a row only while no rows are
        // inserted or removed ahead of it.
        return position;
    }

    /**
     * Builds a new LinearLayout with one TextView per cell on every call; a row with an empty
     * cells array comes out as an empty line.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        for (Cell cell : rows.get(position).cells) {
            TextView text = new TextView(context);
            // String.valueOf shows a null value as the text "null" and any other value in its
            // toString form.
            text.setText(String.valueOf(cell.value));
            text.setPadding(4, 8, 4, 8);
            if (cell.type == 3) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
                text.setTextColor(context.getResources().getColor(R.color.lists_header_text));
                text.setBackgroundResource(R.color.lists_header);
            } else {
                text.setTextColor(context.getResources().getColor(R.color.lists_row_text));
                // Only type 2 gets the even background; every other non-header type, 0 included,
                // gets the odd one.
                text.setBackgroundResource(cell.type == 2 ? R.color.lists_row_even : R.color.lists_row_odd);
            }
            // Width and height are pixels or LayoutParams constants, so -1 fills the line
            // (MATCH_PARENT) and -2 wraps the text.
            line.addView(text, new LinearLayout.LayoutParams(cell.width, cell.height));
        }
        return line;
    }

    /** 单元格：显示值、宽、高（像素，-1 为充满）和样式 */
    public static class Cell {
        public Object value;
        public int width;
        public int height;
        public int type;

        public Cell(Object value, int width, int height, int type) {
            this.value = value;
            this.width = width;
            this.height = height;
            this.type = type;
        }
    }

    /** 一行单元格 */
    public static class Row {
        public Cell[] cells;

        public Row(Cell[] cells) {
            this.cells = cells;
        }
    }
}
