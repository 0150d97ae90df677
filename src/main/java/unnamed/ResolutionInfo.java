/*
 * Holds a format value, a levels array and the two end points of one row, as ResultPoints at
 * (startX, rowY) and (endX, rowY).
 */
package unnamed;

import com.google.zxing.ResultPoint;

public final class ResolutionInfo {
	
	public final int format;
	public final int[] levels;
	public final ResultPoint[] points;
	
	public ResolutionInfo(int format, int[] levels, int startX, int endX, int rowY)
	{
		this.format = format;
		this.levels = levels;
		this.points = new ResultPoint[2];
		points[0] = new ResultPoint(startX, rowY);
		points[1] = new ResultPoint(endX, rowY);
		
	}
	
	public ResultPoint[] getPoints()
	{
		return points;
	}

	public int[] getLevels() {
		return levels;
	}

	public int getFormat() {
		return format;
	}

	@Override
	public boolean equals(Object obj) {
		
		// Equality and hash use format alone, so instances with different levels or points still
		// compare equal.
		if(!(obj instanceof ResolutionInfo)) return false;
		ResolutionInfo other = (ResolutionInfo) obj;
		
		return this.format == other.format;
	}

	@Override
	public int hashCode() {
		return format;
	}
}
