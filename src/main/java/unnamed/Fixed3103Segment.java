package unnamed;

public final class Fixed3103Segment extends PrintSegment {

  public Fixed3103Segment(BitArray bits) {
    super(bits);
  }

  @Override
  public void appendTo(StringBuilder target, int pad) {
    target.append("(3103)");
  }

  @Override
  public int adjustValue(int current) {
    return current;
  }
}
