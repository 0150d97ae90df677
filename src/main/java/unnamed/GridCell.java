/*
 * Holds a cell's fixed left, right, top and bottom bounds plus a mutable index that starts at -1,
 * meaning unset. The index is either set directly or derived from the bounds by computeIndex, and
 * matchesIndex checks an index against the cell's top edge.
 */
package unnamed;

public final class GridCell {
  public final int left;
  public final int right;
  public final int top;
  public final int bottom;

  public int index = -1;

  public GridCell(int pLeft, int pRight, int pTop, int pBottom) {
    left = pLeft;
    right = pRight;
    top = pTop;
    bottom = pBottom;
  }

  public int getTop() {
    return top;
  }

  public int getRight() {
    return right;
  }

  public int getIndex() {
    return index;
  }

  public int getLeft() {
    return left;
  }

  public int getBottom() {
    return bottom;
  }

  public int getWidth() {
    return right - left;
  }

  public boolean isCurrentValid() {
    return matchesIndex(index);
  }

  public boolean matchesIndex(int pIndex) {
    // -1 never matches; otherwise top must equal (pIndex % 3) * 3, e.g. index 8 gives 8 % 3 = 2
    // and needs top 6.
    return pIndex != -1 && top == (pIndex % 3) * 3;
  }

  public void setIndex(int pIndex) {
    index = pIndex;
  }

  public void computeIndex() {
    // Integer division; e.g. bottom 65 and top 6 give 2 * 3 + 2 = 8, which matchesIndex then
    // accepts for top 6.
    index = (bottom / 30) * 3 + top / 3;
  }

  @Override
  public String toString() {
    return index + "|" + bottom;
  }
}
