/*
 * Mutable integer rectangle stored as its four edges, with width right minus left and height
 * bottom minus top, used to compute and apply clip regions on a Graphics.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
	public int top = 0, left = 0, bottom = 0, right = 0;

	/**
	 * Arguments run left, top, right, bottom, which differs from the field order.
	 */
	public Rect(int left, int top, int right, int bottom) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public Rect(Rect r) {
		top = r.top;
		left = r.left;
		bottom = r.bottom;
		right = r.right;
	}

	public Rect(Graphics g) {
		left = g.getClipX();
		right = left + g.getClipWidth();
		top = g.getClipY();
		bottom = top + g.getClipHeight();
	}

	public final void move(int x, int y) {
		left += x;
		right += x;
		bottom += y;
		top += y;
	}
	
	/**
	 * Keeps the size: (2,3,12,8) moved to (0,0) becomes (0,0,10,5).
	 */
	public final void moveTo( int x, int y )
	{
		right = x + ( right - left );
		bottom = y + ( bottom - top );
		left = x;
		top = y;
	}

	public final void expand(int x, int y) {
		bottom += y;
		right += x;
	}

	/**
	 * A negative width or height leaves that dimension unchanged.
	 */
	public final void setSize(int width, int height) {
		if (width >= 0)
			right = left + width;

		if (height >= 0)
			bottom = top + height;
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

	/**
	 * Shrinks this rectangle in place to its overlap with r and reports whether any area is left:
	 * (0,0,10,10) with (5,5,20,20) becomes (5,5,10,10) and returns true; with (20,0,30,10), left
	 * becomes 20, right is raised to 20, the width is 0 and it returns false.
	 */
	public final boolean intersect(Rect r) {
		if (top < r.top)
			top = r.top;

		if (left < r.left)
			left = r.left;

		if (bottom > r.bottom)
			bottom = r.bottom;

		if (right > r.right)
			right = r.right;

		if (top > bottom)
			bottom = top;

		if (left > right)
			right = left;

		if (getHeight() * getWidth() == 0)
			return false;
		return true;
	}

	public final void applyClip(Graphics g) {
		// Resets the clip to a fixed 128-by-149 area from the origin first, so any earlier clip is
		// dropped before the intersection.
		g.setClip(0, 0, 128, 149);
		g.clipRect(left, top, getWidth(), getHeight());
	}

	/**
	 * Unlike applyClip, this narrows the clip already set on g, and returns false when nothing is
	 * left to draw.
	 */
	public final boolean clipAndTest(Graphics g) {
		g.clipRect(left, top, getWidth(), getHeight());

		if (g.getClipWidth() * g.getClipHeight() == 0)
			return false;
		return true;
	}
}
