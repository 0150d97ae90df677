package unnamed;

import java.util.List;

public final class Record {
    public final byte[] data;
    public final List<byte[]> chunks;
    public final String label;
    public final int rangeStart;
    public final int rangeEnd;
    public final String name;
    public Object tag;

    public Record(byte[] data, String name, List<byte[]> chunks, String label) {
        this(data, name, chunks, label, -1, -1);
    }

    public List<byte[]> getChunks() {
        return this.chunks;
    }

    public String getLabel() {
        return this.label;
    }

    public Object getTag() {
        return this.tag;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getRangeStart() {
        return this.rangeStart;
    }

    public int getRangeEnd() {
        return this.rangeEnd;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasRange() {
        return this.rangeStart >= 0 && this.rangeEnd >= 0;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Record(byte[] data, String name, List<byte[]> chunks, String label, int rangeEnd, int rangeStart) {
        this.data = data;
        this.name = name;
        this.chunks = chunks;
        this.label = label;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    // accepted but not stored
    public void setFirstCount(Integer count) {
    }

    // accepted but not stored
    public void setSecondCount(Integer count) {
    }
}
