/*
 * Represents a detected point with an estimated module size and the number of observations
 * averaged into it, built on ZXing's ResultPoint. matches decides whether a new observation
 * belongs to this cluster. addPoint folds that observation in by returning a new, count-weighted
 * Cluster, so an instance never changes after construction.
 */
package unnamed;

import com.google.zxing.ResultPoint;

public final class Cluster extends ResultPoint {

    public Cluster(float x, float y, float size) {
        this(x, y, size, 1);
    }

    public Cluster(float x, float y, float size, int count) {
        super(x, y);
        this.size = size;
        this.count = count;
    }

    public final float size;

    public final int count;

    /**
     * The arguments come in y, x order. Returns true when the point lies within moduleSize of the
     * center on both axes and moduleSize differs from the current size by at most 1 or by at most
     * the current size.
     */
    public boolean matches(float moduleSize, float y, float x) {
        float diffX = Math.abs(x - getX());
        float diffY = Math.abs(y - getY());
        if (diffX <= moduleSize && diffY <= moduleSize) {
            diffX = Math.abs(moduleSize - getSize());
            if (diffX <= 1.0f || diffX <= getSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the count-weighted mean of the old center and the new point. For example, count 1 at
     * (10, 10) with size 2, plus y 12, x 14 and size 4, gives count 2 at (12, 11) with size 3.
     */
    public Cluster addPoint(float y, float x, float moduleSize) {
        int combinedCount = count + 1;
        float combinedX = count * getX() + x;
        float combinedY = count * getY() + y;
        float combinedSize = (count * getSize() + moduleSize) / combinedCount;
        combinedX /= combinedCount;
        combinedY /= combinedCount;
        return new Cluster(combinedX, combinedY, combinedSize, combinedCount);
    }

    public int getCount() {
        return count;
    }

    public float getSize() {
        return size;
    }

}
