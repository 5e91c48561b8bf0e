/*
 * Shows the level map for the selected map (European or Chinese, normal or master mode) as a
 * scrollable image and turns taps on it into level starts or scroll dialogs. onEnter calls
 * rebuild, which syncs the map and mode flags from the game state, loads the layout tables and
 * wires the overlay's views; the next draw call then renders nodes and dotted links into an
 * off-screen bitmap and hands it to the ImageView on the UI thread. draw also records each
 * tappable node's centre in levelPositions, which onTap searches when the touch listener reports a
 * finger lift. The volatile flags drawPending, mapDirty and suspended are shared between these
 * paths: rebuild sets drawPending, draw clears it, and mapDirty decides whether the bitmap is
 * rendered again or reused. The horizontal scroll offset is kept in preferences under one key per
 * map and mode, saved on exit and restored after rebuild and draw.
 */
package com.torderen.tangram.screen.v1;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torderen.BaseScreen;
import com.torderen.GameContext;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.GameState;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram.state.ShapeData;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.CandidateInfo;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.RatingTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

import java.util.HashMap;
import java.util.Map;

public class MapScreen1 extends BaseScreen {
    // if some level states are changed, we need to recreate the map
    private volatile boolean mapDirty;


    /**
     * Solved-level count of the current map as seen at an earlier rebuild; starts at 0 and is only
     * updated when standard ads are shown. rebuild compares it with a fresh count to mark the map
     * dirty and to decide on the rating prompt.
     */
    private int lastStarCount = 0;

    //  reference to video game context: all data and rules
    private final GameContext gameContext;

    private final GameResources assets;
    /**
     * Copies of the game state's map and mode flags from the last rebuild; a change in either
     * forces the bitmap to be rendered again.
     */
    private boolean euro;
    private boolean masterMode;

    /**
     * All layout numbers below are in design units multiplied by this factor taken from the screen
     * height.
     */
    private final float baseScale;

    /**
     * Node centres in design units: one per level in level order, followed by the two scroll nodes
     * at indices levels.length and levels.length + 1.
     */
    private Vector2[] positions;
    /**
     * Pairs of indices into positions; an index at or above the level count names a scroll node.
     */
    private CandidateInfo[] links;
    /**
     * Per-level vertical shift in design units, applied only to the drawn circles, not to the tap
     * position stored in levelPositions.
     */
    private int[] yOffsets;

    /**
     * True from rebuild until draw has rendered the map and queued it for display; onTap ignores
     * node taps while it is set.
     */
    private volatile boolean drawPending;
    /**
     * Set while an interstitial ad covers the screen; update and draw return at once and onExit
     * skips saving the scroll offset.
     */
    private volatile boolean suspended = false;

    /**
     * Glow paints are dark blurred shadows drawn 5 units down and right of a shape; locked ones
     * blur more (5 against 2) and are fainter.
     */
    private final Paint reachableGlow;
    private final Paint reachableDotGlow;
    private final Paint lockedGlow;
    private final Paint lockedDotGlow;
    private final Paint reachableFill;
    private final Paint lockedFill;
    private final Paint scrollNodeFill;
    private final Paint outlinePaint;
    private final Paint dotOutlinePaint;
    /**
     * With a height scale of 2 these come to circleRadius 65, smallCircleOffset 45.5, dotRadius
     * 16, smallCircleRadius 26 and arcSpacing 120 pixels.
     */
    private final float circleRadius;
    private final float smallCircleOffset;
    private final float dotRadius;
    private final float smallCircleRadius;
    private final float arcSpacing;
    private final Vector2 masterCenter;
    /**
     * Squared half-width of the master seal bitmap, compared with squared distances so no square
     * root is needed; the halving is integer division, so a width of 81 gives 40 * 40 = 1600.
     */
    private final float masterHitRadiusSq;

    /**
     * Off-screen rendering of the whole scrollable map; reused by later draws until mapDirty is
     * set, and recycled before a new one is created.
     */
    private Bitmap mapBitmap;
    /**
     * Created on the first draw around the bitmap passed in then; only used to clear the screen
     * and to read its size.
     */
    private Canvas screenCanvas;

    /**
     * Maps a node centre in pixels to its level index, or to -1 and -2 for the first and last
     * scroll once they can be opened; cleared and refilled each time the bitmap is rendered.
     */
    private HashMap<Vector2, Integer> levelPositions;

    public MapScreen1(GameContext gameContext) {
        this.gameContext = gameContext;
        this.assets = GameResources.getInstance();

        // Both start true so the first draw renders the bitmap.
        drawPending = true;
        mapDirty = true;
        baseScale = assets.heightScale;
        circleRadius = (float) (32.5 * baseScale);          // radius of the circle that contains the polygon
        smallCircleOffset = (float) (circleRadius * 0.7);   // offset from center big circle to small circle
        dotRadius = 8 * baseScale;                // radius of the connection dot
        smallCircleRadius = (float) (circleRadius / 2.5);   // radius of the small circle
        arcSpacing = 60 * baseScale;                        // distance between dots on an arc
        masterCenter = new Vector2(220 * baseScale, 98 * baseScale);
        masterHitRadiusSq = (assets.masterSealMap.getWidth() / 2)*(assets.masterSealMap.getWidth() / 2);

        reachableGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        reachableGlow.setColor(0x88222222);
        reachableGlow.setMaskFilter(new BlurMaskFilter(2f * assets.baseScale, Blur.NORMAL));

        // Paint's copy constructor copies the settings at this moment, so the dot paints keep no
        // path effect when applyPathEffects later changes the node paints, and dots stay round.
        reachableDotGlow = new Paint(reachableGlow);

        lockedGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        lockedGlow.setColor(0x66222222);
        lockedGlow.setMaskFilter(new BlurMaskFilter(5f * assets.baseScale, Blur.NORMAL));

        lockedDotGlow = new Paint(lockedGlow);

        // Copies, so the path effects set on them do not change the shared asset paints that
        // drawConnectionDot and the polygon drawing use directly.
        reachableFill = new Paint(assets.woodLightPaint);
        lockedFill = new Paint(assets.woodLightDisabledPaint);
        scrollNodeFill = new Paint(assets.woodDarkPaint);

        outlinePaint = new Paint(assets.woodDarkPaint);
        outlinePaint.setStrokeWidth(1.34f * assets.baseScale);
        outlinePaint.setStyle(Paint.Style.STROKE);

        // Copied before any path effect is set, keeping the dot outlines circular.
        dotOutlinePaint = new Paint(outlinePaint);

        levelPositions = new HashMap<Vector2, Integer>();
    }

    /**
     * For the current map load map layout details.
     */
    private void loadLayout() {
        // All three tables follow the euro flag, so rebuild must update that flag before calling
        // this.
        positions = euro ? ShapeData.getEuroMapPositions() : ShapeData.getChinaMapPositions();
        links = euro ? ShapeData.getEuroMapLinks() : ShapeData.getChinaMapLinks();
        yOffsets = euro ? ShapeData.getEuroMapYOffsets() : ShapeData.getChinaMapYOffsets();

        // consistency checks
        if (positions.length - 2 != gameContext.getGameState().getLevels(euro).length) {
            throw new IllegalStateException("Number of levels (" + (gameContext.getGameState().getLevels(euro).length - 2) + ") does't match number of positions on a map (" + positions.length + ".");
        }
        if (yOffsets.length != gameContext.getGameState().getLevels(euro).length) {
            throw new IllegalStateException("Number of levels doesn't match number of map polygon  Y offsets.");
        }
    }

    /**
     * Outside the European map, circles are drawn as octagons;
     * on the European map any path effects are cleared.
     */
    private void applyPathEffects() {
        if (!euro) {
            // A discrete effect with segment length equal to one eighth of the circumference and
            // zero deviation turns each circle into roughly eight straight edges, an octagon; with
            // a radius of 65 the segment is about 51 pixels. The outline effect uses the
            // one-unit-larger radius that outline circles are drawn with.
            DiscretePathEffect fillEffect = new DiscretePathEffect((float) (circleRadius * 2 * Math.PI / 8), 0);
            DiscretePathEffect outlineEffect = new DiscretePathEffect((float) ((circleRadius + 1 * baseScale) * 2 * Math.PI / 8), 0);
            outlinePaint.setPathEffect(outlineEffect);
            reachableFill.setPathEffect(fillEffect);
            lockedFill.setPathEffect(fillEffect);
            // Scroll nodes are filled at the outline radius, so they take the outline's segment
            // length.
            scrollNodeFill.setPathEffect(outlineEffect);
            reachableGlow.setPathEffect(fillEffect);
            lockedGlow.setPathEffect(fillEffect);
        } else {
            // The same paint objects are reused after switching maps, so effects from a Chinese
            // build must be removed here.
            outlinePaint.setPathEffect(null);
            reachableFill.setPathEffect(null);
            lockedFill.setPathEffect(null);
            scrollNodeFill.setPathEffect(null);
            reachableGlow.setPathEffect(null);
            lockedGlow.setPathEffect(null);
        }
    }

    @Override
    public void update(double delta) {
        // While an ad covers the screen the shared task queue is not serviced.
        if(suspended){
            return;
        }

        gameContext.getTaskQueue().runPending();

        gameContext.getTaskQueue().cleanUp();
    }

    protected void onTap(Vector2 pos) {
        // Squared radius so each hit test compares squared distances without a square root.
        float circleRadius2 = circleRadius*circleRadius;

        // The seal check does not return, so the same tap is still tested against the level nodes
        // below.
        if(masterMode && Vector2.distanceSquared(pos, masterCenter) < masterHitRadiusSq){
            MainMenuScreen1.showMasterModeNotice(gameContext);
        }

        // While a redraw is pending levelPositions may be cleared or half-filled, so taps on nodes
        // are ignored until draw has finished.
        if (!drawPending) {
            // Every entry is tested; the loop does not stop at the first node that contains the
            // tap.
            for (Map.Entry<Vector2, Integer> entry : levelPositions.entrySet()) {
                if (Vector2.distanceSquared(pos, entry.getKey()) < circleRadius2) {
                    // Negative values are the scroll nodes, present only when their gate level is
                    // solved.
                    if (entry.getValue() < 0) {
                        showScrollDialog(entry.getValue());
                    } else {
                        Level level = gameContext.getGameState().getLevels(euro)[entry.getValue()];
                        if (level.getState() == LevelState.UNREACHABLE) {
                            ScreenTools.showToast(gameContext.getActivity(), "Level locked.\nUnlock it by solving other levels.");
                        }
                        else {
                            assets.soundBup5.play(gameContext.getGameState().getPrefs().isSoundEnabled());
                            // mark level as opened & started
                            gameContext.getGameState().getMechanics().startLevel(level, false, masterMode);
                            gameContext.switchScreen(ScreenName.PLAY);

                            if (gameContext.isTrackingEnabled()) {
                                {
                                    // The label joins the level index and the map name, giving for
                                    // example "7euro".
                                    Tracker tracker = AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP);
                                    // Build and send an Event.
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("Gameplay").setAction("Start level")
                                            .setLabel("" + entry.getValue() + (euro ? "euro" : "china")).setValue(1).build());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean draw(double delta, Bitmap screenBitmap) {
        Vector2 pos;
        TPolygon polygon;
        int firstIndex, secondIndex;
        boolean reachable;
        Vector2 firstScrollPos;
        Vector2 lastScrollPos;

        // Returns false without drawing while an ad covers the screen.
        if (suspended) {
            return false;
        }

        if (screenCanvas == null) {
            screenCanvas = new Canvas(screenBitmap);
        }

        // The work below runs once per rebuild; every later call returns false until drawPending
        // is set again.
        if (drawPending) {

            // Clears the screen bitmap to opaque black; the map itself is shown by the ImageView,
            // not on this canvas.
            DrawingTools.fillRect(screenCanvas, 0, 0, screenCanvas.getWidth(), screenCanvas.getHeight(), 0xff000000);

            Level[] levels = gameContext.getGameState().getLevels(euro);

            // build bitmap only if needed
            if (mapDirty || mapBitmap == null) {
                if (mapBitmap != null && !mapBitmap.isRecycled()) {
                    mapBitmap.recycle();
                }
                // Emptied before refilling so entries from the previous layout or map do not stay
                // tappable.
                levelPositions.clear();
                // 1955 design units wide, the same minimum width rebuild gives the ImageView, and
                // as tall as the screen.
                mapBitmap = Bitmap.createBitmap((int) (1955 * baseScale), screenCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas mapCanvas = new Canvas(mapBitmap);

                if (masterMode) {
                    DrawingTools.drawBitmapCentered(mapCanvas, assets.masterSealMap, masterCenter);
                }

                // mark all reachable levels: unreachable --> unsolved
                for (int i = 0; i < links.length; i++) {
                    // skip links to scroll nodes
                    firstIndex = links[i].from;
                    secondIndex = links[i].to;
                    if (firstIndex < levels.length && secondIndex < levels.length) {
                        // anything that is unsolved and can be reached via 1 jump
                        // should become reachable

                        // CASE 1: first is solved
                        if (levels[firstIndex].getState() == LevelState.SOLVED) {
                            // turn next from unreachable into unsolved
                            if (levels[secondIndex].getState() == LevelState.UNREACHABLE) {
                                levels[secondIndex].setState(LevelState.UNSOLVED);
                            }
                        } else if (levels[secondIndex].getState() == LevelState.SOLVED) {
                            if (levels[firstIndex].getState() == LevelState.UNREACHABLE) {
                                levels[firstIndex].setState(LevelState.UNSOLVED);
                            }
                        }
                    }
                }

                // In master mode shapes are drawn about 1.11 times larger.
                float scale = 1.0f;
                if (masterMode) {
                    scale = 1 / 0.9f;
                }

                for (int i = 0; i < levels.length; i++) {
                    // use fixed positions for each level
                    pos = new Vector2((positions[i].x * baseScale), (positions[i].y * baseScale));
                    levelPositions.put(pos, i);

                    // The level shape is copied so scaling does not change it; with baseScale 2,
                    // adsShownScale 1 and no master mode the factor is 0.2. The polygon is placed
                    // at the unshifted node centre.
                    polygon = levels[i].shape.copy().scale(scale * 0.1 * baseScale / assets.adsShownScale).setLocation(pos.x, pos.y, false);
                    int y = yOffsets[i];
                    // A non-zero offset moves the circles and checkmark down by y * baseScale,
                    // while the polygon stays where it was placed.
                    if (y != 0) {
                        drawLevelNode(mapCanvas, new Vector2(pos.x, pos.y + y * baseScale), polygon, levels[i].getState());
                    } else {
                        drawLevelNode(mapCanvas, pos, polygon, levels[i].getState());
                    }
                }

                firstScrollPos = new Vector2((positions[levels.length].x * baseScale), (positions[levels.length].y * baseScale));
                lastScrollPos = new Vector2((positions[levels.length + 1].x * baseScale), (positions[levels.length + 1].y * baseScale));

                // The first scroll becomes tappable only once the level at index 16 (European) or
                // 24 (Chinese) is solved; otherwise it is drawn disabled and left out of
                // levelPositions, so onTap cannot hit it.
                if (levels[euro ? 16 : 24].getState() == LevelState.SOLVED) {
                    levelPositions.put(firstScrollPos, -1);
                    drawSpecialNode(mapCanvas, firstScrollPos, true);
                } else {
                    drawSpecialNode(mapCanvas, firstScrollPos, false);
                }
                // The last scroll depends on the level at index 41 on either map.
                if (levels[41].getState() == LevelState.SOLVED) {
                    levelPositions.put(lastScrollPos, -2);
                    drawSpecialNode(mapCanvas, lastScrollPos, true);
                } else {
                    drawSpecialNode(mapCanvas, lastScrollPos, false);
                }

                // Links are drawn after the nodes; their dots sit only in the gap between the two
                // circle edges, so they do not cover the nodes.
                for (int i = 0; i < links.length; i++) {
                    firstIndex = links[i].from;
                    secondIndex = links[i].to;

                    // treat as reachable if both candidates are at least unsolved
                    if (firstIndex >= levels.length) {
                        reachable = levels[secondIndex].getState() == LevelState.SOLVED;
                    } else if (secondIndex >= levels.length) {
                        reachable = levels[firstIndex].getState() == LevelState.SOLVED;
                    } else {
                        reachable = levels[firstIndex].getState() != LevelState.UNREACHABLE
                                && levels[secondIndex].getState() != LevelState.UNREACHABLE;
                    }

                    // Uses the unshifted positions, so links ignore the y offsets.
                    drawConnection(mapCanvas, positions[firstIndex].x * baseScale, positions[firstIndex].y * baseScale, positions[secondIndex].x * baseScale, positions[secondIndex].y * baseScale, reachable);
                }

                // Cleared only after the full render, so an exception above leaves the next draw
                // to try again.
                mapDirty = false;
            }

            // A map wider than the texture limit is scaled to that width with its aspect kept; for
            // example 3910 pixels wide with a limit of 2048 gives a height of height * 2048 /
            // 3910.
            if (mapBitmap.getWidth() > ScreenTools.maxTextureSize) {
                mapBitmap = Bitmap.createScaledBitmap(mapBitmap, ScreenTools.maxTextureSize, mapBitmap.getHeight() * ScreenTools.maxTextureSize / mapBitmap.getWidth(), true);
            }

            final BitmapDrawable mapDrawable = new BitmapDrawable(gameContext.getActivity().getResources(), mapBitmap);
            // Views may only be touched on the UI thread, so the drawable is built here and
            // installed there.
            ScreenTools.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView imageView = (ImageView) gameContext.getActivity().findViewById(R.id.map_image_map);
                    // The view may be missing if the overlay was removed before this runnable ran.
                    if (imageView != null) {
                        imageView.setImageDrawable(mapDrawable);
                        imageView.requestLayout();
                        final HorizontalScrollView scrollView = (HorizontalScrollView) gameContext.getActivity().findViewById(R.id.map_scroll_view);
                        if (scrollView != null) {
                            int offsetX;
                            if (masterMode) {
                                offsetX = gameContext.getGameState().getPrefs().getInt(euro ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", 0);
                            } else {
                                offsetX = gameContext.getGameState().getPrefs().getInt(euro ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", 0);
                            }
                            final int finalOffsetX = offsetX;
                            // Posted again so the saved offset is applied after the new drawable
                            // has been laid out, which can change the scroll range.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.setScrollX(finalOffsetX);
                                }
                            });
                        }

                        // try to force a GC since we have a bitmap
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.gc();
                            }
                        }, 500); // 500 ms

                    }

                }
            });

            // Cleared as soon as the UI work is queued, before it has necessarily run, so taps are
            // accepted from here on.
            drawPending = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draw the outer circle, the inner circle (if an icon is drawn) and a
     * polygon.
     *
     * @param canvas canvas instance
     * @param pos    node position
     * @param p      polygon
     * @param state  level's state
     */
    private void drawLevelNode(Canvas canvas, Vector2 pos, TPolygon p, LevelState state) {
        // Layers are painted in order: shadow, badge shadow, outline at radius + 1, badge outline,
        // fill, badge fill, polygon, checkmark. Each fill covers most of the outline beneath it,
        // leaving a one-unit rim.
        boolean reachable = state != LevelState.UNREACHABLE;
        boolean solved = state == LevelState.SOLVED;

        // outside glow
        canvas.drawCircle(pos.x + 5 * baseScale, pos.y + 5 * baseScale, circleRadius, reachable ? reachableGlow : lockedGlow);
        // inner circle glow
        if (solved && euro) {
            canvas.drawCircle(pos.x + smallCircleOffset + 3 * baseScale, pos.y + smallCircleOffset + 3 * baseScale, smallCircleRadius, reachable ? reachableGlow : lockedGlow);
        }
        // Big circle
        canvas.drawCircle(pos.x, pos.y, circleRadius + 1 * baseScale, outlinePaint);     // radius + 1 so border ins't eaten up by fill

        // inner circle outside stroke
        if (solved && euro) {
            // With the centre included, the arc from -45 through 180 degrees fills the half of the
            // badge facing away from the node centre; the big circle's fill, drawn next, covers
            // the other half.
            canvas.drawArc(
                    new RectF(
                            pos.x + smallCircleOffset - smallCircleRadius - 1 * baseScale,
                            pos.y + smallCircleOffset - smallCircleRadius - 1 * baseScale,
                            pos.x + smallCircleOffset + smallCircleRadius + 1 * baseScale,
                            pos.y + smallCircleOffset + smallCircleRadius + 1 * baseScale),
                    -45,    // so the semi-circle graphic is centered
                    180,
                    true,
                    outlinePaint);
        }
        // circle
        canvas.drawCircle(pos.x, pos.y, circleRadius, reachable ? reachableFill : lockedFill);

        // inner circle
        if (solved && euro) {
            canvas.drawCircle(pos.x + smallCircleOffset, pos.y + smallCircleOffset, smallCircleRadius, reachable ? reachableFill : lockedFill);
        }

        // draw polygon
        canvas.drawPath(p.getPath(), assets.woodDarkPaint);
        // The polygon is filled with the dark wood paint and then stroked in translucent black.
        DrawingTools.drawStrokedPath(canvas, p.getPath(), 0x55000000);

        // Show a checkmark if solved
        if (solved) {
            // The checkmark sits at a slightly different offset on each map.
            if (euro) {
                DrawingTools.drawBitmapCentered(canvas, assets.checkWithEdgeSmall, new Vector2(pos.x + smallCircleOffset + 7 * baseScale, pos.y + smallCircleOffset - 3 * baseScale));
            } else {
                DrawingTools.drawBitmapCentered(canvas, assets.checkWithEdgeSmall, new Vector2(pos.x + smallCircleOffset + 5 * baseScale, pos.y + smallCircleOffset - 5 * baseScale));
            }
        }
    }

    /**
     * Scroll nodes have a shadow, a dark fill at the outline radius (octagonal on the Chinese map)
     * and an icon that is enabled or disabled by the solved flag.
     */
    private void drawSpecialNode(Canvas canvas, Vector2 pos, boolean solved) {
        canvas.drawCircle(pos.x + 5 * baseScale, pos.y + 5 * baseScale, circleRadius, solved ? reachableGlow : lockedGlow);

        // Big circle
        canvas.drawCircle(pos.x, pos.y, circleRadius + 1 * baseScale, scrollNodeFill);     // radius + 1 so border ins't eaten up by fill

        DrawingTools.drawBitmapCentered(canvas, solved ? assets.scrollIcon : assets.scrollDisabledIcon, pos);
    }

    /**
     * Draws evenly spaced dots on the straight line between two node centres, starting and ending
     * at the circle edges. Example: centres 400 apart, circleRadius 65, arcSpacing 120: the gap is
     * 270, and dotCount = (400 - 130 + 60) / 120 = 2.75, truncated to 2. Adding half a spacing
     * rounds to the nearest count, and a gap under half a spacing gives no dots.
     */
    private void drawConnection(Canvas canvas, double x1, double y1, double x2, double y2, boolean reachable) {
        double unitDx;
        double unitDy;
        double x1r;
        double y1r;
        double x2r;
        double y2r;
        double length;
        int dotCount;
        Vector2 pos;

        unitDx = (x2 - x1);
        unitDy = (y2 - y1);
        length = Math.sqrt(unitDx * unitDx + unitDy * unitDy);
        unitDx = unitDx / length;
        unitDy = unitDy / length;

        // Edge points are one circle radius in from each centre along the unit direction.
        x1r = x1 + unitDx * circleRadius;
        y1r = y1 + unitDy * circleRadius;
        x2r = x2 - unitDx * circleRadius;
        y2r = y2 - unitDy * circleRadius;

        dotCount = (int) ((length - circleRadius * 2 + arcSpacing / 2) / arcSpacing);

        for (int k = 1; k <= dotCount; k++) {
            // Dots are spread evenly between the edge points at fractions k/(dotCount+1), so with 3
            // dots they sit at 1/4, 1/2 and 3/4 of the gap.
            pos = new Vector2((k * x1r + (dotCount + 1 - k) * x2r) / (dotCount + 1), (k * y1r + (dotCount + 1 - k) * y2r) / (dotCount + 1));
            drawConnectionDot(canvas, pos, reachable);
        }
    }

    /**
     * Shadow, a one-unit-larger outline and then the fill, using the shared wood paints directly
     * for the dot body.
     */
    private void drawConnectionDot(Canvas canvas, Vector2 pos, boolean reachable) {
        canvas.drawCircle(pos.x + 5 * baseScale, pos.y + 5 * baseScale, dotRadius, reachable ? reachableDotGlow : lockedDotGlow);
        canvas.drawCircle(pos.x, pos.y, dotRadius + 1 * baseScale, dotOutlinePaint);
        canvas.drawCircle(pos.x, pos.y, dotRadius, reachable ? assets.woodLightPaint : assets.woodLightDisabledPaint);
    }

    @Override
    public void onEnter() {
        // Only when returning from the play screen for a premium user; suspended takes the result
        // of trying to show the interstitial.
        if(gameContext.getCurrentScreenName() == ScreenName.PLAY && gameContext.getGameState().isPremiumUser()){
            // When an interstitial ad is shown, the screen stays suspended so update and draw
            // do nothing until the delayed rebuild a second later.
            suspended = gameContext.showInterstitialAd(null);
        }


        if(!suspended) {
            rebuild();
        }
        else {
            ScreenTools.runDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check skips the rebuild if onExit has already cleared suspended before
                    // the delay ran out.
                    if(suspended) {
                        rebuild();
                        suspended = false;
                    }
                }
            }, 1000, true, gameContext);
        }
    }

    /**
     * Sets drawPending, shows the map overlay and works out from the game state whether the cached
     * bitmap is still valid, then wires the overlay's views. It can be called while the screen is
     * active, as well as from onEnter.
     */
    public void rebuild() {
        drawPending = true;
        ScreenTools.showOverlay(gameContext.getActivity(), R.layout.map);

        // determine if we need to recreate the map
        if (euro != gameContext.getGameState().isEuroSelected()) {
            mapDirty = true;
        }
        if (masterMode != gameContext.getGameState().isMasterMode()) {
            mapDirty = true;
        }

        // Updated only after the comparisons above, so a change in map or mode is seen as dirty.
        euro = gameContext.getGameState().isEuroSelected();
        masterMode = gameContext.getGameState().isMasterMode();
        // Stars are read from the preference key for the current group and mode, defaulting to
        // that group's level count.
        final int stars = gameContext.getGameState().getPrefs().getInt(euro ? LevelGroup.EURO.getTotalStarsKey(masterMode) : LevelGroup.CHINA.getTotalStarsKey(masterMode), euro ? LevelGroup.EURO.getLevelCount() : LevelGroup.CHINA.getLevelCount());

        // Both calls depend on the euro flag just updated.
        applyPathEffects();
        loadLayout();

        // solvedCount is a preference total that is read, not counted here; newSolvedCount is
        // counted now on the current map.
        int solvedCount = gameContext.getGameState().getPrefs().getInt("prefTotalNumSolvedLevels", 0);
        int newSolvedCount = countSolved(gameContext.getGameState(), euro);
        if (newSolvedCount != lastStarCount) {
            mapDirty = true;
        }

        if (gameContext.getGameState().shouldShowStandardAds()) {
            // Asks for a rating 800 ms later when the map's solved count has grown while the
            // preference total is 14 to 16, or steps from 9 to 10, 10 to 11 or 11 to 12, and
            // either the user is not premium or canShowAd(30) is false.
            if (((newSolvedCount > lastStarCount && solvedCount >= 14 && solvedCount <= 16) || (lastStarCount == 9 && newSolvedCount == 10) || (lastStarCount == 10 && newSolvedCount == 11) || (lastStarCount == 11 && newSolvedCount == 12)) && (! gameContext.getGameState().isPremiumUser() || ! gameContext.canShowAd(30))) {
                ScreenTools.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RatingTools.askUserToRate(gameContext);
                    }
                }, 800, false, gameContext);
            }
            lastStarCount = newSolvedCount;
        }

        TextView starsText = (TextView) gameContext.getActivity().findViewById(R.id.map_text_number_stars);
        if (starsText != null) {
            starsText.setText(stars + "");
        }

        View cornerView = gameContext.getActivity().findViewById(R.id.map_top_right_corner);
        // The dialog uses the star count captured at this rebuild, not a live value.
        cornerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = "You have " + stars + " star" + RatingTools.pluralSuffix(stars);
                String message = "You'll get more stars as you solve new levels. Stars can be used for a hint when you need help.";
                ScreenTools.showDialog(gameContext, title, message, false, null);
            }
        });

        ImageView mapImageView = (ImageView) gameContext.getActivity().findViewById(R.id.map_image_map);
        if (mapImageView != null) {
            // Minimum size of 1955 by 800 design units, the first matching the width of the
            // rendered map bitmap.
            mapImageView.setBackgroundDrawable(new BitmapDrawable(gameContext.getActivity().getResources(), assets.mapBackground));
            mapImageView.setMinimumWidth((int) (1955 * baseScale));
            mapImageView.setMinimumHeight((int) (800 * baseScale));
        }
        // Only a finger lift counts as a tap; returning true keeps the view receiving the gesture
        // until ACTION_UP arrives.
        mapImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTap(new Vector2(event.getX(), event.getY()));
                }
                return true;
            }
        });

        // Restores the saved offset now as well; draw applies it again once the new bitmap is in
        // place.
        final HorizontalScrollView scrollView = (HorizontalScrollView) gameContext.getActivity().findViewById(R.id.map_scroll_view);
        if (scrollView != null) {
            int offsetX;
            if (masterMode) {
                offsetX = gameContext.getGameState().getPrefs().getInt(euro ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", 0);
            } else {
                offsetX = gameContext.getGameState().getPrefs().getInt(euro ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", 0);
            }
            final int finalOffsetX = offsetX;
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.setScrollX(finalOffsetX);
                }
            });
        }

        postNoOp();
    }

    @Override
    public void onExit(boolean finishing) {
        // While an ad is showing the overlay is not set up, so the offset is not saved; clearing
        // suspended also makes a pending delayed rebuild skip its work.
        if(!suspended) {
            saveScrollOffset();
        }
        suspended = false;
    }

    /**
     * Stores the scroll position under the same four per-map and per-mode keys that draw and
     * rebuild read, then removes the map overlay, so the offset must be read before the view is
     * removed.
     */
    public void saveScrollOffset(){
        HorizontalScrollView scrollView = (HorizontalScrollView) gameContext.getActivity().findViewById(R.id.map_scroll_view);
        if (scrollView != null) {
            int offsetX = scrollView.getScrollX();
            if (masterMode) {
                gameContext.getGameState().getPrefs().put(euro ? "mapScrollOffsetMasterEuro" : "mapScrollOffsetMasterChina", offsetX);
            } else {
                gameContext.getGameState().getPrefs().put(euro ? "mapScrollOffsetEuro" : "mapScrollOffsetChina", offsetX);
            }
        }
        ScreenTools.removeViewById(gameContext.getActivity(), R.id.map_root);
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.MAP;
    }

    private void postNoOp() {
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Count the number of solved levels in a current level group.
     *
     * @param gameState game state to be used
     * @param euro which map to count: European if true, else Chinese
     * @return numbers of solved levels in a current level group.
     */
    public static int countSolved(GameState gameState, boolean euro) {
        // Uses isSolved, while the map drawing tests getState against SOLVED.
        int i, n = 0;
        Level[] levels = gameState.getLevels(euro);

        for (i = 0; i < levels.length; i++) {
            if (levels[i].isSolved()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Builds the dialog for the first scroll (gateId -1) or the last scroll (-2); any other id
     * throws. The tallies come from one pass over the current map's levels.
     */
    private void showScrollDialog(int gateId) {
        StringBuilder title = new StringBuilder();
        StringBuilder text = new StringBuilder();
        StringBuilder tips = new StringBuilder();
        StringBuilder positive = new StringBuilder();

        Level[] levels = gameContext.getGameState().getLevels(euro);

        // sc sums goal counts of SOLVED levels; shc sums progress and hu counts SOLVED levels with
        // a hint used and positive progress; suc counts SOLVED; uc counts SOLVED plus UNSOLVED; lc
        // counts the rest. allCleared needs isSolved on every level.
        int sc = 0, shc = 0, uc = 0, lc = 0, suc=0, hu = 0;
        boolean allCleared = true;

        for (Level level : levels) {
            if(!level.isSolved()){
                allCleared = false;
            }
            if(level.getState() == LevelState.SOLVED){
                sc += level.getGoalCount();
                if(level.isHintUsed() && level.getProgress() > 0){
                    shc += level.getProgress();
                    hu++;
                }
                suc++;
                uc++;
            } else if(level.getState() == LevelState.UNSOLVED){
                uc++;
            } else{
                lc++;
            }
        }

        if (gateId == -1) {
            text.append("Great!<br>");
            text.append("You have unlocked the first scroll.<br>");
            text.append("<br>");
            text.append("Stats:<br>");
            text.append("&nbsp;&nbsp;Stars collected: <b>"+sc+"</b><br>");
            text.append("&nbsp;&nbsp;Stars spent: <b>"+shc+"</b><br>");
            text.append("&nbsp;&nbsp;Cleared levels: <b>"+suc+"</b><br>");
            text.append("&nbsp;&nbsp;Unlocked levels: <b>"+uc+"</b><br>");
            text.append("&nbsp;&nbsp;Locked levels: <b>"+lc+"</b><br>");
            text.append("&nbsp;&nbsp;Hints used: <b>"+hu+"</b><br>");
            text.append("<i>Return here to see how stats change.</i><br>");
            text.append("<br>");
            text.append("Have fun!<br>");
            title.append("- The First Scroll -");
            // For example "Cleared all levels on European map" when everything is solved,
            // otherwise "Cleared 5 level" followed by the suffix for 5 and the map name.
            positive.append("Cleared " + (allCleared ? "all" : suc) + " level" + RatingTools.pluralSuffix(suc) + (euro ? " on European map" : " on Chinese map"));
        } else if (gateId == -2) {
            title.append("- The Last Scroll -");
            if(allCleared){
                text.append("You cleared <b>all</b> levels on the map!<br>");
            }
            else {
                text.append("You reached the last scroll.<br>");
            }
            text.append("You have become the true <b>Tangram Master</b>!");
            positive.append("Cleared " + (euro ? "European map" : "Chinese map"));

            // Tips are only added for the last scroll; each later tip is preceded by a line break.
            if (! euro) {
                if(tips.length() > 0){
                    tips.append("<br>");
                }
                tips.append("\u2605  You could try playing classic European version of Tangram. It's a bit harder than Chinese version, but it's quite fun.<br>");
            }
            if (! masterMode) {
                if(tips.length() > 0){
                    tips.append("<br>");
                }
                tips.append("\u2605  If this was too easy, try playing Master Mode - it's much more challenging since you can't see the full size of the shape.<br>");
            }
        } else {
            throw new IllegalStateException("Dialog index: " + gateId + " doesn't exist!");
        }
        if(masterMode){
            positive.append(" in Master mode");
        }
        // Ends with "!" for more than five hints, ", without hints!" for none, and otherwise names
        // the hint count, for example ", with just 2 hint" followed by the suffix for 2 and a
        // period.
        if(hu > 5){
            positive.append("!");
        }
         else {
            if(hu == 0){
                positive.append(", without hints!");
            } else {
                positive.append(", with just " + hu + " hint" + RatingTools.pluralSuffix(hu) + ".");
            }
        }

        // The text and tips contain HTML markup such as bold tags and non-breaking spaces, passed
        // as they are to the dialog.
        ScreenTools.showScrollDialog(gameContext, title.toString(), text.toString(), tips.toString(), true, null, "OK", positive.toString());
    }
}
