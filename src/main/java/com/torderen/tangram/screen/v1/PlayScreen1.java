package com.torderen.tangram.screen.v1;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;

import com.torderen.AbGActivity;
import com.torderen.BaseScreen;
import com.torderen.GameContext;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Achievement2;
import com.torderen.tangram.state.AppState;
import com.torderen.tangram.state.GameMechanics;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram2.R;
import com.torderen.tool.ScreenTools;

import java.util.Map;

/**
 * Screen where the level that GameState's GameMechanics started is played: the frame's touches and
 * time go to the mechanics, which draw the board; the overlay holds the controls. Once the shape is
 * covered, the level is recorded as solved, the win sequence plays, and the screen goes back to the
 * map or board it came from.
 */
public class PlayScreen1 extends BaseScreen {
    /** How long the win sequence plays before the screen goes back. */
    private static final double WIN_SECONDS = 6;

    private final GameContext game;
    private GameMechanics mechanics;
    private Level level;
    private boolean masterMode;
    private boolean solveRecorded;
    private int earnedStars;
    private double winTime;
    private boolean leaving;

    public PlayScreen1(GameContext game) {
        this.game = game;
    }

    /**
     * mechanics is set in onEnter, so update and draw need onEnter to have run first.
     */
    @Override
    public void update(double delta) {
        // Touches and time reach the mechanics only while the shape is not covered.
        if (!mechanics.isSolved()) {
            mechanics.handleTouches(delta, game.getEventsHandler().getEvents());
            mechanics.update(delta);
            String toast = mechanics.consumeToast();
            if (toast != null) {
                ScreenTools.showToast(game.getActivity(), toast, true);
            }
            if (mechanics.consumeViewDirty()) {
                refreshControls();
            }
        }
        // Checked again after the update, so a solve made in this frame is recorded in the same
        // frame.
        if (mechanics.isSolved()) {
            if (!solveRecorded) {
                // Set before recordSolve, so the solve is recorded once however many frames
                // follow.
                solveRecorded = true;
                recordSolve();
                refreshControls();
            }
            winTime += delta;
            // leaving keeps goBack to one call while frames still reach this screen.
            if (winTime > WIN_SECONDS && !leaving) {
                leaving = true;
                game.goBack();
            }
        }
    }

    @Override
    public boolean draw(double delta, Bitmap bitmap) {
        if (mechanics.isSolved()) {
            // earnedStars is 0 when the level had been solved before.
            mechanics.drawWinSequence(delta, bitmap, earnedStars);
        } else {
            mechanics.drawFrame(delta, bitmap);
        }
        return true;
    }

    /**
     * A first solve counts: the level is saved as SOLVED, the solved-level count grows, the
     * level's goal count is added to the star total and to its set's balance, and the
     * achievements are checked again.
     */
    private void recordSolve() {
        // Read before setState, which would make every solve look like a repeat.
        boolean first = level.getState() != LevelState.SOLVED;
        level.setState(LevelState.SOLVED, true);
        // A repeat solve earns no stars and changes no count.
        earnedStars = 0;
        if (!first) {
            return;
        }
        AppState prefs = game.getGameState().getPrefs();
        prefs.put("prefTotalNumSolvedLevels", prefs.getInt("prefTotalNumSolvedLevels", 0) + 1);
        earnedStars = level.getGoalCount();
        prefs.put("prefTotalStars", prefs.getInt("prefTotalStars", 0) + earnedStars);
        String key = level.group.getTotalStarsKey(masterMode);
        // A set's balance starts at its level count: with 10 levels and a goal count of 3, the
        // first solve leaves 13.
        prefs.put(key, prefs.getInt(key, level.group.getLevelCount()) + earnedStars);
        // Every unlocked achievement is sent to unlockAchievement, including ones unlocked before.
        for (Map.Entry<String, Achievement2> achievement : Achievement2.byId.entrySet()) {
            achievement.getValue().checkProgress();
            if (achievement.getValue().isUnlocked()) {
                ((AbGActivity) game.getActivity()).unlockAchievement(achievement.getKey());
            }
        }
    }

    /**
     * Restarts the level with its hint piece in place, for the level's hint cost in stars of its
     * set's balance; once the level's hint is used, again at no cost.
     */
    private void useHint() {
        AppState prefs = game.getGameState().getPrefs();
        String key = level.group.getTotalStarsKey(masterMode);
        // Same starting balance as in recordSolve.
        int balance = prefs.getInt(key, level.group.getLevelCount());
        // Once the hint is used on this level, it costs nothing again.
        int cost = level.isHintUsed() ? 0 : level.getProgress();
        // A balance equal to the cost is enough, and leaves 0.
        if (balance < cost) {
            ScreenTools.showToast(game.getActivity(), "A hint costs " + cost + " stars; you have " + balance + ".");
            return;
        }
        // The stars are taken before the level is restarted with the hint.
        prefs.put(key, balance - cost);
        level = game.getGameState().resolveLevel(level);
        level.setHintUsed(true);
        level.save();
        mechanics.startLevel(level, true, masterMode);
        refreshControls();
    }

    /** Shows the controls that apply now; the flip button while a piece is selected, or always as set. */
    private void refreshControls() {
        View root = game.getActivity().findViewById(R.id.play_root);
        // Without the overlay there are no controls to change, and the finds below would return
        // null.
        if (root == null) {
            return;
        }
        boolean playing = !mechanics.isSolved();
        AppState prefs = game.getGameState().getPrefs();
        setShown(R.id.play_button_flip, playing && (prefs.isAlwaysShowFlipButton() || mechanics.hasSelection()));
        // Never shown in master mode.
        setShown(R.id.play_button_hint, playing && !masterMode && !prefs.isHintButtonHidden());
        setShown(R.id.play_button_skin, playing);
        setShown(R.id.play_button_rotation, playing);
        ((Button) game.getActivity().findViewById(R.id.play_button_rotation)).setText(
                mechanics.getAutorotationState() == GameMechanics.AutorotationState.DISABLED ? "Auto: off" : "Auto: on");
    }

    private void setShown(int id, boolean shown) {
        // INVISIBLE keeps the button's space, so the other controls do not move.
        game.getActivity().findViewById(id).setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    private void setClickAction(int id, final Runnable action) {
        game.getActivity().findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
                // Every click is followed by a refresh, since each action may change which
                // controls apply.
                refreshControls();
            }
        });
    }

    @Override
    public void onEnter() {
        mechanics = game.getGameState().getMechanics();
        level = mechanics.getLevel();
        masterMode = game.getGameState().isMasterMode();
        // A level solved before the screen was paused keeps its recorded solve.
        solveRecorded = mechanics.isSolved();
        // A level already solved keeps its win time, so the win sequence does not start over.
        if (!solveRecorded) {
            winTime = 0;
            leaving = false;
        }
        mechanics.setPaused(false);
        // The overlay comes first; the click actions below find their buttons in it.
        ScreenTools.showOverlay(game.getActivity(), R.layout.play);
        setClickAction(R.id.play_button_back, new Runnable() {
            public void run() {
                game.goBack();
            }
        });
        setClickAction(R.id.play_button_hint, new Runnable() {
            public void run() {
                useHint();
            }
        });
        setClickAction(R.id.play_button_flip, new Runnable() {
            public void run() {
                mechanics.flipSelectedPiece();
            }
        });
        setClickAction(R.id.play_button_skin, new Runnable() {
            public void run() {
                mechanics.nextSkin();
            }
        });
        setClickAction(R.id.play_button_rotation, new Runnable() {
            public void run() {
                mechanics.toggleAutoRotation();
            }
        });
        refreshControls();
    }

    /** The pieces' places are saved; the bitmaps are freed when the game closes. */
    @Override
    public void onExit(boolean closing) {
        // Saved on every exit, so the pieces' places survive leaving for the map.
        mechanics.save();
        ScreenTools.removeViewById(game.getActivity(), R.id.play_root);
        // Released only when the activity finishes; otherwise ScreenFactory keeps this screen and
        // its mechanics for the next entry.
        if (game.getActivity().isFinishing()) {
            mechanics.release();
        }
    }

    @Override
    public ScreenName getScreenName() {
        return ScreenName.PLAY;
    }
}
