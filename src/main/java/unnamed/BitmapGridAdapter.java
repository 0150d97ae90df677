/*
 * Feeds a list of bitmaps to a grid view. Each cell is inflated from the grid_item layout once,
 * and its ImageView is cached in a ViewHolder stored as the view's tag. A recycled view then only
 * needs its image swapped.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tallatix.vposzmc.R;

import java.util.List;

public class BitmapGridAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    public List<Bitmap> bitmaps;

    public BitmapGridAdapter(List<Bitmap> list, LayoutInflater inflater) {
        this.bitmaps = list;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    /**
     * The id is the bitmap's hash code, so two bitmaps with equal hashes share an id.
     */
    @Override
    public long getItemId(int position) {
        return bitmaps.get(position).hashCode();
    }

    public class ViewHolder {
        public ImageView preview;

        public ViewHolder() {
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        // A null view means there is nothing to recycle, so a new cell is inflated and its holder
        // attached; otherwise the holder set earlier is read back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.grid_item, null);

            holder = new ViewHolder();
            holder.preview = ((ImageView) view.findViewById(R.id.preview));

            view.setTag(holder);
        } else {
            holder = ((ViewHolder) view.getTag());
        }

        holder.preview.setImageBitmap(bitmaps.get(position));
        return view;

    }
}
