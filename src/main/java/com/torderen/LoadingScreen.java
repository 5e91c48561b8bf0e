package com.torderen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.torderen.tangram.ScreenFactory;

/**
 * The first screen: a plain "Loading..." frame while the game resources are set up, then the main
 * menu.
 */
public class LoadingScreen extends BaseScreen {
  private final GameContext game;

  public LoadingScreen(GameContext game) {
    this.game = game;
  }

  /** Draws the loading frame; it needs nothing of the game resources. */
  public static void draw(GameContext game, float scale, Bitmap bitmap) {
    Canvas canvas = new Canvas(bitmap);
    // Only plain drawing calls, so this works before initializeGameResources.
    canvas.drawColor(Color.rgb(62, 39, 35));
    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    text.setColor(Color.WHITE);
    text.setTextAlign(Paint.Align.CENTER);
    text.setTextSize(24 * scale);
    // The text baseline sits at the vertical middle, so the text is drawn just above the centre.
    canvas.drawText("Loading...", bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, text);
  }

  @Override
  public void update(double deltaInSeconds) {
    // Both steps run in the first update; the resources are set up before the switch, so the menu
    // finds them ready.
    game.initializeGameResources();
    game.switchScreen(ScreenFactory.ScreenName.MAIN_MENU);
  }

  @Override
  public boolean draw(double deltaInSeconds, Bitmap screenBitmap) {
    // Always the landscape scale, whatever the orientation.
    draw(game, game.getScale(true), screenBitmap);
    return true;
  }

  @Override
  public ScreenFactory.ScreenName getScreenName() { return ScreenFactory.ScreenName.LOADING; }

  /** Back from the main menu ends the game rather than coming back here. */
  @Override
  public boolean excludeFromHistory() { return true; }
}
