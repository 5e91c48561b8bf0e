package com.torderen.tool;

import org.json.JSONException;
import org.json.JSONObject;

public class Vector2
{
	public final float x, y;

	public Vector2(final float x, final float y) {
		this.x = x;
		this.y = y;
	}
	
	public Vector2(final double x, final double y) {
		this.x = (float)x;
		this.y = (float)y;
	}

	public boolean isZero() {
		// Tolerance of ±0.001 on each axis.
		return x >= -0.001 && x <= 0.001 && y >= -0.001 && y <= 0.001;
	}
	
	public static Vector2 add(final Vector2 a, final Vector2 b) {
		return new Vector2(a.x + b.x, a.y + b.y);
	}

	public static float distanceSquared(final Vector2 a, final Vector2 b) {
		final float dx = a.x - b.x, dy = a.y - b.y;
		return dx * dx + dy * dy;
	}
	
	public static float distanceSquaredXY(final float ax, final float ay, final float bx, final float by) {
		final float dx = ax - bx, dy = ay - by;
		return dx * dx + dy * dy;
	}

	public static boolean isNear(final Vector2 a, final Vector2 b) {
		final float cx = a.x - b.x, cy = a.y - b.y;
		// Both axes must differ by less than 0.5 in absolute value. This is a square test, not a
		// radius.
		return (cx > -1/2f && cx < 1/2f && cy > -1/2f && cy < 1/2f);
	}
	
	public static boolean isNearXY(final float ax, final float ay, final float bx, final float by) {
		final float cx = ax - bx, cy = ay - by;
		return (cx > -1/2f && cx < 1/2f && cy > -1/2f && cy < 1/2f);
	}
	
	/**
	 * Whether the segment AB and the segment CD intersect.
	 */
	public static boolean segmentsIntersect(final float Ax, final float Ay, final float Bx, final float By, final float Cx, final float Cy, final float Dx, final float Dy) {
		int orientC = orientationXY(Ax, Ay, Bx, By, Cx, Cy);
		int orientD = orientationXY(Ax, Ay, Bx, By, Dx, Dy);
		// A product of ≤0 means C and D are on opposite sides of AB, or on it. Collinear cases
		// therefore count as intersecting.
		if(orientC * orientD <= 0) {
	    	int orientA = orientationXY(Cx, Cy, Dx, Dy, Ax, Ay);
	    	int orientB = orientationXY(Cx, Cy, Dx, Dy, Bx, By);
	        return orientA * orientB <= 0;
	    }
	    else return false;
	}
	
	/**
	 * Връща мястото (друг клас Vector2, но вече с изчислени прецизно x и y) на пресичане между двете линии.
	 * ab - е едната линия
	 * cd е другата линия, която пресича ab 
	 */
	public static Vector2 intersectionPoint(final Vector2 a, final Vector2 b, final Vector2 c, final Vector2 d) {
	
		// Shared endpoints return c or d directly. This avoids unstable division.
		if( isNear(a,c) || isNear(b,c) ) {
			return c;
		} else if( isNear(a,d) || isNear(b,d) ) {
			return d;
		}
		
        // Uses the determinant form of the line–line intersection. The lines are treated as
        // infinite, so the point may lie outside both segments.
        final double denom = (a.x - b.x) * (c.y - d.y) - (a.y - b.y) * (c.x - d.x);

        // A nearly parallel pair returns c rather than a far-off or infinite point.
        if( denom > -0.05d && denom < 0.05d ) // Lines are (nearly) parallel
            return c;

        final double detAB = a.x * b.y - a.y * b.x;
        final double detCD = c.x * d.y - c.y * d.x;
        final double x = (detAB * (c.x - d.x) - detCD * (a.x - b.x)) / denom;
        final double y = (detAB * (c.y - d.y) - detCD * (a.y - b.y)) / denom;

        return new Vector2((float)x, (float)y);
	}
	
	/**
	 * Orientation of the points p, p1, p2: 1 or -1 by the sign of the doubled signed area of the
	 * triangle they form, 0 if the three points are (nearly) on one line.
	 */
	public static int orientation(final Vector2 p, final Vector2 p1, final Vector2 p2){
		return orientationXY(p.x, p.y, p1.x, p1.y, p2.x, p2.y);
	}
	
	public static int orientationXY(final float px, final float py, final float p1x, final float p1y, final float p2x, final float p2y) {
        // The float result is trusted only outside ±0.5. Nearer zero, it is recomputed in double
        // and tested against ±0.1.
        if( (px*p1y - py*p1x + p1x*p2y - p1y*p2x + p2x*py - p2y*px) < -0.5 ) {
            return -1; // 3мо е над линията;
        } else if( (px*p1y - py*p1x + p1x*p2y - p1y*p2x + p2x*py - p2y*px) > 0.5 ) {
            return 1; // 3мо е под линията;
        } else {
            double d = (double)px*p1y - py*(double)p1x + p1x*(double)p2y - p1y*(double)p2x + p2x*(double)py - p2y*(double)px;
            if( d < -0.1 ) {
                return -1;
            } else if( d > 0.1 ) {
                return 1;
            } else return 0;
        }
    }

	public static Vector2 midpoint(final Vector2 p1, final Vector2 p2) {
		return new Vector2((p1.x + p2.x)/2, (p1.y + p2.y)/2);
	}

	@Override
	public int hashCode() {
		// The hash buckets by tenths, while equals compares hundredths. Values equal in hundredths
		// truncate to the same tenth, so equal vectors hash alike.
		return ((int)(this.x * 10))*71*71+ (int)(this.y*10);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		else if (o == null || !(o instanceof Vector2)) {
			return false;
		}
		else {
			final Vector2 v = (Vector2)o;			
			// The int cast truncates toward zero, so -0.005 and 0.005 both map to 0 and compare
			// equal.
			return (int)(x*100) == (int)(v.x*100) && (int)(y*100) == (int)(v.y*100);
		}
	}

	public JSONObject toJson() throws JSONException {
		final JSONObject j = new JSONObject();
		j.put("x", x);
		j.put("y", y);
		return j;
	}
	
	public static Vector2 fromJson(final JSONObject j) {
		// Missing or non-numeric fields become 0.
		return new Vector2(j.optDouble("x", 0), j.optDouble("y", 0));
	}

	@Override
	public String toString() {
		// Prints one truncated decimal; the sign is printed apart, so -0.5 prints "-0.5".
		return "(" + (x < 0 ? "-" : "") + (int)Math.abs(x) + "." + ((int)(Math.abs(x)*10)%10) + ", " + (y < 0 ? "-" : "") + (int)Math.abs(y) + "." + ((int)(Math.abs(y)*10)%10) + ")";
	}
}
