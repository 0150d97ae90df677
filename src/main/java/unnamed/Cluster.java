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

    public boolean matches(float size, float y, float x) {
        float diffX = Math.abs(x - getX());
        float diffY = Math.abs(y - getY());
        if (diffX <= size && diffY <= size) {
            diffX = Math.abs(size - getSize());
            if (diffX <= 1.0f || diffX <= getSize()) {
                return true;
            }
        }
        return false;
    }

    public Cluster addPoint(float y, float x, float size) {
        int cluster = count + 1;
        float d = count * getX() + x;
        float e = count * getY() + y;
        float s = (count * getSize() + size) / cluster;
        d /= cluster;
        e /= cluster;
        return new Cluster(d, e, s, cluster);
    }

    public int getCount() {
        return count;
    }

    public float getSize() {
        return size;
    }

}
