/*
 * Tracks a region of a BitMatrix by four corners and keeps integer min/max bounds derived from
 * them. Either the left or the right side may be absent; calculateBounds fills it in at the image
 * edge, so after construction every corner field is non-null. merge joins one box's left side with
 * another's right side. expand returns a new box with one side's top or bottom corner pushed
 * outward and clamped inside the image.
 */
package unnamed;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Bounding box of a region in a bit matrix, given by its four corner points.
 */
public final class BoundingBox {
  public BitMatrix bitMatrix;
  public ResultPoint topLeft;
  public ResultPoint bottomLeft;
  public ResultPoint topRight;
  public ResultPoint bottomRight;
  public int minX;
  public int maxX;
  public int minY;
  public int maxY;

  public BoundingBox(BitMatrix image,ResultPoint topLeft,ResultPoint bottomLeft,ResultPoint topRight,ResultPoint bottomRight) throws NotFoundException {
    // A full side is required: both top corners null, both bottom corners null, or a top corner
    // without its bottom partner throws NotFoundException.
    if ((topLeft == null && topRight == null) ||
            (bottomLeft == null && bottomRight == null) ||
            (topLeft != null && bottomLeft == null) ||
            (topRight != null && bottomRight == null)) {
      throw NotFoundException.getNotFoundInstance();
    }
    setPoints(image,topLeft,bottomLeft,topRight,bottomRight);
  }

  /**
   * Shares the source's matrix and ResultPoint references and recomputes the bounds from them.
   */
  public BoundingBox(BoundingBox bb) {
    setPoints(bb.bitMatrix, bb.topLeft, bb.bottomLeft, bb.topRight, bb.bottomRight);
  }

  /**
   * Either argument may be null, and then the other is returned as is, so two nulls give null.
   * Otherwise the result takes a's matrix and left corners and b's right corners.
   */
  public static BoundingBox merge(BoundingBox a, BoundingBox b)
          throws NotFoundException {
    if (a == null) {
      return b;
    } else if (b == null) {
      return a;
    } else {
      return new BoundingBox(a.bitMatrix,a.topLeft,a.bottomLeft,b.topRight,b.bottomRight);
    }
  }


  /**
   * Only the corners on the side picked by atLeft move, and a count of zero or less leaves that
   * edge alone; this box's own corners are not replaced.
   */
  public BoundingBox expand(int missingTopRows,int missingBottomRows,boolean atLeft)throws NotFoundException{
    ResultPoint newLeftTop = topLeft;
    ResultPoint newRightTop = topRight;
    ResultPoint newLeftBottom = bottomLeft;
    ResultPoint newRightBottom = bottomRight;
    if (missingTopRows > 0) {
      ResultPoint top = atLeft ? topLeft : topRight;
      // The top is raised by missingTopRows and clamped at 0. For example, y=3 with 5 missing
      // gives 0.
      int newY = (int) top.getY() - missingTopRows;
      if (newY < 0) {
        newY = 0;
      }
      ResultPoint newTop = new ResultPoint(top.getX(), newY);
      if (atLeft) {
        newLeftTop = newTop;
      } else {
        newRightTop = newTop;
      }
    }
    if (missingBottomRows > 0) {
      ResultPoint bottom = atLeft ? bottomLeft : bottomRight;
      // Clamped to the last row: y=10 with 5 missing rows in a 12-row image gives 11.
      int newY = (int) bottom.getY() + missingBottomRows;
      if (newY >= bitMatrix.getHeight()) {
        newY = bitMatrix.getHeight() - 1;
      }
      ResultPoint newBottom = new ResultPoint(bottom.getX(), newY);
      if (atLeft) {
        newLeftBottom = newBottom;
      } else {
        newRightBottom = newBottom;
      }
    }
    calculateBounds();
    return new BoundingBox(bitMatrix, newLeftTop, newLeftBottom, newRightTop, newRightBottom);
  }

  public final void calculateBounds() {
    // A missing left side becomes x=0 at the right corners' heights, and a missing right side
    // becomes x=width-1 at the left corners' heights. Both replace this box's corner fields, and
    // the bounds below then truncate the float coordinates.
    if(this.topLeft==null){
      this.topLeft=new ResultPoint(0.0f,topRight.getY());
      this.bottomLeft=new ResultPoint(0.0f,bottomRight.getY());
    }else if(this.topRight==null){
      this.topRight=new ResultPoint(bitMatrix.getWidth()-1,topLeft.getY());
      this.bottomRight=new ResultPoint(bitMatrix.getWidth()-1,bottomLeft.getY());
    }
    minX=(int)Math.min(topLeft.getX(),bottomLeft.getX());
    maxX=(int) Math.max(topRight.getX(), bottomRight.getX());
    minY=(int) Math.min(topLeft.getY(), topRight.getY());
    maxY=(int)Math.max(bottomLeft.getY(),bottomRight.getY());
  }
  public ResultPoint getBottomLeft() {
    return bottomLeft;
  }

  public ResultPoint getBottomRight() {
    return bottomRight;
  }

  public int getMaxX() {
    return maxX;
  }

  public int getMaxY() {
    return maxY;
  }

  public int getMinX() {
    return minX;
  }

  public int getMinY() {
    return minY;
  }

  public ResultPoint getTopLeft() {
    return topLeft;
  }

  public ResultPoint getTopRight() {
    return topRight;
  }

  public final void setPoints(BitMatrix bitMatrix, ResultPoint topLeft, ResultPoint bottomLeft,ResultPoint topRight,ResultPoint bottomRight){
    this.bitMatrix=bitMatrix;
    this.topLeft=topLeft;
    this.bottomLeft=bottomLeft;
    this.topRight=topRight;
    this.bottomRight=bottomRight;
    calculateBounds();
  }

}
