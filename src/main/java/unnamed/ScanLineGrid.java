/*
 * Keeps at most one GridCell per row between the bounds' min and max Y. findNearestRecord falls
 * back to a cell up to four rows away when the asked row is empty.
 */
package unnamed;

import java.util.Formatter;

public class ScanLineGrid {

  public final BoundingBox bounds;
  public final GridCell[] records;

  public ScanLineGrid(BoundingBox bounds) {
    this.bounds = new BoundingBox(bounds);
    // There is one slot per row, inclusive: minY 10 and maxY 19 give 10 slots, and y = 12 maps to
    // slot 2. A y outside the bounds throws ArrayIndexOutOfBoundsException.
    this.records = new GridCell[bounds.getMaxY() - bounds.getMinY() + 1];
  }

  public final BoundingBox getBounds() {
    return this.bounds;
  }

  public final GridCell getRecordAt(int y) {
    return this.records[toIndex(y)];
  }

  public final GridCell findNearestRecord(int y) {
    GridCell rec = getRecordAt(y);
    if (rec != null)
      return rec;
    // Tries distances 1 to 4, the lower slot before the higher at each, skipping slots past either
    // end; from slot 2 the order is 1, 3, 0, 4, 5, 6.
    for (int dist = 1; dist < 5; ++dist) {
      if (toIndex(y) - dist >= 0) {
        GridCell nrec = this.records[toIndex(y) - dist];
        if (nrec != null)
          return nrec;
      }
      if (toIndex(y) + dist < records.length) {
        GridCell nrec = this.records[toIndex(y) + dist];
        if (nrec != null)
          return nrec;
      }
    }
    return null;
  }

  public final GridCell[] getRecords() {
    return records;
  }

  //获取当前的坐标与左上角y的偏移量。
  public final int toIndex(int y) {
    return y - bounds.getMinY();
  }

  //把点放置在数组里边。
  public final void setRecord(int y, GridCell rec) {
    this.records[toIndex(y)] = rec;
  }

  @Override
  public String toString() {
    Formatter formatter = new Formatter();
    int row = 0;
    for (GridCell gridCell : this.records) {
      if (gridCell == null) {
        // The printed row numbers are slot indexes, not y values.
        formatter.format("%3d:    |   %n", row++);
      } else {
        formatter.format("%3d: %3d|%3d%n", row++, gridCell.getIndex(), gridCell.getBottom() );
      }
    }
    String result = formatter.toString();
    formatter.close();
    return result;
  }
}
