/*
 * An immutable axis-aligned rectangle given by its top-left corner and size, used for hit tests on
 * points and touch events.
 */
package com.torderen.tool;

import com.torderen.GRendererView;

public class Rectangle {

	public final float x, y;
	public final float width, height;

	public Rectangle(final float x, final float y, final float width, final float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Builds the rectangle from two corners; e.g. (1,2)-(4,6) gives width 3 and height 4, and
	 * equal corners give a zero-size rectangle that contains no point.
	 */
	public static Rectangle create(final float x1, final float y1, final float x2, final float y2) {
		if (x1 > x2 || y1 > y2) {
			throw new IllegalArgumentException("Can't create Rectangle with negativ area "
							+ "(must be left <= right, and top <= bottom)!");
		}
		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	//Checks if rectangle contains the point [px,py]
	public boolean contains(final float px, final float py) {
		// Left and top edges are inside, right and bottom edges outside, so adjacent rectangles
		// never both contain a shared-edge point.
		return (px >= x && px < x + width && py >= y && py < y + height);
	}

	public boolean containsEvent(final GRendererView.EventsHandler.TouchEvent touchEvent) {
		return contains(touchEvent.x, touchEvent.y);
	}

	@Override
	public String toString() {
		return "{ (" + x + ", " + y + "), " + "w=" + width + ", h=" + height + "}";
	}

}
