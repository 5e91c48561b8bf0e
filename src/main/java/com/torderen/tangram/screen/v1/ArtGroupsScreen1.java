/*
 * Draws a menu of level groups as six-sided wooden badges and turns a tap on a badge into opening
 * that group's levels. The constructor derives every size from the shared resource scales and
 * prepares paints whose path effect cuts each circle into six straight edges. onEnter raises a
 * redraw flag and shows the overlay layout. The next draw call paints the background and each
 * badge with its sample shape, name and progress into the frame bitmap once, then clears the flag
 * and returns false until onEnter runs again. update tests each touch-up event against every
 * group's icon position.
 */
package com.torderen.tangram.screen.v1;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.torderen.BaseScreen;
import com.torderen.GRendererView;
import com.torderen.GameContext;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.state.LevelGroupInfo;
import com.torderen.tangram2.R;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.TPolygon;
import com.torderen.tool.Vector2;

public class ArtGroupsScreen1 extends BaseScreen {
    private final GameContext host;

    private final GameResources assets;

    /**
     * Volatile, so a change made on one thread is visible to whichever thread calls draw; it
     * starts true so the first draw paints.
     */
    private volatile boolean needsRedraw = true;

    /**
     * Built on the first draw around the bitmap passed then, and reused for every later draw.
     */
    private Canvas canvas;

    private final float unit;

    /**
     * Badge radius in pixels; with unit 2 it is 148.
     */
    private final float radius;

    private final float spacing = 1.5416666f;

    /**
     * About 0.1835; the icon scale factor before unit, master mode and adsShownScale are applied.
     */
    private final float polygonScale = 0.14f * spacing * .85f;

    private final DiscretePathEffect hexEffect;

    private final DiscretePathEffect strokeEffect;

    private final Paint shadowPaint;

    private final Paint strokePaint;

    private final Paint shadowLayerPaint;

    private final Paint insetPaint;

    private final Paint titlePaint;

    private final int titleOffset;

    private final int labelGap;

    private final Paint countPaint;

    private final Paint borderPaint;

    private final int countOffset;

    public ArtGroupsScreen1(GameContext context) {
        host = context;
        assets = GameResources.getInstance();

        unit = assets.adsNeverShownScale;

        radius = 74f * unit;

        // A segment length of one sixth of the circumference with zero deviation draws each circle
        // as six straight edges; with radius 148 each edge is about 155 px.
        hexEffect = new DiscretePathEffect((float) (2.0 * Math.PI * radius / 6.0), 0f);
        // Sized for the stroke circle, which drawGroup draws one unit wider than the fill, so its
        // six edges match that larger circle.
        strokeEffect = new DiscretePathEffect((float) (2.0 * Math.PI * (radius + unit * 1f) / 6.0), 0f);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x88222222);
        shadowPaint.setMaskFilter(new BlurMaskFilter(assets.baseScale * 2f, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setPathEffect(hexEffect);

        strokePaint = new Paint(assets.woodDarkPaint);
        strokePaint.setStrokeWidth(1.8f * assets.baseScale);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setPathEffect(strokeEffect);

        shadowLayerPaint = new Paint(assets.shadowLayer2);
        shadowLayerPaint.setPathEffect(hexEffect);

        insetPaint = new Paint(assets.innerShadow2);
        insetPaint.setPathEffect(hexEffect);

        titlePaint = BitmapTools.createScaledPaint(15f, assets.baseScale, Paint.Align.CENTER, 0xFF795548, assets.scriptFont);
        titlePaint.setShader(assets.woodDarkPaint.getShader());

        // Together with labelGap this puts the title baseline one text ascent minus 3 base units
        // below the badge edge, so the tops of the letters sit 3 base units inside the rim.
        titleOffset = (int) (-titlePaint.ascent() + GameResources.getInstance().baseScale * 2f);
        labelGap = (int) (-5f * GameResources.getInstance().baseScale);

        countPaint = BitmapTools.createScaledPaint(11f, assets.baseScale, Paint.Align.CENTER, 0xFF3E2723, assets.scriptFont);

        borderPaint = new Paint(assets.woodLightArtPaint);
        borderPaint.setPathEffect(hexEffect);

        // Negative, so the progress text baseline sits 10 base units above the badge's bottom
        // edge, inside the badge.
        countOffset = (int) (-10f * assets.baseScale);
    }

    @Override
    public void update(final double dt) {
        // Polled first so getEvents returns the events gathered since the last frame.
        host.getEventsHandler().pollEvents();
        for (GRendererView.EventsHandler.TouchEvent event: host.getEventsHandler().getEvents()) {
            if (event.type == GRendererView.EventsHandler.TouchType.UP) {
                handleTap(event.getPosition());
            }
        }
    }

    protected void handleTap(Vector2 tap) {
        // Compares squared distances, avoiding a square root; with radius 148 a tap within 148 px
        // of iconPosition selects that group.
        final float radiusSquared = radius * radius;
        LevelGroupInfo[] groups = host.getGameState().getSlots();
        for (int i = 0; i < groups.length; i++) {
            if (Vector2.distanceSquared(tap, groups[i].iconPosition) < radiusSquared) {
                assets.soundBup5.play(host.getGameState().getPrefs().isSoundEnabled());
                host.getGameState().selectSlot(i);
                host.switchScreen(ScreenFactory.ScreenName.ART_LEVELS);
            }
        }
    }

    @Override
    public boolean draw(final double dt, Bitmap bitmap) {
        if (canvas == null) {
            canvas = new Canvas(bitmap);
        }

        boolean redrawn = false;

        if (needsRedraw) {

            DrawingTools.drawBitmapCentered(canvas, assets.artLevelBg, ScreenTools.screenWidth / 2, ScreenTools.screenHeight / 2);

            // Master mode enlarges icons by one ninth.
            final float masterScale = host.getGameState().isMasterMode() ? 1.1111112f : 1f;

            LevelGroupInfo[] groups = host.getGameState().getSlots();
            for (int i = 0; i < groups.length; i++) {
                Vector2 groupCenter = groups[i].iconPosition;

                // For example, with unit 2 outside master mode the factor is 2 * 0.14 * 1.5416666 *
                // 0.85, about 0.367, divided by adsShownScale.
                TPolygon icon = groups[i].levels[groups[i].iconLevel].shape.copy().scale(unit * masterScale * polygonScale / assets.adsShownScale);

                // The icon is shifted from the badge centre by its per-level offset times unit and
                // spacing; offset (10, -4) with unit 2 moves it by about (30.8, -12.3).
                drawGroup(groupCenter, icon.setLocation(groupCenter.x + groups[i].iconOffsets[groups[i].iconLevel].x * unit * spacing,
                        groupCenter.y + groups[i].iconOffsets[groups[i].iconLevel].y * unit * spacing,
                        false), borderPaint);
                canvas.drawText(groups[i].name, groupCenter.x, groupCenter.y + radius + labelGap + titleOffset, titlePaint);

                int passed = 0;
                for (int j = 0; j < groups[i].levels.length; j++) {
                    if (groups[i].levels[j].isSolved()) {
                        passed++;
                    }
                }
                // Some solved shows a count, all solved shows Completed with a check mark, and
                // none solved draws nothing; a group with no levels counts as completed because 0
                // equals 0.
                if (passed >= 1 && passed < groups[i].levels.length) {
                    canvas.drawText("       " + passed + "/" + groups[i].levels.length, groupCenter.x, groupCenter.y + radius + countOffset, countPaint);
                } else if (passed == groups[i].levels.length) {
                    canvas.drawText("Completed", groupCenter.x, groupCenter.y + radius + countOffset, countPaint);
                    // With radius 148 and unit 2 this is about 100.6, placing the check at roughly
                    // (x + 118.6, y + 62.6).
                    float checkOffset = (float) (radius * 0.68);
                    DrawingTools.drawBitmapCentered(canvas, assets.checkWithEdgeLarge, new Vector2(groupCenter.x + checkOffset + unit * 9f, groupCenter.y + checkOffset - unit * 19f));
                }
            }
            redrawn = true;

            // Posted to the main looper, so the collection request runs 500 ms later on the main
            // thread rather than inside this draw call.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                }
            }, 500L);

            // Cleared only after painting, so later frames leave the bitmap untouched and return
            // false.
            needsRedraw = false;
        }
        return redrawn;
    }

    private void drawGroup(Vector2 groupCenter, TPolygon icon, Paint fillPaint) {
        canvas.save();
        {
            // A net turn of +30 degrees sets the hexagon's orientation for the stroke and fill;
            // the inner -60 leaves the shadow translations running along an axis tilted 30 degrees
            // the other way.
            canvas.rotate(30f, groupCenter.x, groupCenter.y);
            {
            int shadowOffset = assets.shadowOffset2;
            int insetOffset = assets.insetOffset2;

            // shadow layers are offset along a rotated axis
            canvas.rotate(-60f, groupCenter.x, groupCenter.y);
            {
                canvas.translate(0, shadowOffset);
                {
                    canvas.drawCircle(groupCenter.x, groupCenter.y, radius, shadowLayerPaint);
                }
                // Moves from the shadow offset straight to the inset offset, so the second layer
                // sits insetOffset below the centre rather than below the first layer.
                canvas.translate(0, -shadowOffset + insetOffset);
            {
                canvas.drawCircle(groupCenter.x, groupCenter.y, radius, insetPaint);
            }
                // Undoes the remaining inset shift, so the rotation back and the outline use the
                // true centre.
                canvas.translate(0, -insetOffset);
            }
            canvas.rotate(60f, groupCenter.x, groupCenter.y);

            canvas.drawCircle(groupCenter.x, groupCenter.y, radius + 1f * unit, strokePaint);
            // Drawn after the stroke, so it covers whatever part of the stroke falls inside the
            // fill.
            canvas.drawCircle(groupCenter.x, groupCenter.y, radius, fillPaint);
            }
        }
        // Restored before the icon, so the sample shape is drawn unrotated and unshifted.
        canvas.restore();

        canvas.drawPath(icon.getPath(), assets.woodDarkPaint);
        DrawingTools.drawStrokedPath(canvas, icon.getPath(), 0x55000000);
    }

    @Override
    public void onEnter() {
        // Forces the next draw to repaint the whole screen.
        needsRedraw = true;
        ScreenTools.showOverlay(host.getActivity(), R.layout.artgroups);
    }

    @Override
    public void onExit(boolean closing) {
        // Removes the overlay that onEnter added, found by its root id.
        ScreenTools.removeViewById(host.getActivity(), R.id.artgroups_root);
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.ART_GROUPS;
    }
}
