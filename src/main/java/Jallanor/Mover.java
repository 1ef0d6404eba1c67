/*
 * Holds an object's position, which moves in a straight line from a base point at a velocity in
 * units per second of elapsed time. It also keeps bounds offsets used to test whether a horizontal
 * span at a given row overlaps the object. setMotion or reset set the start point and time; update
 * then recomputes the origin from a later time.
 */
package Jallanor;

/*
 * Moves an object linearly over time and tests whether
 * a span overlaps its bounds.
 *
 */
public class Mover {
	public int kind;
	public int baseX;
	public int baseY;
	public int originX;
	public int originY;
	
	public boolean finished;
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;

	public int velocityX;
	public int velocityY;

	public int angle;
	public int angleRate;
	public int limit;

	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;


	public long startTime;

	Mover(long time)
	{
		kind = 0;
		originX = 0;
		originY = 0;
		baseX = 0;
		baseY = 0;
		velocityX = 0;
		velocityY = 0;
		limit = -1;
		angle = 0;
		angleRate = 0;

		startTime = time;
		finished = false;
	}

	public void setMotion(int type, int x, int y, int speedX, int speedY,
	int endDist, int newAngle, int angVel, long time)
	{
		kind = type;
		originX = x;
		originY = y;
		baseX = x;
		baseY = y;
		velocityX = speedX;
		velocityY = speedY;
		limit = endDist;
		angle = newAngle;
		angleRate = angVel;
		startTime = time;
		finished = false;
	}

	public void reset(long elapsed)
	{
		kind = 0;
		originX = 0;
		originY = 0;
		baseX = 0;
		baseY = 0;
		velocityX = 0;
		velocityY = 0;
		limit = 0;
		startTime = elapsed;
	}

	public void update(long time)
	{
		// For example, velocity 50 and 2000 ms elapsed give 50*2000/1000 = 100 added to baseX.
		originX = (int)(time - startTime) * velocityX / 1000 + baseX;
		originY = (int)(time - startTime) * velocityY / 1000 + baseY;
	}

	public void setStartTime(long time)
	{
		startTime = time;
	}

	public void setBounds(int minX, int minY, int maxX, int maxY)
	{
		boundLeft = minX;
		boundTop = minY;
		boundRight = maxX;
		boundBottom = maxY;
	}

	public void setHitBox(int left, int right, int top, int bottom)
	{
		hitLeft = left;
		hitRight = right;
		hitTop = top;
		hitBottom = bottom;
	}

	/**
	 * Endpoints may come in either order; all edges are inclusive and offset by the origin.
	 */
	public boolean overlapsSpan(int x1, int x2, int y)
	{
		if (y < originY + boundTop || y > originY + boundBottom)
			return false;
		int high;
		int low;
		if (x1 > x2) {
			low = x2;
			high = x1;
		} else {
			low = x1;
			high = x2;
		}
		return high >= originX + boundLeft
		&& low <= originX + boundRight;
	}
}
