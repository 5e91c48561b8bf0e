/*
 * Starts the game once and checks that loading ends on MainMenuScreen1 and that both level arrays
 * from GameState, for true and for false, hold 42 levels each.
 */
package com.torderen.tangram;

import com.torderen.tangram.screen.v1.MainMenuScreen1;
import com.torderen.tangram.state.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  @Test
  public void gameStartsThroughLoadingToMainMenuWithRealLevelCounts() {
    GameDriver game = new GameDriver();
    assertTrue(game.activity.getCurrentScreen() instanceof MainMenuScreen1);
    Level[] euro = game.activity.getGameState().getLevels(true);
    Level[] china = game.activity.getGameState().getLevels(false);
    assertEquals(42, euro.length);
    assertEquals(42, china.length);
  }
}
