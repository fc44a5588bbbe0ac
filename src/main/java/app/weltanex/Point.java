package app.weltanex;

/** The Point class maintains 2 integers representing coordinates */
public final class Point {
	
	/** Horizontal axis coordinate */
	int posX;
	/** Vertical axis coordinate */
	int posY;
	
	/** A Point constructor takes 2 parameters as Integers
		@param posX the horizontal axis coordinate
		@param posY the vertical axis coordinate */
	Point(int posX, int posY) {
		// The fields are package-visible, so classes in this package can change them without the
		// getters.
		this.posX = posX;
		this.posY = posY;
	}
	
	/** Create a Point with zero coordinates */
	Point() {
		// Delegates to the two-argument constructor, so a default Point is (0, 0).
		this(0, 0);
	}
	
	/** Access the value of the horizontal axis coordinate from a
		Point object
		@return the horizontal axis coordinate value */
	public final int getPosX() {
		return posX;
	}
	
	/** Access the value of the vertical axis coordinate from a
		Point object
		@return the vertical axis coordinate value */
	public final int getPosY() {
		return posY;
	}
}
