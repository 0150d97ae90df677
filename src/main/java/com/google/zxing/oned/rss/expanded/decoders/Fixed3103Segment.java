/*
 * Supplies the fixed "(3103)" label and passes each weight through unchanged to the inherited
 * AI013x0xDecoder decoding.
 */
package com.google.zxing.oned.rss.expanded.decoders;

import com.google.zxing.common.BitArray;

public final class Fixed3103Segment extends AI013x0xDecoder {

  public Fixed3103Segment(BitArray bits) {
    super(bits);
  }

  @Override
  public void addWeightCode(StringBuilder target, int weight) {
    target.append("(3103)");
  }

  @Override
  public int checkWeight(int weight) {
    return weight;
  }
}
