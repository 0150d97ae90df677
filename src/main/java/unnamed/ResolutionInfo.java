package unnamed;

import com.google.zxing.ResultPoint;

public final class ResolutionInfo {
	
	public final int format;
	public final int[] levels;
	public final ResultPoint[] points;
	
	public ResolutionInfo(int format, int[] levels, int minWidth, int maxWidth, int minHeight)
	{
		this.format = format;
		this.levels = levels;
		this.points = new ResultPoint[2];
		points[0] = new ResultPoint(minWidth, minHeight);
		points[1] = new ResultPoint(maxWidth, minHeight);
		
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
		
		if(!(obj instanceof ResolutionInfo)) return false;
		ResolutionInfo other = (ResolutionInfo) obj;
		
		return this.format == other.format;
	}

	@Override
	public int hashCode() {
		return format;
	}
}
