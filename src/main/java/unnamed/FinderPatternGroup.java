/*
 * Groups three Cluster references fixed at construction.
 */
package unnamed;

/**
 * Holds three clusters taken from an array in order.
 */
public final class FinderPatternGroup {
  public final Cluster first;
  public final Cluster second;
  public final Cluster third;

  /**
   * Reads only the first three elements: a shorter array throws ArrayIndexOutOfBoundsException,
   * and extra elements are ignored.
   */
  public FinderPatternGroup(Cluster[] clusters) {
    this.first=clusters[0];
    this.second=clusters[1];
    this.third=clusters[2];
  }

  
  public Cluster getFirst(){
    return first;
  }

  public Cluster getSecond(){
    return second;
  }

  public Cluster getThird(){
    return third;
  }
}
