/*
 * A promo screen that shows an overlay layout on entry, draws one promo image and handles taps. A
 * DOWN touch inside a circular close area goes back, and one inside a horizontal band near the top
 * opens a store page. Opening the screen and the first store tap each send a one-time analytics
 * event, guarded by a preference flag.
 */
package com.torderen.tangram.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.BaseScreen;
import com.torderen.GRendererView;
import com.torderen.GameContext;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.RatingTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.Vector2;

import java.util.ArrayList;

public class PromoScreen extends BaseScreen {
    public PromoScreen(GameContext context) {

        this.context = context;
        this.needsRedraw = false;
        this.resources = GameResources.getInstance();
        float s = ScreenTools.getScreenScale(ScreenTools.ScreenType.ADS_NEVER_SHOWN);
        // Positions are given in the game's fixed design coordinates and mapped to screen pixels
        // once, here; the close radius is 60 design units scaled the same way.
        closeCenter = ScreenTools.toScreenPoint(new Vector2(240f, 570f + 122f));
        closeRadius = 60 * s;
        topEdge = ScreenTools.toScreenPoint(new Vector2(240f, 10f)).y;
        bottomEdge = ScreenTools.toScreenPoint(new Vector2(240f, 110f)).y;
    }

    private final GameContext context;
    private volatile boolean needsRedraw;
    private final GameResources resources;
    private final float topEdge, bottomEdge, closeRadius;
    private final Vector2 closeCenter;
    private Canvas canvas;

    @Override
    public void update(double deltaTime) {
        ArrayList<GRendererView.EventsHandler.TouchEvent> events = context.getEventsHandler().getEvents();
        // Events are cleared right after being taken, so each touch is handled by one update only.
        context.getEventsHandler().clearEvents();
        if (events.size() > 0)
        for (GRendererView.EventsHandler.TouchEvent touch : events) {
            // Comparing squared distances avoids a square root; a point exactly on the circle edge
            // does not count.
            boolean closeClicked = touch.type == GRendererView.EventsHandler.TouchType.DOWN && Vector2.distanceSquared(touch.getPosition(), closeCenter) < closeRadius * closeRadius;
            // Like the close tap, only a DOWN touch whose y falls between the two edges counts.
            boolean promoClicked = touch.type == GRendererView.EventsHandler.TouchType.DOWN && touch.getPosition().y > topEdge && touch.getPosition().y < bottomEdge;
            // Close is checked first, so a touch inside both areas only goes back.
            if (closeClicked) {
                context.goBack();
            } else if (promoClicked) {
                // The promo tap opens the store page.
                RatingTools.openStorePage(context, "com.example.hexagoncolors",
                        "&referrer=utm_source%3Dtangrammaster%26utm_content%3Dcont1%26utm_campaign%3Dcamp1");
                // The flag makes the analytics event fire only on the first store tap ever, while
                // the store page opens on every tap.
                if (!context.getGameState().getPrefs().getBoolean("prefOpenedHexagonColorFromPromoScreen", false)) {
                    AnalyticsTools.sendEvent("Opened 'Hexagon Colors' in Play Store");
                    context.getGameState().getPrefs().put("prefOpenedHexagonColorFromPromoScreen",true);
                }
            }
        }
    }

    @Override
    public boolean draw(double deltaTime, Bitmap frameBuffer) {
        // The canvas wraps the first frame buffer passed in and is reused on every later frame.
        if (canvas == null) canvas = new Canvas(frameBuffer);
        // The image is drawn once after onEnter; later frames return false until the screen is
        // shown again.
        if (needsRedraw) {
            DrawingTools.drawBitmapCentered(canvas, resources.hexPromoImage,
                    ScreenTools.toScreenPoint(new Vector2(240f, 360f)));
            needsRedraw = false;
            return true;
        }
        else return false;
    }

    @Override
    public void onEnter() {
        ScreenTools.showOverlay(context.getActivity(), R.layout.promo);
        needsRedraw = true;
        // The event is sent once per install, while the overlay is shown on every entry.
        if (!context.getGameState().getPrefs().getBoolean("prefOpenedPromoScreen", false)) {
            AnalyticsTools.sendEvent("Opened PromoScreen");
            context.getGameState().getPrefs().put("prefOpenedPromoScreen",true);
        }
    }

    @Override
    public void onExit(boolean closing) {
        // Removes the overlay added in onEnter, found by its root view id.
        ScreenTools.removeViewById(context.getActivity(), R.id.promo_root);
    }

    @Override public ScreenFactory.ScreenName getScreenName() { return ScreenFactory.ScreenName.PROMO; }
}
