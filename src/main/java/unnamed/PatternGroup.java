/*
 * Groups a list of ValueTriple items with a count and a flag. Equality and hashing use the items
 * and the flag but not the count, so groups that differ only in count are equal.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class PatternGroup {
  public final List<ValueTriple> items;
  public final int count;
  public final boolean flagged;

  public PatternGroup(List<ValueTriple> pItems, int pCount, boolean pFlagged) {
    // Copies the list, so later changes to the caller's list do not reach this group.
    items = new ArrayList<ValueTriple>(pItems);
    count = pCount;
    flagged = pFlagged;
  }

  public List<ValueTriple> getItems() {
    return items;
  }

  public int getCount() {
    return count;
  }

  public boolean hasItems(List<ValueTriple> pItems) {
    return items.equals(pItems);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PatternGroup)) {
      return false;
    }
    PatternGroup other = (PatternGroup) o;
    return items.equals(other.getItems()) && flagged == other.flagged;
  }

  @Override
  public int hashCode() {
    // Combines the same two parts that equals compares, so equal groups get equal hashes.
    return items.hashCode() ^ Boolean.valueOf(flagged).hashCode();
  }

  @Override
  public String toString() {
    return "{ " + items + " }";
  }

}
