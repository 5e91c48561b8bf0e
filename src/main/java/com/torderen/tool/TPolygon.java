/*
 * Models a polygon whose points are kept in local coordinates, with a separately set canvas
 * location for its centroid; every canvas query maps a point p to p - center + offset. The
 * constructor scales, optionally snaps and flips the input, then recalculate() computes the
 * centroid, normalizes the winding and clears location and caches. mirror(), scale() and rotate()
 * edit points and call recalculate(), so setLocation() must be called again afterwards.
 * intersect() and computeOverlaps() combine two placed polygons, and toJSON()/fromJSON()
 * round-trip points and placement.
 */
package com.torderen.tool;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to manage polygons and to check collisions.
 */
public class TPolygon {
    /**
     * Screen type whose offset and scale the constructor caches for screen-to-canvas conversion
     * and for sizing points.
     */
    private static final ScreenTools.ScreenType SCREEN_TYPE = ScreenTools.ScreenType.ADS_SHOWN;

    /**
     * Maps rounded coordinate values to exact ones; the constructor consults it only when
     * useExactCoords is set, and replaces a point only if both its x and y are keys. Keys are
     * compared as boxed Double, so a coordinate matches only when it equals a key exactly, e.g.
     * 19.0 but not 19.01.
     */
    private static HashMap<Double, Double> ROUND_MAP = new HashMap<>();

    // 10x10 square.
    private static Vector2[] SQUARE_POINTS;

    // Initialize round map.
    static {
        // roundedCoords[i] maps to exactCoords[i]; both arrays must stay the same length and in the same
        // order.
        double[] roundedCoords = {
                0.0, 19.0, 27.0, 38.0, 65.0, 92.0, 111.0, 119.0, 130.0, 157.0, 168.0, 184.0, 195.0, 203.0, 211.0,
                222.0, 249.0, 260.0, 276.0, 287.0, 314.0, 341.0, 352.0, 379.0, 406.0, 444.0
        };

        double[] exactCoords = {
                0.0, 19.053823, 26.946176, 38.107647, 65.053823, 92.0, 111.053823, 118.946176, 130.107647,
                157.053823, 168.215295, 184.0, 195.161471, 203.053823, 210.946176, 222.107647, 249.053823,
                260.215295, 276.0, 287.161471, 314.107647, 341.053823, 352.215295, 379.161471, 406.107647,
                444.215295
        };
        for (int i = 0; i < roundedCoords.length; i++) {
            ROUND_MAP.put(roundedCoords[i], exactCoords[i]);
        }
        SQUARE_POINTS = new Vector2[]{new Vector2(0.0F, 10.0F), new Vector2(10.0F, 10.0F),
                new Vector2(10.0F, 0.0F), new Vector2(0.0F, 0.0F)};
    }

    // Polygon points in local coordinates.
    private Vector2[] points;

    // Centroid of the points, in the points' coordinate system.
    private double centerX, centerY;

    // Canvas location of the centroid.
    private double offsetX, offsetY;

    // True once setLocation() was called.
    private boolean positioned = false;

    // True if the polygon is convex.
    private final boolean convex;
    /**
     * Cached at construction; setLocation() uses both to convert screen coordinates, and the
     * constructor multiplies the given scale by screenScale.
     */
    private final Vector2 screenOffset;
    private final float screenScale;

    // Number of points.
    private final int pointCount;

    // Not absolute. Just the sum of all rotations.
    private double rotation;
    /**
     * Memo for getArea(); null means not yet computed, and recalculate() resets it.
     */
    private Double cachedArea = null;

    // Rotational symmetry of the polygon.
    public final TPolygon.Symmetry symmetry;

    // Cached edge angles, in radians.
    private float[] cachedEdgeAngles;
    /**
     * Strictly increasing angles in pi/8 steps that always include 0; getRotatedPolygons() passes
     * each one to rotate().
     */
    private final int[] rotationAngles;

    // Path cache. Do not modify it.
    private Path path;
    /**
     * Canvas offset already applied to path; setLocation() shifts the path by the difference to
     * the new offset instead of rebuilding it.
     */
    private double pathOffsetX;
    private double pathOffsetY;
    /**
     * Vector2 handed out by getLocation(), rebuilt lazily after setLocation() or recalculate()
     * drops it.
     */
    private Vector2 locationCache;
    /**
     * End point, in local coordinates, of the segment used by the non-convex branch of contains();
     * the parity count is only meaningful when this point lies outside the polygon.
     */
    private Vector2 farPoint = new Vector2(10000, 8765);

    /**
     * Delegates to copy(), so the clone carries points, angles and symmetry but starts
     * unpositioned with rotation 0.
     */
    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Constructor. If scale is given, points are scaled by it and by the screen scale.
     */
    public TPolygon(Float scale, boolean useExactCoords, boolean isMainPolygon, int[] rotationAngles,
                    Symmetry symmetry, Vector2[] points) {
        cachedEdgeAngles = null;

        // Snapping writes the new Vector2 into the caller's array, not into a private copy.
        if (useExactCoords) {
            for (int i = 0; i < points.length; i++) {
                if (ROUND_MAP.containsKey((double) points[i].x) && ROUND_MAP.containsKey((double) points[i].y)) {
                    points[i] = new Vector2(ROUND_MAP.get((double) points[i].x).doubleValue(),
                            ROUND_MAP.get((double) points[i].y).doubleValue());
                }
            }
        }
        screenOffset = ScreenTools.getScreenOffset(SCREEN_TYPE);
        screenScale = ScreenTools.getScreenScale(SCREEN_TYPE);
        pointCount = points.length;
        rotation = 0;
        // A null symmetry falls back to ONE.
        this.symmetry = symmetry != null ? symmetry : Symmetry.ONE;

        // A null list means only the unrotated orientation is allowed.
        if (rotationAngles == null) {
            rotationAngles = new int[] {0};
        }
        this.rotationAngles = rotationAngles;
        boolean gotZero = false;
        // Validates in one pass: entries must be strictly increasing and one must be 0. For
        // example {0, 4, 8} passes, {4, 0} throws at i = 1 because 4 >= 0, and {2, 4} throws after
        // the loop for lacking 0.
        for (int i = 0; i < this.rotationAngles.length; i++) {
            if (this.rotationAngles[i] == 0) {
                gotZero = true;
            }
            if (i > 0 && this.rotationAngles[i - 1] >= this.rotationAngles[i]) {
                throw new IllegalStateException("Rotation angles should be sorted in increasing order.");
            }
        }
        if (!gotZero) {
            throw new IllegalStateException("TPolygon has to have '0' rotation");
        }

        // Points go into a fresh array of new Vector2 objects, so later edits to this.points never
        // touch the caller's array.
        this.points = new Vector2[pointCount];

        // Main polygons have y negated, flipping them vertically.
        int ySign = isMainPolygon ? -1 : 1;
        if (scale != null) {
            // Example: scale 2 with a screenScale of 1.5 gives factor 3, so input (10, 4) becomes
            // (30, 12), or (30, -12) for a main polygon.
            double factor = scale * screenScale;
            for (int i = 0; i < pointCount; i++) {
                this.points[i] = new Vector2(points[i].x * factor, ySign * points[i].y * factor);
            }
        } else {
            for (int i = 0; i < pointCount; i++) {
                this.points[i] = new Vector2(points[i].x, ySign * points[i].y);
            }
        }

        // Must run before the convexity test because it may reverse the point order.
        recalculate();

        // Checking if points are convex, by checking the orientation of each consecutive triple.
        // Orientation for the first angle.
        int orient = Vector2.orientation(this.points[0], this.points[1], this.points[2]);
        // Convex when every consecutive triple, wrapping around, has the same orientation as the
        // first; the loop stops at the first mismatch, so i reaches pointCount only if none
        // differ. The flag is set once here and later transforms do not recompute it.
        int i;
        for (i = 1;
             i < pointCount
                     && orient == Vector2.orientation(this.points[i], this.points[(i + 1) % pointCount], this.points[(i + 2) % pointCount]);
             i++) {
            // Intentionally left blank.
        }

        if (i == pointCount) {
            convex = true;
        } else {
            convex = false;
        }
    }

    // Convenience constructor.  Scale can be null.
    public TPolygon(Float scale, Vector2[] points) {
        // Local, unflipped points with only the 0 rotation and symmetry ONE.
        this(scale, false, false, new int[]{0}, Symmetry.ONE, points);
    }

    // Convenience constructor.
    public TPolygon(Float scale, boolean useExactCoords, boolean isMainPolygon, Vector2[] points) {
        this(scale, useExactCoords, isMainPolygon, new int[]{0}, Symmetry.ONE, points);
    }

    /**
     * Recalculates the center, normalizes the point order and clears cached values.
     */
    private synchronized void recalculate() {
        // Fewer than 3 points enclose no area, and the centroid formula below divides by the area
        // sum.
        if (pointCount < 3) {
            throw new IllegalStateException("TPolygon must have at least 3 points!");
        }

        // Shoelace centroid, where areaSum is twice the signed area. For SQUARE_POINTS
        // (0,10),(10,10),(10,0),(0,0) the cross terms are -100, -100, 0, 0, so areaSum = -200,
        // accX = accY = -3000, and the center is -3000 / (3 * -200) = (5, 5).
        double accX = 0;
        double accY = 0;
        double areaSum = 0;
        for (int i = 0; i < pointCount; i++) {
            int j = (i + 1) % pointCount;

            accX += (points[i].x + points[j].x) * (points[i].x * points[j].y - points[j].x * points[i].y);
            accY += (points[i].y + points[j].y) * (points[i].x * points[j].y - points[j].x * points[i].y);
            areaSum += points[i].x * points[j].y - points[j].x * points[i].y;
        }

        // Centroid in the points' coordinate system.
        centerX = (float) (accX / (3 * areaSum));
        // Both coordinates pass through float, so the center has float precision although stored
        // as double. A polygon with zero signed area gives a non-finite center, since double
        // division by zero does not throw.
        centerY = (float) (accY / (3 * areaSum));

        // Sums orientation(center, p_i, p_i+1) over all edges; that equals orientation(p_i, p_i+1,
        // center), so after normalization the interior of a convex polygon lies on the positive
        // side of each edge, which intersect() relies on when it keeps points with orientation >=
        // 0.
        int sign = 0;
        for (int i = 0; i < pointCount; i++) {
            sign += Vector2.orientation(new Vector2(centerX, centerY), points[i], points[(i + 1) % pointCount]);
        }

        // Reverse the point order if the orientations around the center don't sum up to a positive value.
        if (sign <= 0) {
            // Reverses in place by swapping ends toward the middle, so the first and last points
            // trade places.
            for (int i = 0, j = pointCount - 1; i < j; i++, j--) {
                Vector2 temp = points[i];
                points[i] = points[j];
                points[j] = temp;
            }
        }

        // Any geometry change drops location and caches; the polygon stays unpositioned until
        // setLocation() is called again.
        locationCache = null;
        positioned = false;
        offsetX = 0;
        offsetY = 0;
        path = null;
        pathOffsetX = 0;
        pathOffsetY = 0;
        cachedArea = null;
        cachedEdgeAngles = null;
    }

    /**
     * Mirror the polygon.
     *
     * @param horizontal Horizontal by vertical axis.
     * @return This polygon, with mirrored points.
     */
    public TPolygon mirror(boolean horizontal) {
        // Horizontal negates x, a mirror across the vertical axis; otherwise y is negated.
        // Mirroring negates every orientation term, so recalculate() reverses the order again to
        // keep the sum positive.
        for (int i = 0; i < pointCount; i++) {
            double x = points[i].x;
            double y = points[i].y;
            if (horizontal) {
                x = -x;
            } else {
                y = -y;
            }
            points[i] = new Vector2(x, y);
        }

        recalculate();
        return this;
    }

    /**
     * Scales about the local origin, not the center; recalculate() then recomputes the center and
     * clears the location.
     */
    public TPolygon scale(double scale) {
        for (int i = 0; i < pointCount; i++) {
            points[i] = new Vector2(points[i].x * scale, points[i].y * scale);
        }

        recalculate();
        return this;
    }

    /**
     * Rotates about the local origin by piEights * pi/8 with the angle negated, while rotation
     * only accumulates the inputs. Example: piEights 4 gives angle -pi/2, turning (1, 0) into (0,
     * -1).
     */
    public TPolygon rotate(double piEights) {
        rotation += piEights;

        double angle = -piEights / 8 * Math.PI;

        for (int i = 0; i < pointCount; i++) {
            double x = points[i].x;
            double y = points[i].y;
            points[i] = new Vector2(x * Math.cos(angle) - y * Math.sin(angle), x * Math.sin(angle) + y * Math.cos(angle));
        }

        recalculate();
        return this;
    }

    // Returns a copy of this polygon.
    public TPolygon copy() {
        // Passes the normalized local points with no scale and no flip, so the copy has the same
        // shape in a new array, unpositioned and with rotation 0.
        return new TPolygon(null, false, false, rotationAngles, symmetry, points);
    }

    /**
     * Sets location of the polygon's center in the canvas.
     */
    public TPolygon setLocation(double x, double y, boolean screenCoords) {
        positioned = true;
        // If converting from screen coords to canvas coords.
        if (screenCoords) {
            // Screen-to-canvas conversion: with screenScale 2 and offset (10, 20), screen (5, 5)
            // becomes canvas (20, 30).
            x = x * screenScale + screenOffset.x;
            y = y * screenScale + screenOffset.y;
        }
        offsetX = x;
        offsetY = y;
        locationCache = null;
        // A built path is shifted by the offset difference only when it rounds to a nonzero value
        // in x or y; smaller moves leave path and pathOffset unchanged, so they accumulate until
        // the total difference rounds away from zero.
        if (path != null && (Math.round(pathOffsetX - offsetX) != 0 || Math.round(pathOffsetY - offsetY) != 0)) {
            path.offset((float) (offsetX - pathOffsetX), (float) (offsetY - pathOffsetY));
            pathOffsetX = offsetX;
            pathOffsetY = offsetY;
        }
        return this;
    }

    /**
     * Returns location of the polygon's center in the canvas.
     */
    public Vector2 getLocation() {
        // The same Vector2 is returned until setLocation() or recalculate() clears the cache.
        if (locationCache == null) {
            locationCache = new Vector2(offsetX, offsetY);
        }
        return locationCache;
    }

    /**
     * Calculates area of the polygon.
     *
     * @return Area of polygon in square pixels.
     */
    public double getArea() {
        if (cachedArea != null) {
            return cachedArea;
        }

        // Shoelace sum over the open chain, with the closing edge added below. For SQUARE_POINTS
        // the terms are -100, -100, 0 and the closing term 0, giving |-200| / 2 = 100; the
        // absolute value makes the result independent of winding.
        double sum = 0;
        for (int i = 0; i < pointCount - 1; i++) {
            sum += points[i].x * points[i + 1].y - points[i + 1].x * points[i].y;
        }
        double area = Math.abs(points[pointCount - 1].x * points[0].y
                - points[0].x * points[pointCount - 1].y + sum) / 2;
        cachedArea = area;
        return area;
    }

    /**
     * Checks every vertex in canvas coordinates against the closed rectangle [0, width] x [0,
     * height]; because the rectangle is convex, vertices inside imply the whole polygon is.
     * Without setLocation() the offsets are 0.
     */
    public boolean fitsInside(int width, int height) {
        for (int i = 0; i < pointCount; i++) {
            double findX = points[i].x - centerX + offsetX;
            if (findX < 0 || findX > width) {
                return false;
            }
            double findY = points[i].y - centerY + offsetY;
            if (findY < 0 || findY > height) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns max distance between center and any of the points.
     */
    public double getRadius() {
        // Compares squared distances in local coordinates and takes one square root at the end;
        // the center is narrowed to float for the call.
        double max = 0;
        for (int i = 0; i < pointCount; i++) {
            double r = Vector2.distanceSquaredXY((float)centerX, (float)centerY, points[i].x, points[i].y);
            if (r > max) {
                max = r;
            }
        }
        return Math.sqrt(max);
    }

    /**
     * Tells whether or not the polygon contains a point specified canvas coordinates.
     */
    public boolean contains(float x, float y) {
        // Maps the canvas point into local coordinates, the inverse of toWorld().
        x += centerX - offsetX;
        y += centerY - offsetY;

        // A point exactly on an edge gives side 0, so the convex branch counts it as inside.
        if (convex) {
            // If convex, the point must be on the same side of each edge
            // in order to be located inside the polygon.

            int orient = Vector2.orientation(points[0], points[1], points[2]);

            // Ensure non-zero value.
            if (orient == 0) {
                throw new IllegalStateException("TPolygon has coolinear edges!");
            }

            for (int i = 0; i < pointCount - 1; i++) {
                // For each edge, return false if the point is not on the same side as the rest
                // of polygon's body.
                int side = Vector2.orientationXY(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, x, y);
                if (side == -orient) {
                    return false;
                }
            }
            int side = Vector2.orientationXY(points[pointCount - 1].x, points[pointCount - 1].y,
                    points[0].x, points[0].y, x, y);
            if (side == -orient) {
                return false;
            }
            return true;
        } else {
            // Implementation for non convex polygons. Counting intersections
            // with a segment to a far away point.
            int intersections = 0;
            // An odd number of edge crossings on the segment to farPoint means inside, an even
            // number outside.
            for (int i = 0; i < pointCount - 1; i++) {
                if (Vector2.segmentsIntersect(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y,
                        x, y, farPoint.x, farPoint.y)) {
                    intersections++;
                }
            }
            // Plus the closing segment.
            if (Vector2.segmentsIntersect(points[pointCount - 1].x, points[pointCount - 1].y,
                    points[0].x, points[0].y,
                    x, y,
                    farPoint.x, farPoint.y)) {
                intersections++;
            }
            if (intersections % 2 == 1) {
                return true;
            }
            return false;
        }
    }

    /**
     * @return Returns a copy of the polygon's points(canvas coords).
     */
    public Vector2[] getPoints() {
        // Each call builds a new array of new canvas-coordinate vectors, so callers may modify it
        // freely.
        Vector2[] rtr = new Vector2[pointCount];
        for (int i = 0; i < pointCount; i++) {
            rtr[i] = toWorld(points[i]);
        }

        return rtr;
    }

    // Returns rotation in pi/8.
    public double getRotation() {
        return rotation;
    }

    /**
     * Returns the internal array itself, so writes through it change this polygon's angles.
     */
    public int[] getRotationAngles() {
        return rotationAngles;
    }

    /**
     * The entry for angle 0 is this very polygon, still positioned; every other entry is an
     * unpositioned copy rotated by its angle, whose rotation then equals that angle.
     */
    public TPolygon[] getRotatedPolygons() {
        TPolygon[] rtr = new TPolygon[rotationAngles.length];

        for (int i = 0; i < rtr.length; i++) {
            if (rotationAngles[i] == 0) {
                rtr[i] = this;
            } else {
                rtr[i] = copy().rotate(rotationAngles[i]);
            }
        }
        return rtr;
    }

    /**
     * Divides by the smaller area, so full containment of either polygon gives 1. Example: areas
     * 100 and 40 with an intersection of area 20 give 20 / 40 = 0.5; no intersection gives 0.
     */
    public double getOverlapRatio(TPolygon other) {
        TPolygon intersection = intersect(other);
        return intersection == null ? 0 : intersection.getArea() / Math.min(getArea(), other.getArea());
    }

    /**
     * @return Returns the intersection of two polygons or null if there is none, or there is only an intersection of
     * one point or an edge with another polygon. Uses the Sutherland-Hodgman algorithm.
     */
    public TPolygon intersect(TPolygon other) {
        // Only the clip polygon must be convex; this polygon, the subject, may be concave.
        if (!other.convex) {
            throw new IllegalStateException("TPolygon used to intersect isn't convex!");
        }

        ArrayList<Vector2> outputList = new ArrayList<>();
        ArrayList<Vector2> inputList = new ArrayList<>();

        // Subject vertices are clipped in canvas coordinates, so both polygons should be placed
        // first.
        for (Vector2 point : points) {
            inputList.add(toWorld(point));
        }

        // A and B walk the clip polygon's edges; the modulo wraps B to the first vertex for the
        // closing edge.
        Vector2 A = other.toWorld(other.points[0]);

        for (int i = 0; i < other.pointCount; i++) {
            // Once fewer than 3 points survive no area can remain, so clipping stops early.
            if (inputList.size() < 3) {
                break;
            }
            Vector2 B = other.toWorld(other.points[(i + 1) % other.pointCount]);
            outputList.clear();
            // S starts as the last vertex so the first pair processed is the subject's closing
            // edge.
            Vector2 S = inputList.get(inputList.size() - 1);

            // Cache last point to avoid duplicating points caused by rounding errors.
            Vector2 lastPoint = null;

            for (int j = 0; j < inputList.size(); j++) {
                Vector2 E = inputList.get(j);
                // Orientation >= 0 counts as inside for the normalized clip winding. E inside with
                // S strictly outside adds the crossing then E; both inside adds only E; E outside
                // with S inside adds only the crossing; both outside adds nothing.
                if (Vector2.orientation(A, B, E) >= 0) {
                    if (Vector2.orientation(A, B, S) == -1) {
                        Vector2 intersectionPoint = Vector2.intersectionPoint(A, B, S, E);
                        // isNear skips a point lying close to the one just added.
                        if (lastPoint == null || !Vector2.isNear(lastPoint, intersectionPoint)) {
                            outputList.add(intersectionPoint);
                            lastPoint = intersectionPoint;
                        }
                    }
                    if (lastPoint == null || !Vector2.isNear(lastPoint, E)) {
                        outputList.add(E);
                        lastPoint = E;
                    }
                } else if (Vector2.orientation(A, B, S) >= 0) {
                    Vector2 intersectionPoint = Vector2.intersectionPoint(A, B, S, E);
                    if (lastPoint == null || !Vector2.isNear(lastPoint, intersectionPoint)) {
                        outputList.add(intersectionPoint);
                        lastPoint = intersectionPoint;
                    }
                }
                S = E;
            }
            A = B;

            // Swaps lists so this edge's output becomes the next edge's input, reusing the old
            // input list as scratch.
            ArrayList<Vector2> swap = inputList;
            inputList = outputList;
            outputList = swap;
        }

        if (inputList.size() < 3) {
            return null;
        }
        // The result takes canvas coordinates as its local points, is unpositioned and recomputes
        // its centroid; its area is valid but its location is (0, 0).
        return new TPolygon(null, false, false, inputList.toArray(new Vector2[0]));
    }

    /**
     * For every pairing of a vertex of this polygon with a vertex of other, computes the center
     * location that puts the two vertices on top of each other, and maps each distinct location to
     * a score. With shallow set, edge midpoints join as anchors and every surviving candidate
     * scores 100; otherwise the score is 100 plus a bonus for each pair of collinear overlapping
     * edges. A null sameInnerPlacement disables the containment filter.
     */
    public HashMap<Vector2, CandidateInfo> computeOverlaps(TPolygon other, int minScoredForOverlap, Boolean
            sameInnerPlacement, boolean shallow, Integer data) {
        float[] edgeAngles = null;
        float[] otherEdgeAngles = null;
        if (!shallow) {
            edgeAngles = getEdgeAngles();
            otherEdgeAngles = other.getEdgeAngles();
        }
        // Local aliases so shallow mode can widen them without touching the fields.
        Vector2[] points = this.points;
        Vector2[] otherPoints = other.points;
        if (shallow) {
            // Add the edge midpoints as additional candidates.
            Vector2[] newPoints = new Vector2[2 * points.length];
            for (int i = 0; i < points.length; i++) {
                newPoints[i] = points[i];
                newPoints[i + points.length] = Vector2.midpoint(points[i], points[(i + 1) % points.length]);
            }
            points = newPoints;
            newPoints = new Vector2[2 * otherPoints.length];
            for (int i = 0; i < otherPoints.length; i++) {
                newPoints[i] = otherPoints[i];
                newPoints[i + otherPoints.length] = Vector2.midpoint(otherPoints[i],
                        otherPoints[(i + 1) % otherPoints.length]);
            }
            otherPoints = newPoints;
        }

        int outerCount = points.length;
        int innerCount = otherPoints.length;
        HashMap<Vector2, CandidateInfo> rtr = new HashMap<>();
        float otherPointsCenterX = (float)other.centerX;
        float otherPointsCenterY = (float)other.centerY;

        for (int f = 0; f < outerCount; f++) {
            // Outer coords are calculated from the center and offset on this polygon.
            float outerX = (float) (points[f].x - this.centerX + offsetX);
            float outerY = (float) (points[f].y - this.centerY + offsetY);

            for (int s = 0; s < innerCount; s++) {
                // Location of the other polygon that puts its point onto this polygon's point.
                float candidateX = outerX - (otherPoints[s].x - otherPointsCenterX);
                float candidateY = outerY - (otherPoints[s].y - otherPointsCenterY);

                // Candidates equal to or near an existing key are dropped, so the first pairing
                // that reaches a location wins.
                Vector2 found = new Vector2(candidateX, candidateY);
                if (rtr.containsKey(found)) {
                    continue;
                }
                boolean isFound = false;
                for (Vector2 key : rtr.keySet()) {
                    if (Vector2.isNearXY(key.x, key.y, candidateX, candidateY)) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    continue;
                }

                // Shift relative to the other polygon's current location.
                float innerShiftX = (float) (candidateX - other.offsetX);
                float innerShiftY = (float) (candidateY - other.offsetY);

                int score = 100;

                boolean skip = false;

                // True keeps only candidates whose center lies inside this polygon, false only
                // those outside.
                if (sameInnerPlacement != null) {
                    if (sameInnerPlacement && !contains(candidateX, candidateY)
                            || !sameInnerPlacement && contains(candidateX, candidateY)) {
                        skip = true;
                    }
                }
                if (skip) {
                    continue;
                }

                // If it is OK then we calculate for each edge the score.
                if (!shallow) {
                    // Initial point(outer polygon), in canvas coords.
                    float x1 = (float) (points[0].x - centerX + offsetX);
                    float y1 = (float) (points[0].y - centerY + offsetY);

                    // x1,y1 to x2,y2 walks this polygon's edges in canvas coordinates, starting
                    // with the edge from point 0 to point 1.
                    for (int i = 0; i < outerCount; i++) {
                        Vector2 current = points[(i + 1) % outerCount];
                        // The coords of the current point, relative to center of the outer polygon, also adding offset.
                        float x2 = (float) (current.x - centerX + offsetX);
                        float y2 = (float) (current.y - centerY + offsetY);

                        // First inner point, translated to the candidate position.
                        float x3 = (float) (otherPoints[0].x - other.centerX + other.offsetX + innerShiftX);
                        float y3 = (float) (otherPoints[0].y - other.centerY + other.offsetY + innerShiftY);

                        // Inner edges run from x3,y3 to x4,y4; each point equals otherPoints[k] -
                        // other.center + candidate, that is, other placed with its center on the
                        // candidate.
                        for (int j = 0; j < innerCount; j++) {
                            Vector2 nextPoint = otherPoints[(j + 1) % innerCount];

                            // Creating the next point after that.
                            float x4 = (float) (nextPoint.x - other.centerX + other.offsetX + innerShiftX);
                            float y4 = (float) (nextPoint.y - other.centerY + other.offsetY + innerShiftY);

                            // Parallel edges are then tested for collinearity: the direction from
                            // the outer start point to the farther inner endpoint must also match,
                            // the farther point being used so the direction is not taken from a
                            // near-zero vector.
                            if (isAngleClose(edgeAngles[i], otherEdgeAngles[j])) {
                                // Use the inner point that is farther away from the outer point.
                                float angle = Vector2.distanceSquaredXY(x1, y1, x3, y3) > Vector2.distanceSquaredXY(x1, y1, x4, y4)
                                        ? (float) Math.atan((y1 - y3) / (x1 - x3))
                                        : (float) Math.atan((y1 - y4) / (x1 - x4));

                                // Continue only if both edges lie on the same line.
                                if (isAngleClose(otherEdgeAngles[j], angle)) {
                                    // Bounds of both edges along one axis; the overlap divided by
                                    // the inner edge length, times 1000 / innerCount, is added to
                                    // the score. Example: with innerCount 4, an inner edge
                                    // spanning 0..10 and an outer edge spanning 5..20, the overlap
                                    // is min(20, 10) - max(5, 0) = 5, adding 5 / 10 * 1000 / 4 =
                                    // 125; disjoint edges add 0.
                                    float max;
                                    float min;
                                    float innerMax;
                                    float innerMin;

                                    // Projects both edges onto x when the outer edge is wider than
                                    // tall, otherwise onto y, so overlap is measured in one
                                    // dimension.
                                    if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
                                        // Horizontal sides.
                                        if (x1 < x2) {
                                            max = x2;
                                            min = x1;
                                        } else {
                                            max = x1;
                                            min = x2;
                                        }

                                        if (x3 < x4) {
                                            innerMin = x3;
                                            innerMax = x4;
                                        } else {
                                            innerMin = x4;
                                            innerMax = x3;
                                        }
                                    } else {
                                        // Vertical sides.
                                        if (y1 < y2) {
                                            max = y2;
                                            min = y1;
                                        } else {
                                            max = y1;
                                            min = y2;
                                        }

                                        if (y3 < y4) {
                                            innerMin = y3;
                                            innerMax = y4;
                                        } else {
                                            innerMin = y4;
                                            innerMax = y3;
                                        }
                                    }

                                    // Overlap of both edges, relative to the inner edge length.
                                    score = (int) (Math.max(0.0F, Math.min(max, innerMax) - Math.max(min, innerMin))
                                            / (innerMax - innerMin) * 1000.0F / innerCount + score);
                                }
                            }

                            // Advance to the next inner edge; the end point carries over so each
                            // point is computed once.
                            x3 = x4;
                            y3 = y4;
                        }

                        x1 = x2;
                        y1 = y2;
                    }
                }

                // Skip candidates whose edge fit is too low.
                if (!shallow && score <= minScoredForOverlap) {
                    continue;
                }

                if (rtr.containsKey(found)) {
                    CandidateInfo candidate = rtr.get(found);
                    candidate.score += score;
                } else {
                    // Each stored candidate records its score and the caller's data value.
                    rtr.put(found, new CandidateInfo(score, data));
                }
            }
        }

        return rtr;
    }

    // Method decides if two angles are equal up to a tolerance.
    private static boolean isAngleClose(float a, float b) {
        // Treats angles as directions modulo pi with a tolerance of 0.0314 rad: the sum stays
        // positive for atan-range inputs, and the remainder is below 0.0628 exactly when a - b
        // lies within 0.0314 of a multiple of pi. Example: a = 0.01, b = 0 gives 6.3246 % pi =
        // 0.0414, so they count as close.
        return (a - b + Math.PI * 2 + 0.0314) % (Math.PI) < (0.0314 * 2);
    }

    /**
     * Slope angles via atan ignore edge direction; a vertical edge divides by zero and yields
     * +-pi/2, which isAngleClose() treats as equal. Cached in local coordinates until
     * recalculate().
     */
    private synchronized float[] getEdgeAngles() {
        if (cachedEdgeAngles == null) {
            cachedEdgeAngles = new float[pointCount];

            for (int i = 0; i < pointCount; i++) {
                float xDiff = points[(i + 1) % pointCount].x - points[i].x;
                float yDiff = points[(i + 1) % pointCount].y - points[i].y;
                cachedEdgeAngles[i] = (float) Math.atan(yDiff / xDiff);
            }
        }

        return cachedEdgeAngles;
    }

    // Returns a generated path, that is absolutely positioned.  Do not modify this path.
    public Path getPath() {
        // The path is built in local coordinates and recorded as offset by the center; when
        // positioned, setLocation() then shifts it by offset - center, matching toWorld().
        // Unpositioned, it stays local until the next setLocation().
        if (path == null) {
            path = new Path();
            path.moveTo(points[0].x, points[0].y);
            for (int i = 0; i < pointCount; i++) {
                path.lineTo(points[i].x, points[i].y);
            }
            path.close();
            pathOffsetX = centerX;
            pathOffsetY = centerY;
            if (positioned) {
                setLocation(offsetX, offsetY, false);
            }
        }
        return path;
    }

    @Override
    public String toString() {
        // Prints points relative to the centroid, so the output does not depend on location.
        StringBuilder builder = new StringBuilder("TPolygon[");
        for (Vector2 point : points) {
            builder.append(new Vector2(point.x - centerX, point.y - centerY) + ",");
        }
        builder.append("]");
        return builder.toString();
    }

    // Fast conversion to world coordinates.
    private Vector2 toWorld(Vector2 p) {
        // Same mapping as fitsInside() and computeOverlaps(): local point minus centroid plus
        // canvas location.
        return new Vector2((p.x - centerX + offsetX), (p.y - centerY + offsetY));
    }

    /**
     * Stores normalized local points, the accumulated rotation and the current location, which is
     * (0, 0) for an unpositioned polygon.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject rtr = new JSONObject();
        rtr.put("symmetry", symmetry.name());
        JSONArray angles = new JSONArray();
        for (int i = 0; i < rotationAngles.length; i++) {
            angles.put(rotationAngles[i]);
        }
        rtr.put("arrayRotationAngles", angles);

        JSONArray arrPoints = new JSONArray();
        for (int i = 0; i < points.length; i++) {
            arrPoints.put(points[i].toJson());
        }
        rtr.put("arrayPoints", arrPoints);

        rtr.put("rotationPiEights", rotation);
        rtr.put("location", getLocation().toJson());
        return rtr;
    }

    /**
     * Rebuilds with no scale and no flip so stored points are taken as-is, then places it and
     * restores rotation, which the constructor sets to 0. A missing required key throws
     * JSONException, an unknown symmetry name IllegalArgumentException, and invalid angles
     * IllegalStateException from the constructor.
     */
    public static TPolygon fromJSON(JSONObject in) throws JSONException {
        Symmetry symmetry = TPolygon.Symmetry.valueOf(in.getString("symmetry"));
        JSONArray rotationO = in.getJSONArray("arrayRotationAngles");
        int[] rotationAngles = new int[rotationO.length()];
        for (int i = 0; i < rotationO.length(); i++) {
            rotationAngles[i] = rotationO.getInt(i);
        }

        JSONArray points = in.getJSONArray("arrayPoints");
        Vector2[] pointsArr = new Vector2[points.length()];
        for (int i = 0; i < points.length(); i++) {
            pointsArr[i] = Vector2.fromJson(points.getJSONObject(i));
        }

        Vector2 point = Vector2.fromJson(in.getJSONObject("location"));

        TPolygon rtr = new TPolygon(null, false, false, rotationAngles, symmetry, pointsArr);
        rtr.setLocation(point.x, point.y, false);
        // Only this key is optional, defaulting to 0.
        rtr.rotation = in.optDouble("rotationPiEights", 0);

        return rtr;
    }

    /**
     * Each constant carries a fixed order: 16, 8 or 4.
     */
    public enum Symmetry {
        ONE(16),
        TWO(8),
        FOUR(4),
        ;

        private int order;

        private Symmetry(int order) {
            this.order = order;
        }

        public int getOrder() {
            return order;
        }
    }
}
