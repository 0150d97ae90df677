/*
 * Immutable holder of two DataCharacter values and a ResolutionInfo, compared and hashed field by
 * field with null-tolerant helpers.
 */
package unnamed;

import com.google.zxing.oned.rss.DataCharacter;

/**
 * Holds two values and a resolution info.
 */
public final class ValueTriple {
  public final DataCharacter first;
  public final DataCharacter second;
  public final ResolutionInfo third;

  public ValueTriple(DataCharacter firstValue,DataCharacter secondValue,ResolutionInfo resolutionInfo,boolean reversed){
    first=firstValue;
    second=secondValue;
    third=resolutionInfo;
  }


  /**
   * Two nulls are equal; a null never equals a non-null.
   */
  public static boolean equalsNullable(Object v1, Object v2){
    return v1==null?(v2==null):v1.equals(v2);
  }

  public static int hashNullable(Object value){
    return value==null?0:value.hashCode();
  }

  /**
   * @return resolution format
   */
  public ResolutionInfo getThird() {
    return third;
  }

  public DataCharacter getFirst(){
    return first;
  }

  public DataCharacter getSecond(){
    return second;
  }


  @Override
  public boolean equals(Object obj) {
    // Also false for null, since instanceof fails on it.
    if (!(obj instanceof ValueTriple)) {
      return false;
    }
    ValueTriple other= (ValueTriple) obj;
    return equalsNullable(first,other.first)
            && equalsNullable(second,other.second)
            && equalsNullable(third,other.third);
  }

  public boolean hasNoSecond() {
    return second == null;
  }

  @Override
  public int hashCode() {
    // XOR keeps equal triples hashing equally. Swapping first and second gives the same hash, and
    // equal first and second cancel out.
    return hashNullable(first)
            ^ hashNullable(second)
            ^ hashNullable(third);
  }

  /**
   * Prints as "[ first , second : format ]", with "null" in place of a missing ResolutionInfo.
   */
  @Override
  public String toString() {
    StringBuilder sb=new StringBuilder();
    sb.append("[ ");
    sb.append(first);
    sb.append(" , ");
    sb.append(second);
    sb.append(" : ");
    sb.append(third==null?"null":third.getFormat());
    sb.append(" ]");
    return sb.toString();
  }

}
