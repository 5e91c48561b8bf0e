/*
 * Robolectric tests of the main menu at 480x720 with native graphics. Each test builds a fresh
 * GameDriver, taps fixed screen points and waits for a named screen. It then checks game state,
 * started intents, dialogs or pixels of rendered frames. Pixel checks use differing, which counts
 * unequal pixels in a half-open rectangle, and redPixels, which counts strongly red pixels under a
 * mode button; same is differing returning zero. A second driver created within the same test sees
 * the master mode set by the first.
 */
package com.torderen.tangram;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.AppState;
import com.torderen.tangram.state.Level;
import com.torderen.tangram2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

  @Test
  public void classicButtonsOpenTheMapOfTheirSet() {
    GameDriver game = new GameDriver();
    game.tap(110, 310);
    game.waitFor(ScreenName.MAP);
    // The left button at x 110 selects the European set, and the one at x 242 clears that flag.
    // The two maps must render differently.
    assertTrue(game.activity.getGameState().isEuroSelected());
    Bitmap euro = game.frame();
    game.back();
    game.waitFor(ScreenName.MAIN_MENU);
    game.tap(242, 310);
    game.waitFor(ScreenName.MAP);
    assertFalse(game.activity.getGameState().isEuroSelected());
    assertFalse(euro.sameAs(game.frame()));
  }

  @Test
  public void artButtonOpensTheArtGroups() {
    GameDriver game = new GameDriver();
    game.tap(374, 310);
    game.waitFor(ScreenName.ART_GROUPS);
  }

  @Test
  public void masterModeTogglesLabelAndSealIsKeptAcrossRestartsAndTheSealShowsTheNotice() {
    GameDriver game = new GameDriver();
    Bitmap regular = game.frame();
    // (175, 525) is the master-mode toggle, and 100 ms of idling lets the redraw happen before the
    // frame is read.
    game.tap(175, 525);
    game.idle(100);
    assertTrue(game.activity.getGameState().isMasterMode());
    Bitmap master = game.frame();
    // The pixel at (330, 505) lies on the seal, and the rectangle 121..229 x 516..533 holds the
    // toggle's label. Both must change when the mode turns on.
    assertNotEquals(regular.getPixel(330, 505), master.getPixel(330, 505));
    assertFalse(same(regular, master, 121, 516, 230, 534));

    // A second driver created in the same test must start in master mode and draw the same label.
    GameDriver restarted = new GameDriver();
    assertTrue(restarted.activity.getGameState().isMasterMode());
    assertTrue(same(master, restarted.frame(), 121, 516, 230, 534));
    // Tapping the seal shows the notice dialog, which is read back through the latest AlertDialog
    // shadow.
    restarted.tap(330, 505);
    AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("You're in Master mode", shadowOf(notice).getTitle().toString());

    // Toggling again restores the regular label and seal pixel, so both match the very first
    // frame.
    restarted.tap(175, 525);
    restarted.idle(100);
    assertFalse(restarted.activity.getGameState().isMasterMode());
    assertTrue(same(regular, restarted.frame(), 121, 516, 230, 534));
    assertEquals(regular.getPixel(330, 505), restarted.frame().getPixel(330, 505));
  }

  @Test
  public void completionLabelsCountTheSolvedLevels() {
    GameDriver game = new GameDriver();
    // With nothing solved, no red label shows under the European button at x 110.
    assertEquals(0, redPixels(game.frame(), 110));
    Level[] euro = game.activity.getGameState().getLevels(true);
    // Indexes 0 to 16 inclusive are 17 solved levels, not the whole set, so the label shows a
    // partial count. The Chinese button at 242 stays without red.
    for(int i = 0; i <= 16; i++)
      euro[i].setState(Level.LevelState.SOLVED);
    reenterMenu(game);
    int partly = redPixels(game.frame(), 110);
    assertTrue(partly > 0);
    assertEquals(0, redPixels(game.frame(), 242));
    for(Level level : euro)
      level.setState(Level.LevelState.SOLVED);
    // Solving every European level changes the red label's pixel count, which tells the completed
    // label apart from the partial one.
    reenterMenu(game);
    int completed = redPixels(game.frame(), 110);
    assertTrue(completed > 0);
    assertNotEquals(partly, completed);
  }

  @Test
  public void settingsOpenOverTheMenuChangeWhatAppStateReadsAndCloseOnBack() throws InterruptedException {
    GameDriver game = new GameDriver();
    View settings = game.find(R.id.layouForSettingsFragment);
    // (175, 600) opens the settings fragment over the menu. (240, 33) then flips sound from its
    // default off to on, and 300 ms of idling lets the change land.
    game.tap(175, 600);
    assertEquals(View.VISIBLE, settings.getVisibility());
    assertFalse(AppState.requireInstance().isSoundEnabled());
    game.tap(240, 33);
    game.idle(300);
    assertTrue(AppState.requireInstance().isSoundEnabled());
    // The menu lets back leave in its first 500 ms (wall-clock time); a player takes longer.
    Thread.sleep(500);
    // Back closes the settings and removes its fragment, and the game stays on the menu instead of
    // finishing the activity.
    game.back();
    assertEquals(View.GONE, settings.getVisibility());
    assertNull(game.activity.getFragmentManager().findFragmentByTag("settingsFragmentTag"));
    assertEquals(ScreenName.MAIN_MENU, game.activity.getCurrentScreen().getScreenName());
    assertFalse(game.activity.isFinishing());
  }

  @Test
  public void compassHandTurnsWithTheSensorAndSpinsOnATap() {
    // Both sensors are added to the shadow SensorManager before the driver starts, so they exist
    // when the menu comes up.
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sensors).addSensor(accelerometer);
    shadowOf(sensors).addSensor(magnetometer);
    GameDriver game = new GameDriver();
    Bitmap north = game.frame();
    // Flat on the table, the magnetic field along the screen's x axis: the heading turns by a quarter.
    game.activity.getCompassSensor().onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build());
    game.activity.getCompassSensor().onSensorChanged(SensorEventBuilder.newBuilder(magnetometer, new float[] { 30, 0, -40 }).build());
    // An angle of -π/2 within 0.01 radians is the quarter turn away from north.
    assertEquals(-Math.PI / 2, game.activity.getCompassSensor().getAngle(), 0.01);
    game.idle(1000);
    Bitmap turned = game.frame();
    // The rectangle 329..458 x 569..698 is 130 x 130 = 16900 pixels around the compass. Over 200
    // must change after one second and none in the next, so the hand has come to rest.
    assertTrue(differing(north, turned, 329, 569, 459, 699) > 200);
    game.idle(1000);
    assertTrue(same(turned, game.frame(), 329, 569, 459, 699));

    // Animators follow the looper's clock, so the spin can be seen half way.
    ShadowChoreographer.setPaused(true);
    // (394, 634) is the centre of that rectangle. The difference from the rest frame at 1700 ms
    // must be under a tenth of the difference at 200 ms; e.g. 3000 differing pixels mid-spin allow
    // fewer than 300 at the end.
    game.tap(394, 634);
    game.idle(200);
    int spinning = differing(turned, game.frame(), 329, 569, 459, 699);
    game.idle(1500);
    assertTrue(differing(turned, game.frame(), 329, 569, 459, 699) * 10 < spinning);
  }

  @Test
  public void removeAdsRibbonOpensTheStorePageOfTheAdFreeVersion() {
    GameDriver game = new GameDriver();
    // The ribbon near the lower left corner starts a VIEW intent whose referrer names the main
    // menu.
    game.tap(20, 700);
    Intent store = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.torderen.tangram2.adfree&referrer=main_menu", store.getDataString());
  }

  @Test
  public void removeAdsEntryOfTheSettingsOpensTheSameStorePage() {
    GameDriver game = new GameDriver();
    game.tap(175, 600);
    // With the settings open, the remove-ads entry at (240, 578) opens the same store page as the
    // ribbon, referrer included.
    game.tap(240, 578);
    game.idle(300);
    Intent store = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=com.torderen.tangram2.adfree&referrer=main_menu", store.getDataString());
  }

  @Test
  public void newGameBadgeOpensThePromoWhoseBandOpensTheStoreOnceAndCloseTargetReturns() {
    GameDriver game = new GameDriver();
    // The badge at (395, 75) is drawn, so its pixel differs from the one 85 px lower.
    assertNotEquals(game.frame().getPixel(395, 75), game.frame().getPixel(395, 160));
    game.tap(395, 75);
    game.waitFor(ScreenName.PROMO);
    int promoColour = game.frame().getPixel(240, 360);
    // Centre and two far corners share one colour, so the promo fills the whole screen.
    assertEquals(promoColour, game.frame().getPixel(10, 10));
    assertEquals(promoColour, game.frame().getPixel(470, 710));
    game.tap(240, 60);
    assertPromotedStorePageOpened(game);
    // The band's tap starts exactly one activity. The close target at (240, 692) starts none and
    // returns to the menu.
    assertNull(shadowOf(game.activity).getNextStartedActivity());
    game.tap(240, 692);
    game.waitFor(ScreenName.MAIN_MENU);
    assertNull(shadowOf(game.activity).getNextStartedActivity());
  }

  @Test
  public void backReturnsThroughTheScreenStackAndEndsTheGameOnTheMenu() {
    GameDriver game = new GameDriver();
    game.tap(374, 310);
    game.waitFor(ScreenName.ART_GROUPS);
    // A tap at (240, 90) on the art groups opens a level list. Each back pops one screen, and only
    // a back on the menu finishes the activity.
    game.tap(240, 90);
    game.waitFor(ScreenName.ART_LEVELS);
    game.back();
    game.waitFor(ScreenName.ART_GROUPS);
    game.back();
    game.waitFor(ScreenName.MAIN_MENU);
    assertFalse(game.activity.isFinishing());
    game.back();
    assertTrue(game.activity.isFinishing());
  }

  /**
   * Only the action and the prefix of the promoted store page are fixed; the rest of the query is
   * not checked.
   */
  private static void assertPromotedStorePageOpened(GameDriver game) {
    Intent store = shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertTrue(store.getDataString().startsWith("market://details?id=com.example.hexagoncolors&"));
  }

  /** Solved states are read when the menu is entered: a visit to the map and back. */
  private static void reenterMenu(GameDriver game) {
    // Waiting on both screens lets the menu be entered anew before redPixels reads a frame.
    game.tap(110, 310);
    game.waitFor(ScreenName.MAP);
    game.back();
    game.waitFor(ScreenName.MAIN_MENU);
  }

  /** Pixels of the red completion label under the mode button centred at x. */
  private static int redPixels(Bitmap frame, int x) {
    // Scans the 120 x 20 band from x-60 to x+59 and y 380 to 399. A pixel counts when red is above
    // 200, green below 140 and blue below 100; e.g. 0xFFE04030 has red 224, green 64 and blue 48
    // and counts, while white fails on green and blue.
    int n = 0;
    for(int px = x - 60; px < x + 60; px++)
      for(int py = 380; py < 400; py++) {
        int c = frame.getPixel(px, py);
        if(((c >> 16) & 0xff) > 200 && ((c >> 8) & 0xff) < 140 && (c & 0xff) < 100)
          n++;
      }
    return n;
  }

  private static boolean same(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
    return differing(a, b, left, top, right, bottom) == 0;
  }

  /**
   * Counts differing pixels in the half-open rectangle left <= x < right, top <= y < bottom. Both
   * bitmaps must cover it, or getPixel throws.
   */
  private static int differing(Bitmap a, Bitmap b, int left, int top, int right, int bottom) {
    int n = 0;
    for(int x = left; x < right; x++)
      for(int y = top; y < bottom; y++)
        if(a.getPixel(x, y) != b.getPixel(x, y))
          n++;
    return n;
  }
}
