package com.torderen;

import android.graphics.Bitmap;

import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.settings.SettingsFragment;

/**
 * One screen of the game. The frame loop calls update and then draw; AbGActivity calls resume
 * when the screen is shown and pause when it is left or the activity pauses.
 */
public abstract class BaseScreen {

  /** Advances the screen by the time since the last frame and handles this frame's touches. */
  public abstract void update(double deltaInSeconds);

  /** Paints the frame into the screen bitmap; returns whether anything was painted. */
  public abstract boolean draw(double deltaInSeconds, Bitmap screenBitmap);

  /**
   * The name ScreenFactory creates this screen under; LoadingScreen gives LOADING.
   */
  public abstract ScreenFactory.ScreenName getScreenName();

  /** Called each time the screen is shown. */
  public void onEnter() { }

  /** Called each time the screen is left; closing is true when it will not come back from the stack. */
  public void onExit(boolean closing) { }

  /** Whether a back press may leave the screen; the settings shown over it are closed first. */
  public boolean canLeave(GameContext game) {
    // Leaving is refused whenever hideSettings returns true, so that back press goes no further.
    return !SettingsFragment.hideSettings(game);
  }

  /**
   * Final so that every show goes through onEnter; screens change onEnter and onExit instead.
   */
  public final void resume() { onEnter(); }

  public final void pause(boolean closing) { onExit(closing); }

  /** Returns true when the back press was used up by the screen. */
  public boolean handleBackPressed(GameContext game) { return !canLeave(game); }

  /** Screens that return true are not put on the back stack when left. */
  public boolean excludeFromHistory() { return false; }
}
