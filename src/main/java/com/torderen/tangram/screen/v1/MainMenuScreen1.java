/*
 * Runs the game's main menu: rounded wooden buttons that open the European and Chinese level maps
 * and the art groups, toggle master mode and show settings, plus a compass hand that follows a
 * sensor and spins when tapped, a badge that opens the promo screen, and a corner ribbon for new
 * users. update() drains the pending touch events, routes them to the buttons and hotspots, and
 * folds the latest sensor angle into `angle`. draw() paints onto a Canvas kept over the frame
 * bitmap: the whole menu when fullRedraw is set, otherwise only the compass square and the badge
 * square. onEnter() resets counters, attaches the button callbacks and computes the completion
 * flags that choose which captions are drawn. The hand animator runs on the UI thread and writes
 * shared fields that draw() reads.
 */
package com.torderen.tangram.screen.v1;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.animation.OvershootInterpolator;

import com.torderen.AbGActivity;
import com.torderen.BaseScreen;
import com.torderen.GRendererView;
import com.torderen.GRendererView.EventsHandler.TouchEvent;
import com.torderen.GRendererView.EventsHandler.TouchType;
import com.torderen.GameContext;
import com.torderen.GameContext.Callback;
import com.torderen.GameContext.Task;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.settings.SettingsFragment;
import com.torderen.tangram.state.Level;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.AnimationQueue;
import com.torderen.tool.BitmapTools;
import com.torderen.tool.DrawingTools;
import com.torderen.tool.RatingTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.ScreenTools.ScreenType;
import com.torderen.tool.Vector2;
import com.torderen.tool.Rectangle;
import com.torderen.tool.sensor.CompassSensor;

import java.util.ArrayList;

/**
 * One menu screen whose layout is fixed in the constructor and whose per-visit state is reset in
 * onEnter.
 */
public class MainMenuScreen1 extends BaseScreen {

    private final GameContext game;
    private final GameResources skin;

    /**
     * Six buttons addressed by index; index 4 is built but skipped by both the touch loop and the
     * draw loop, so it is never shown or pressed.
     */
    private final MenuButton[] buttons;
    /**
     * Icon centres sit 13.5 scaled units above their button centres, so each icon rests above the
     * caption area.
     */
    private final Vector2 leftIconPosition;
    private final Vector2 middleIconPosition;
    private final Vector2 rightIconPosition;

    private final Vector2 titlePosition;
    private final Vector2 masterIconPosition;
    /**
     * Squared hit radius of the master seal, half the bitmap width; the division is integer, so an
     * 81 px wide seal gives 40*40 = 1600.
     */
    private final float masterIconRadiusSq;

    private final Paint woodDarkStroke;
    private final Paint black;
    private final Paint pressedFill;
    private final Paint semiTransparent;
    private final Paint difficultyPaint;
    /**
     * Ascent magnitude minus descent, not the full line height; with ascent -20 and descent 5 this
     * is 15.
     */
    private final int difficultyFontHeight;
    private final Paint menuScriptPaint;
    private final int menuFontHeight;
    private final Paint titlePaint;
    private final Paint menuDescriptionPaint;
    private final Paint redPaint;
    private final Paint smallLabelPaint;

    private final Vector2 compassCenter;
    private Rect compassRect;
    private final CompassSensor compassSensor;
    /**
     * Extra hand rotation in radians from the tap-spin animation, written by the animator on the
     * UI thread and read by draw().
     */
    private volatile float compassHandRotation;
    private ObjectAnimator compassHandAnimator;

    private final Vector2 burstCenter;
    private final float burstRadiusSq;
    private final AnimationQueue burstQueue;
    private Rect burstRect;

    /**
     * fullRedraw asks for the whole menu to be repainted; needsRedraw asks only for the compass
     * square.
     */
    private volatile boolean fullRedraw;
    private volatile boolean needsRedraw;

	/**
	 * Rotation offset subtracted from the hand angle, so with predictAngle 0 and no spin the hand
	 * is drawn at -0 - (-π/4) + 0 = π/4.
	 */
	private final float restAngle = (float) (-Math.PI/4);
	/**
	 * `angle` is the last sensor angle accepted by update(); predictAngle is the eased value
	 * actually drawn, moving toward `angle` a step per draw.
	 */
	private float angle = (float) (Math.PI/8);
    private float predictAngle = (float) (Math.PI/8);

    /**
     * Created on the first draw over the bitmap passed then, and reused afterwards, so it stays
     * bound to that first bitmap.
     */
    private Canvas c;

    private boolean classicCompleted;
    private boolean chineseCompleted;

    /**
     * Index into skin.artIcons for the third button's icon, picked again in onEnter and whenever
     * master mode is toggled.
     */
    private int randomArtIndex;

    /**
     * t counts seconds since onEnter; angleCount sums the absolute size of every accepted compass
     * change. Both feed the spin check in update().
     */
    private double t;
	private double angleCount;
    /**
     * Set in onEnter and used by canLeave to allow leaving during the first 500 ms of a visit.
     */
    long openedAtMillis = 0;
    /**
     * Notification setting as it was at entry, compared with the current value in canLeave.
     */
    boolean notificationsDisabled = false;

    /**
     * Width of the ribbon bitmap, used as the size of the corner hit area.
     */
    private final float ribbonWidth;


	private boolean bigScreen;

	/**
	 * Builds every position and paint once: design coordinates go through
	 * ScreenTools.toScreenPoint and sizes are scaled by skin.baseScale. The skin bitmaps must
	 * already be loaded, since their sizes set hit radii and rectangles.
	 */
	public MainMenuScreen1(GameContext game) {
		this.game = game;
        this.fullRedraw = false;
		this.skin = GameResources.getInstance();
        bigScreen = true;
		buttons = new MenuButton[6];
		// bigScreen is set just above, so this branch lays the three game buttons in one row at
		// design y 310.
		if (bigScreen) {
			// Arguments are centre, width, height and corner radius; the MenuButton constructor
			// rejects sizes below twice the radius, and 76 and 90 both exceed 30.
			buttons[0] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(110, 310)), (int) (76*skin.baseScale), (int) (90*skin.baseScale), (int) (15*skin.baseScale), null);
			leftIconPosition = Vector2.add(ScreenTools.toScreenPoint(new Vector2(110, 310)), new Vector2(0, (-13.5*skin.baseScale)));
			buttons[1] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(242, 310)), (int) (77*skin.baseScale), (int) (90*skin.baseScale), (int) (15*skin.baseScale), null);
			middleIconPosition = Vector2.add(ScreenTools.toScreenPoint(new Vector2(242, 310)), new Vector2(0, (-13.5*skin.baseScale)));
			buttons[2] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(374, 310)), (int) (76*skin.baseScale), (int) (90*skin.baseScale), (int) (15*skin.baseScale), null);
			rightIconPosition = Vector2.add(ScreenTools.toScreenPoint(new Vector2(374, 310)), new Vector2(0, (-13.5*skin.baseScale)));
		} else {
			buttons[1] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(110, 325)), (int) (75*skin.baseScale), (int) (100*skin.baseScale), (int) (15*skin.baseScale), null);
            middleIconPosition = Vector2.add(ScreenTools.toScreenPoint(new Vector2(110, 325)),new Vector2(0, (-18.5*skin.baseScale)));
			buttons[2] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(242, 326)), (int) (85*skin.baseScale), (int) (115*skin.baseScale), (int) (15*skin.baseScale), null);
			rightIconPosition = Vector2.add(ScreenTools.toScreenPoint(new Vector2(242, 325)), new Vector2(0, (-18.5*skin.baseScale)));
			buttons[0] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(374, 325)), (int) (75*skin.baseScale), (int) (100*skin.baseScale), (int) (15*skin.baseScale), null);
            leftIconPosition = Vector2.add(ScreenTools.toScreenPoint(new Vector2(374, 325)), new Vector2(0, (-18.5*skin.baseScale)));
		}
		// Lower column: master mode toggle at index 3, the unused index 4 and settings at index 5.
		buttons[3] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(175, 525)), (int) (120*skin.baseScale), (int) (34*skin.baseScale), (int) (17*skin.baseScale), null);
		buttons[4] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(175, 558)), (int) (120*skin.baseScale), (int) (32*skin.baseScale), (int) (16*skin.baseScale), null);
		buttons[5] = new MenuButton(ScreenTools.toScreenPoint(new Vector2(175, 600)), (int) (120*skin.baseScale), (int) (34*skin.baseScale), (int) (17*skin.baseScale), null);
		titlePosition = ScreenTools.toScreenPoint(new Vector2(220, 215));
        masterIconPosition = ScreenTools.toScreenPoint(new Vector2(330, 505));
        masterIconRadiusSq = skin.masterSealRotated.getWidth()/2 * (skin.masterSealRotated.getWidth()/2);
		woodDarkStroke = new Paint(skin.woodDarkPaint);
		woodDarkStroke.setStrokeWidth(2);
		woodDarkStroke.setStyle(Style.STROKE);
		black = new Paint(Paint.ANTI_ALIAS_FLAG);
		black.setColor(0xFF3E2723);
		pressedFill = new Paint(skin.mainMenuPaint);
		// The fill is drawn over an opaque dark base, so the lower alpha when pressed (209 of 255
		// against 239) lets more of the base through and the pressed button looks darker.
		pressedFill.setAlpha(209);
		semiTransparent = new Paint(skin.mainMenuPaint);
		semiTransparent.setAlpha(239);

        difficultyPaint = BitmapTools.createScaledPaint(20, skin.baseScale, Align.CENTER, 0xFF795548, skin.scriptFont);
        // Paint draws with the shader in place of its flat colour, so the text takes the wood
        // texture of woodDarkPaint.
        difficultyPaint.setShader(skin.woodDarkPaint.getShader());
        difficultyFontHeight = (int) (-difficultyPaint.descent() - difficultyPaint.ascent());

        menuScriptPaint = BitmapTools.createScaledPaint(18, skin.baseScale, Align.CENTER, 0xFF795548, skin.scriptFont);
        menuScriptPaint.setShader(skin.woodDarkPaint.getShader());
        // Used to centre "Master mode" and "Settings" vertically.
        menuFontHeight = (int) (-menuScriptPaint.descent() - menuScriptPaint.ascent());

        titlePaint = BitmapTools.createScaledPaint(18, skin.baseScale, Align.CENTER, 0xFF795548, skin.scriptFont);
        titlePaint.setShader(skin.woodDarkPaint.getShader());

        menuDescriptionPaint = BitmapTools.createScaledPaint(15, skin.baseScale, Align.CENTER, 0xFF795548, skin.scriptFont);
        // The copy is taken before menuDescriptionPaint gets its shader, so redPaint keeps a flat
        // colour, then gets orange-red at 12 scaled units for progress lines.
        redPaint = new Paint(menuDescriptionPaint);
        menuDescriptionPaint.setShader(skin.woodDarkPaint.getShader());

        redPaint.setTextSize(12*skin.baseScale);
        redPaint.setColor(0xFFFF3D00);

        smallLabelPaint = BitmapTools.createScaledPaint(14, skin.baseScale, Align.CENTER, 0xFF795548, skin.scriptFont);
        smallLabelPaint.setShader(skin.woodDarkPaint.getShader());

		// The compass is placed with the ADS_NEVER_SHOWN screen type, unlike the other points,
		// which use toScreenPoint's default mapping.
		final float screenScale = ScreenTools.getScreenScale(ScreenType.ADS_NEVER_SHOWN);
        compassCenter = ScreenTools.toScreenPoint(394, 634, ScreenType.ADS_NEVER_SHOWN);
        // Hit radius 64 scaled units, squared for comparison against distanceSquared; with
        // screenScale 2 that is 128 px and 16384.
        compassRadiusSq = 64*screenScale * 64*screenScale;
        // Square 130 scaled units wide around the compass, one unit wider than the hit radius on
        // each side; partial redraws restore only this area from the background.
        compassRect = new Rect((int) (compassCenter.x-65*screenScale), (int) (compassCenter.y-65*screenScale), (int) (compassCenter.x+65*screenScale), (int) (65*screenScale+compassCenter.y));
        compassSensor = game.getCompassSensor();
        burstCenter = ScreenTools.toScreenPoint(new Vector2(395, 75));
        // Half-height squared, times 1.5. Integer halving applies first.
        burstRadiusSq = ((skin.newGameBadge.getHeight()/2 * (skin.newGameBadge.getHeight()/2)) * 1.5f);

        // Animations queued here are drawn into burstRect by draw(); onEnter empties the queue.
        burstQueue = new AnimationQueue();
        // Repaint area for the badge animations: 1.5 badge widths by 1.1 badge heights around
        // burstCenter.
        burstRect = new Rect((int) (burstCenter.x-skin.newGameBadge.getWidth()*0.75f),
                (int) (burstCenter.y-skin.newGameBadge.getHeight()*0.55f),
                (int) (burstCenter.x+skin.newGameBadge.getWidth()*0.75f),
                (int) (burstCenter.y+skin.newGameBadge.getHeight()*0.55f));

        ribbonWidth = skin.ribbonRemoveAds.getWidth();
	}
    /**
     * Counts solved levels in one set; an empty array gives 0. draw() compares the count with the
     * array length to show "- Completed -".
     */
    private int countCompleted(boolean isClassic) {
        Level[] levels = game.getGameState().getLevels(isClassic);
        int count = 0;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i].isSolved()) count++;
        }
        return count;
    }
	/**
	 * Events are copied and then cleared on the handler, so each touch is processed by only one
	 * update() call.
	 */
	@Override public void update(double deltaInSeconds) {
        t += deltaInSeconds;
        ArrayList<GRendererView.EventsHandler.TouchEvent> touch = game.getEventsHandler().getEvents();
		game.getEventsHandler().clearEvents();
        if (touch.size() > 0 ) { //touch event
            for (TouchEvent te : touch) {
                for (int i = 0; i < this.buttons.length; i++) {
                    // Index 4 is skipped here and in draw(), so it never reacts.
                    if (i == 4) continue;
                    // handleTouch returns true when a button's pressed state may have changed, and
                    // the whole menu is repainted to show it.
                    if (buttons[i].handleTouch(te)) {
                        fullRedraw = true;
                    }
                }
                // The seal is only drawn in master mode, so it is only hit-tested then; the notice
                // opens on release inside its radius.
                if (game.getGameState().isMasterMode() && te.type == TouchType.UP) {
                    if (Vector2.distanceSquared(te.getPosition(), masterIconPosition) < masterIconRadiusSq) {
                        showMasterModeNotice(game);
                    }
                }
                // Only the release is tested, so a finger pressed elsewhere and lifted on the
                // badge still opens the promo screen.
                if (te.type == TouchType.UP && Vector2.distanceSquared(te.getPosition(), burstCenter) < burstRadiusSq) {
                    game.switchScreen(ScreenName.PROMO);
                }
                if (AbGActivity.isNewUser && te.type == TouchType.DOWN) {
                    // tap inside the ribbon in the bottom-left corner
                    if (te.x + ScreenTools.screenHeight - te.y < ribbonWidth*1.2) {
                        AnalyticsTools.sendEvent("Opened Premium Tangram from v"+game.getVersionName());
                        RatingTools.openStorePage(game, game.getActivity().getString(R.string.adsFreeVersion), game.getActivity().getString(R.string.adsFreeMainMenuReferrer));
                    }
                }
                if (te.type == TouchType.DOWN) {
                    if (Vector2.distanceSquared(te.getPosition(), compassCenter) < compassRadiusSq) {
                        // Android animators may only run on Looper threads, so the spin is started
                        // on the UI thread rather than the render thread.
                        ScreenTools.runOnUiThread(new Task() {
                            public void run() {
                                float angleOffset = 0;
                                if (compassHandAnimator != null) {
                                    compassHandAnimator.cancel();
                                    // A spin still in progress is restarted from its current
                                    // visible angle: rotation 1.0 becomes 1.0 - 2π ≈ -5.28, the
                                    // same direction, and the hand turns on to 2π. A value within
                                    // 0.0001 of zero starts from 0.
                                    if (compassHandRotation < -0.0001 || compassHandRotation > 0.0001f) angleOffset = (float) (compassHandRotation - 2 * Math.PI);
                                }
                                // ObjectAnimator resolves the property name to
                                // setCompassHandRotationAnimOffset on this screen and calls it on
                                // each animation frame.
                                compassHandAnimator = ObjectAnimator.ofFloat(MainMenuScreen1.this, "compassHandRotationAnimOffset", angleOffset, 2* (float)Math.PI);
                                compassHandAnimator.setDuration(1000);
                                // The overshoot carries values past 2π before settling; the setter
                                // wraps those back below 2π.
                                compassHandAnimator.setInterpolator(new OvershootInterpolator());
                                compassHandAnimator.start();
                            }
                        });
                    }
                }
            }
        }
        if (compassSensor != null) {
            float newAngle = compassSensor.getAngle();
            // Flags a spin when, inside the first 4 seconds, accepted turns beyond two average
            // more than 0.75 turns per second; after 2 s with 22.6 rad (3.6 turns) this gives
            // (3.6-2)/2 = 0.8. Once true it stays true; onEnter resets t and angleCount but not
            // spinDone.
            if ((angleCount/6.28-2)/t > 0.75 && t < 4) {
                spinDone = true;
            }
            if (spinDone) newAngle = 0; //заглушка от бесконечного вращения
            // An inverted sensor reports the opposite sign, so the angle is negated to keep the
            // hand turning the same way on screen.
            if (compassSensor.isInverted()) {
                newAngle = -newAngle;
            }
            // Changes under 0.0175 rad, about one degree, are ignored, which avoids repainting the
            // compass for sensor jitter; each accepted jump adds its size to angleCount.
            if (angle > newAngle + 0.0175f || angle < newAngle - 0.0175f) {
                angleCount = angleCount + Math.abs(newAngle - angle);
                angle = newAngle;
                needsRedraw = true;
            }
        }
	}

    /**
     * Eases predictAngle toward `angle` with a weight of 0.7 minus the frame time: at 0.016 s,
     * with angle 1.0 and predictAngle 0.0, the result is 1.0 - 0.684*1.0 = 0.316. Frames of 0.7 s
     * or longer snap straight to `angle`. While the result is more than 0.0088 from `angle`, half
     * the update threshold, it requests another compass frame so the easing continues.
     */
    private float computeCompassAngle(double deltaInSeconds) {
        if (deltaInSeconds < 0.7) {
            double angleDiff = 0.7 - deltaInSeconds;
            double newAngle = angle - angleDiff*(angle-predictAngle);
            if (newAngle > angle + 0.0088 || newAngle < angle - 0.0088) needsRedraw = true;
            return (float) newAngle;
        } else {
            return angle;
        }
    }

    public void setCompassHandRotationAnimOffset(float rads) {
        // Values from 2π upward, reached during the overshoot, are shifted down by one turn; lower
        // values, including the negative start offset, pass through unchanged.
        compassHandRotation = (rads < 2 * Math.PI) ? rads : (float) (rads - 2 * Math.PI);
        needsRedraw = true;
    }

    /**
     * A set counts as started when its threshold level is solved (index 16 for classic, index 24
     * for Chinese); once one set counts, the other also counts if any of its levels 3 to 8 is
     * solved. The arrays must hold at least 17 and 25 levels. The flags decide which captions and
     * progress lines draw() shows.
     */
    public void refreshCompletion() {
        final Level[] classic = game.getGameState().getLevels(true);
        final Level[] chinese = game.getGameState().getLevels(false);
        classicCompleted = classic[16].isSolved();
        chineseCompleted = chinese[24].isSolved();
        if (classicCompleted && !chineseCompleted){
            chineseCompleted =  chinese[3].isSolved() || chinese[4].isSolved() || chinese[5].isSolved()
                    || chinese[6].isSolved() || chinese[7].isSolved() || chinese[8].isSolved();
        }
        if (chineseCompleted && !classicCompleted){
            classicCompleted =  classic[3].isSolved() || classic[4].isSolved() || classic[5].isSolved()
                    || classic[6].isSolved() || classic[7].isSolved() || classic[8].isSolved();
        }
        // Captions depend on the new flags, so the whole menu is repainted.
        fullRedraw = true;
    }

	/**
	 * Returns whether anything was painted this frame. A full redraw repaints everything and
	 * clears both flags, but the easing of the hand may request the next compass frame. Otherwise
	 * only the compass area and/or the burst area are repainted.
	 */
	@Override public boolean draw(double deltaInSeconds, Bitmap bitmap) {
		if (this.c == null) {
            c = new Canvas(bitmap);
        }
        boolean drew = false;
        if (fullRedraw) {
            // The full background is drawn first so every later layer covers the previous frame.
            DrawingTools.drawBitmapCentered(this.c, this.skin.mainMenuBackground,
                    ScreenTools.toScreenPoint(new Vector2(240, 360)));
            if (AbGActivity.isNewUser) {
                this.c.drawBitmap(this.skin.ribbonRemoveAdsOld,
                        0, ScreenTools.screenHeight - this.skin.ribbonRemoveAds.getHeight(), null);
            }
            DrawingTools.drawBitmapCentered(this.c, this.skin.newGameBadge, burstCenter);
            // Read once so the seal and the toggle caption agree within this frame.
            boolean master = game.getGameState().isMasterMode();
            if (master) {
                DrawingTools.drawBitmapCentered(this.c, this.skin.masterSealRotated, masterIconPosition);
            }
            for (int i = 0; i < this.buttons.length; i++) {
                if (i == 4) continue;
                this.buttons[i].draw(this.c);
            }

            // Icons are drawn after the buttons so they sit on top of the button fills.
            DrawingTools.drawBitmapCentered(this.c, this.skin.euroIcon, leftIconPosition);
            DrawingTools.drawBitmapCentered(this.c, this.skin.chinaIcon, middleIconPosition);
            DrawingTools.drawBitmapCentered(this.c, this.skin.artIcons[randomArtIndex], rightIconPosition);

            // Line step for captions under the buttons: the ascent magnitude plus 2 scaled units
            // of leading.
            int fH = (int) (-menuDescriptionPaint.ascent() + 2 * skin.baseScale);
            this.c.drawText("- Tangram Zen -", titlePosition.x, titlePosition.y, this.titlePaint);

            if (bigScreen) {
                int sM = (int) (7 * skin.baseScale);
                int gap = (int) (5 * skin.baseScale);

                String[] labels = {"Hard", "Hard", "Normal "};
                // Difficulty words sit inside the button's lower edge: with centre y 620, height
                // 180, sM 14 and difficultyFontHeight 30 the baseline is 620 + 90 - 14 - 15 = 681.
                this.c.drawText(labels[0],
                        this.buttons[0].center.x,
                        this.buttons[0].center.y + this.buttons[0].height/2 - sM - difficultyFontHeight/2,
                        difficultyPaint);
                this.c.drawText(labels[1],
                        this.buttons[1].center.x,
                        this.buttons[1].center.y + this.buttons[1].height/2 - sM - difficultyFontHeight/2,
                        difficultyPaint);
                this.c.drawText(labels[2],
                        this.buttons[2].center.x,
                        this.buttons[2].center.y + this.buttons[2].height/2 - sM - difficultyFontHeight/2,
                        difficultyPaint);

                // Once either set counts as started, the two game columns show their set name on
                // the first line and, for each started set, a progress line below it; otherwise
                // both show "Classic" above the set name.
                if (classicCompleted || chineseCompleted) {
                    this.c.drawText("European",
                            this.buttons[0].center.x,
                            this.buttons[0].center.y + this.buttons[0].height / 2 + gap + fH,
                            this.menuDescriptionPaint);
                    this.c.drawText("Chinese",
                            this.buttons[1].center.x,
                            this.buttons[1].center.y + this.buttons[1].height / 2 + gap + fH,
                            this.menuDescriptionPaint);
                    if (classicCompleted) {
                        int done = countCompleted(true);
                        String progress = "( " + done + " / "
                                + game.getGameState().getLevels(true).length + " )";
                        // The full count shows "- Completed -"; anything less shows the count, for
                        // example "( 12 / 40 )".
                        String label = done == game.getGameState().getLevels(true).length ? "- Completed -" : progress;
                        this.c.drawText(label,
                                this.buttons[0].center.x,
                                this.buttons[0].center.y + this.buttons[0].height / 2 + gap + fH*2,
                                this.redPaint);
                    }

                    if (chineseCompleted) {
                        int done = countCompleted(false);
                        String progress = "( " + done + " / "
                                + game.getGameState().getLevels(false).length + " )";
                        String label = done == game.getGameState().getLevels(false).length ? "- Completed -" : progress;
                        this.c.drawText(label,
                                this.buttons[1].center.x,
                                this.buttons[1].center.y + this.buttons[1].height/2 + gap + fH*2,
                                this.redPaint);
                    }

                } else {
                    this.c.drawText("Classic",
                            this.buttons[0].center.x,
                            this.buttons[0].center.y + this.buttons[0].height / 2 + gap + fH,
                            this.menuDescriptionPaint);
                    this.c.drawText("European",
                            this.buttons[0].center.x,
                            this.buttons[0].center.y + this.buttons[0].height / 2 + gap + fH * 2,
                            this.menuDescriptionPaint);
                    this.c.drawText("Classic",
                            this.buttons[1].center.x,
                            this.buttons[1].center.y + this.buttons[1].height/2 + gap + fH,
                            this.menuDescriptionPaint);
                    this.c.drawText("Chinese",
                            this.buttons[1].center.x,
                            this.buttons[1].center.y + this.buttons[1].height/2 + gap + fH*2,
                            this.menuDescriptionPaint);
                }

                // The art column's two caption lines are the same in both cases.
                this.c.drawText("Tangram",
                        this.buttons[2].center.x,
                        this.buttons[2].center.y + this.buttons[2].height/2 + gap + fH,
                        this.menuDescriptionPaint);
                this.c.drawText("Art",
                        this.buttons[2].center.x,
                        this.buttons[2].center.y + this.buttons[2].height / 2 + gap + fH * 2,
                        menuDescriptionPaint);
            } else {
                int gap = (int) (12 * skin.baseScale);
                int sM = (int) (5 * skin.baseScale);
                int fL = (int) (-smallLabelPaint.ascent() + 2 * skin.baseScale);

                this.c.drawText("Classic",
                        this.buttons[0].center.x,
                        this.buttons[0].center.y + this.buttons[0].height/2 - gap - fL,
                        this.smallLabelPaint);
                this.c.drawText("European",
                        this.buttons[0].center.x,
                        this.buttons[0].center.y + this.buttons[0].height / 2 - gap,
                        this.smallLabelPaint);

                this.c.drawText("Classic",
                        this.buttons[1].center.x,
                        this.buttons[1].center.y + this.buttons[1].height/2 - gap - fL,
                        this.smallLabelPaint);
                this.c.drawText("Chinese",
                        this.buttons[1].center.x,
                        this.buttons[1].center.y + this.buttons[1].height / 2 - gap,
                        this.smallLabelPaint);

                this.c.drawText("Tangram",
                        this.buttons[2].center.x,
                        this.buttons[2].center.y + this.buttons[2].height/2 - gap - fH,
                        this.menuDescriptionPaint);
                this.c.drawText("Art",
                        this.buttons[2].center.x,
                        this.buttons[2].center.y + this.buttons[2].height / 2 - gap,
                        this.menuDescriptionPaint);

                if (classicCompleted) {
                    int done = countCompleted(true);
                    String progress = "( " + done + " / "
                            + game.getGameState().getLevels(true).length + " )";
                    String label = done == game.getGameState().getLevels(true).length ? "- Completed -" : progress;
                    this.c.drawText(label,
                            this.buttons[0].center.x,
                            this.buttons[0].center.y + this.buttons[0].height/2 + sM + fH,
                            this.redPaint);
                }

                if (chineseCompleted) {
                    int done = countCompleted(false);
                    String progress = "( " + done + " / "
                            + game.getGameState().getLevels(false).length + " )";
                    String label = done == game.getGameState().getLevels(false).length ? "- Completed -" : progress;
                    this.c.drawText(label,
                            this.buttons[1].center.x,
                            this.buttons[1].center.y + this.buttons[1].height/2 + sM + fH,
                            this.redPaint);
                }
            }

            // The caption names the mode the button switches to, not the current one; adding half
            // of menuFontHeight to the centre puts the text at the button's vertical middle.
            this.c.drawText(master
                            ? "Regular mode" : "Master mode",
                    this.buttons[3].center.x,
                    this.buttons[3].center.y + this.menuFontHeight/2,
                    this.menuScriptPaint);

            this.c.drawText("Settings",
                    this.buttons[5].center.x,
                    this.buttons[5].center.y + this.menuFontHeight/2,
                    this.menuScriptPaint);

            // The flag is cleared before easing, because computeCompassAngle may set it again to
            // ask for the next compass frame.
            needsRedraw = false;
            predictAngle = computeCompassAngle(deltaInSeconds);
            // The hand is drawn last so it sits above the background.
            DrawingTools.drawBitmapRotatedAt(c, this.skin.compassHandIcon, Math.round(compassCenter.x),
                    Math.round(compassCenter.y),
                    -predictAngle-this.restAngle+compassHandRotation, null);

            fullRedraw = false;
            drew = true;
        } else if (needsRedraw) {
            // Copying the same rectangle from the background erases the previous hand before the
            // new one is drawn.
            this.c.drawBitmap(this.skin.mainMenuBackground, compassRect, compassRect, null);
            needsRedraw = false;
            predictAngle = computeCompassAngle(deltaInSeconds);
            DrawingTools.drawBitmapRotatedAt(c, this.skin.compassHandIcon, Math.round(compassCenter.x),
                    Math.round(compassCenter.y),
                    -predictAngle-this.restAngle+compassHandRotation, null);

            drew = true;
        }
        // Badge animations are drawn whenever the queue holds entries, independent of both redraw
        // flags; the area is restored from the background first so frames don't smear.
        if (burstQueue.size() > 0){
            this.c.drawBitmap(this.skin.mainMenuBackground,
                    burstRect, burstRect, null);
            burstQueue.update((float) deltaInSeconds, this.c);
            drew = true;
        }

        // True when anything was painted by this call.
        return drew;

	}

    /**
     * Runs on each visit: resets the spin counters, sends one-time device analytics, counts
     * visits, shows the overlay layout and attaches fresh button callbacks.
     */
    @Override public void onEnter() {
        openedAtMillis = System.currentTimeMillis();
        t = 0;
        angleCount = 0;
        burstQueue.clear();
        // The preference flag makes the processor report go out once per install; any exception
        // while building it sends the error event instead, and the flag is still set.
        if (!game.getGameState().getPrefs().getBoolean("prefHasSentProcAnalytics", false)) {
            try {
                if (Build.VERSION.SDK_INT >= 17) {
                    AnalyticsTools.sendEvent("PROC_NUM_" + Runtime.getRuntime().availableProcessors());
                    AnalyticsTools.sendEvent("PROC_ARCH_" + System.getProperty("os.arch"));
                } else {
                    AnalyticsTools.sendEvent("PROC_ARCH_SDK_16-");
                }
            } catch (Exception ex) {
                AnalyticsTools.sendEvent("PROC_ARCH_ERR");
            }
            game.getGameState().getPrefs().put("prefHasSentProcAnalytics", true);
        }
        // Visit counter kept in preferences, read, incremented and written back.
        int opened = game.getGameState().getPrefs().getInt("prefNumTimesMainMenuOpened", 0);
        opened++;
        game.getGameState().getPrefs().put("prefNumTimesMainMenuOpened", opened);
        // Snapshot compared in canLeave to detect the setting being turned off during this visit.
        notificationsDisabled = game.getGameState().getPrefs().isNewLevelNotificationsDisabled();
        ScreenTools.showOverlay(game.getActivity(), R.layout.main_menu);
        fullRedraw = true;
		randomArtIndex = (int) (skin.artIcons.length * Math.random());
        // Clears any press left from the previous visit and gives each outline a new jitter.
        for (MenuButton mb : this.buttons) {
            mb.setPressed(false);
            mb.randomizePhase();
        }
        if (this.buttons.length != 6) throw new IllegalStateException("Make sure there is correct number of menu buttons");
        // Callbacks are attached here rather than in the constructor; each visit replaces the
        // previous ones.
        this.buttons[0].setAction(new Callback() {
            public void run() {
                skin.soundBup5.play(game.getGameState().getPrefs().isSoundEnabled());
                // The map screen reads this selection to decide which level set to show; button 1
                // sets it to false.
                game.getGameState().setEuroSelected(true);
                game.switchScreen(ScreenFactory.ScreenName.MAP);
            }
        });
        this.buttons[1].setAction(new Callback() {
            public void run() {
                skin.soundBup5.play(game.getGameState().getPrefs().isSoundEnabled());
                game.getGameState().setEuroSelected(false);
                game.switchScreen(ScreenFactory.ScreenName.MAP);
            }
        });
		this.buttons[2].setAction(new Callback() {
			public void run() {
                skin.soundBup5.play(game.getGameState().getPrefs().isSoundEnabled());
                game.switchScreen(ScreenFactory.ScreenName.ART_GROUPS);
			}
		});
		this.buttons[3].setAction(new Callback() {
			public void run() {
                skin.soundBup5.play(game.getGameState().getPrefs().isSoundEnabled());
				// Toggling changes the seal, the toggle caption and the completion flags, and
				// refreshCompletion also requests the full redraw.
				game.getGameState().toggleMasterMode();
				randomArtIndex = (int) (skin.artIcons.length * Math.random());
                refreshCompletion();
			}
		});
        // The settings fragment is shown from the UI thread, along with the click sound.
        this.buttons[5].setAction(new Callback() {
            public void run() {
                ScreenTools.runOnUiThread(new Runnable() {
                    public void run() {
                        skin.soundBup5.play(game.getGameState().getPrefs().isSoundEnabled());
                        SettingsFragment.showSettings(game);
                    }
                });
            }
        });
        // Computes the flags and sets fullRedraw, so the first draw after entering paints the
        // whole menu.
        refreshCompletion();
	}

    /**
     * Removes the settings fragment and the overlay view added in onEnter.
     */
    @Override public void onExit(boolean closing) {
        SettingsFragment.hideSettings(game);
        ScreenTools.removeViewById(game.getActivity(), R.id.main_menu_root);
	}

    /**
     * When the base class allows leaving, logs an event if notifications were turned off since
     * entry, then allows it. When the base class refuses, leaving is still allowed within 500 ms
     * of entering: opened at 1000 ms and asked at 1300 ms gives 300 < 500, so true.
     */
    @Override public boolean canLeave(GameContext game) {
        if (super.canLeave(game)) {
            if (!notificationsDisabled && game.getGameState().getPrefs().isNewLevelNotificationsDisabled()) {
                AnalyticsTools.sendEvent("Notification: DISABLED in prefs.");
            }
            return true;
        } else {
            if (System.currentTimeMillis() - openedAtMillis >= 500) {
                return false;
            } else {
                return true;
            }
        }
	}

    @Override public ScreenName getScreenName() {
        return ScreenName.MAIN_MENU;
    }
    /**
     * Assigned in the constructor from the compass screen scale.
     */
    private final float compassRadiusSq;
    /**
     * Set by the spin check in update(); while true the compass angle is held at 0.
     */
    private boolean spinDone = false;


    /**
     * Static so other screens can show the same notice; the sentence about switching back is added
     * only when the current screen is not the main menu.
     */
    public static void showMasterModeNotice(GameContext game) {
        ScreenTools.showDialog(game, "You're in Master mode",
                game.getCurrentScreen().getScreenName() != ScreenName.MAIN_MENU
                        ? "In Master mode full size shape isn't visible. You can only see small image of shape you're creating.\nYou can switch back to Regular mode in Main Menu." : "In Master mode full size shape isn't visible. You can only see small image of shape you're creating.", false, null);
    }

    /**
     * Inner class, so it draws with the enclosing screen's paints and skin.
     */
    public class MenuButton {

        public final Vector2 center;
        public final int radius;
        public final int width;
        public final int height;
        private boolean pressed;
        /**
         * -1 means no finger holds the button; otherwise the pointer that pressed it.
         */
        private int pointerId;
        /**
         * Value in [0, 1) that sets the outline's segment length between 5 and 7 scaled units, so
         * buttons are jagged differently.
         */
        private double phase;
        private Callback action;
        /**
         * The half sizes use integer division, so a 77 px wide button gets bounds 76 px wide.
         */
        public final Rectangle bounds;

        public MenuButton(Vector2 screenCoord, int width, int height, int r, Callback onClick) {
            // A smaller size would make the corner arcs overlap.
            if (width < 2*r || height < 2*r) {
                throw new IllegalArgumentException("Width and height have to be at least twice the size of radius!");
            }
            this.center = screenCoord;
            this.radius = r;
            this.width = width;
            this.height = height;
            this.pressed = false;
            this.pointerId = -1;
            this.action = onClick;
            randomizePhase();

            bounds = Rectangle.create(
                    center.x - width/2,
                    center.y - height/2,
                    center.x + width/2,
                    center.y + height/2
                    );
        }

        public void setAction(Callback action) {
            this.action = action;
        }

        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }

        public void randomizePhase() {
            phase = Math.random();
        }

        /**
         * Builds the rounded rectangle path anew on each call, starting just right of the
         * bottom-left corner and going through the four corner arcs; arcTo joins each arc to the
         * previous point with a straight edge. Angles follow Android's convention, with 0 at the
         * right and positive sweeps clockwise on screen.
         */
        public void draw(Canvas c) {
            Path path = new Path();

            path.moveTo(center.x - width/2 + radius, center.y + height/2);
            path.arcTo(new RectF(center.x - width/2, center.y + height/2 - 2*radius,
                            center.x - width/2 + 2*radius, center.y + height/2),
                    90, 90);
            path.arcTo(new RectF(center.x - width/2, center.y - height/2,
                            center.x - width/2 + 2*radius, center.y - height/2 + 2*radius),
                    180, 90);
            path.arcTo(new RectF(center.x + width/2 - 2*radius, center.y - height/2,
                            center.x + width/2, center.y - height/2 + 2*radius),
                    270, 90);
            path.arcTo(new RectF(center.x + width/2 - 2*radius, center.y + height/2 - 2*radius,
                            center.x + width/2, center.y + height/2),
                    0, 90);
            path.close();

                    // A pressed button gets the larger elevation shadow.
                    if (pressed) {
                        // coming down
                        DrawingTools.drawShadow(c, path, DrawingTools.Elevation.EVEL6dp, true);
                    } else {
                        // exposed
                        DrawingTools.drawShadow(c, path, DrawingTools.Elevation.EVEL4dp, true);
                    }

            // The opaque base goes down first so the partly transparent fill above it shades
            // evenly.
            c.drawPath(path, black);
            if (pressed) {
                c.drawPath(path, pressedFill);
            } else  {
                c.drawPath(path, semiTransparent);
            }

            // A new paint is made per draw so the phase of this button sets the jagged wood
            // outline.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setStyle(Style.STROKE);
            p.setPathEffect(new DiscretePathEffect(
                    (float) ((5+phase*2)*skin.baseScale),
                    0.7f*skin.baseScale
                    ));
            p.setStrokeWidth(1.5f*skin.baseScale);
            p.setStrokeCap(Cap.ROUND);
            p.setStrokeJoin(Join.ROUND);
            p.setShader(skin.woodDarkPaint.getShader());
            c.drawPath(path, p);

        }

        /**
         * A release from the pointer that pressed the button fires the action only if it is still
         * inside the bounds, and always clears the press. A press inside the bounds captures that
         * pointer. Other events, and releases from other pointers, change nothing and return
         * false.
         */
        public boolean handleTouch(TouchEvent event) {
            if (event.type == TouchType.UP && event.pointerId == pointerId) {
                if (pressed && action != null && bounds != null) {
                    if (bounds.containsEvent(event)) action.run();
                }
                pressed = false;
                pointerId = -1;
                return true;
            } else if (event.type == TouchType.DOWN && bounds != null && bounds.containsEvent(event)) {
                pressed = true;
                pointerId = event.pointerId;
                return true;
            } else {
                return false;
            }
        }
    }
}
