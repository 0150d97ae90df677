package unnamed;

public final class ResolutionInfo {
	
	public final int format;
	public final int[] levels;
	public final Point2[] points;
	
	public ResolutionInfo(int format, int[] levels, int minWidth, int maxWidth, int minHeight)
	{
		this.format = format;
		this.levels = levels;
		this.points = new Point2[2];
		points[0] = new Point2(minWidth, minHeight);
		points[1] = new Point2(maxWidth, minHeight);
		
	}
	
	public Point2[] getPoints()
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
