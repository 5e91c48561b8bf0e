/*
 * Robolectric tests of the classic level maps. Each test starts a GameDriver through start(),
 * opens the European or Chinese map from the menu, and checks the drawn map bitmap, level states,
 * dialogs, toasts and preferences. node scales ShapeData map positions by SCALE to screen pixels.
 * tapNode subtracts the scroll view's current offset, so taps land on a node wherever the map is
 * scrolled. solve marks levels SOLVED directly and raises the solved-level count, and the tests
 * re-enter a map after such changes.
 */
package com.torderen.tangram;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram.state.ShapeData;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic maps (MapScreen1) as GActivity runs them, on a 480x720 screen (heightScale 0.9). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
  /**
   * Matches heightScale on this 480x720 configuration; e.g. a map position (200, 100) lands on
   * screen at (180, 90).
   */
  private static final float SCALE = 0.9f;
  /**
   * Both fields are set by start() at the top of each test; state is the driver activity's
   * GameState.
   */
  private GameDriver game;
  private GameState state;

  @Test
  public void mapDrawsNodesWithShapesChecksLinksScrollsAndMasterSeal() {
    start();
    solve(true, 1);
    openMap(true);
    Bitmap map = map();
    // For each of the 42 nodes, the centre shows the dark wood of the shape. The pixel 24 px to
    // its left shows light wood, disabled only for UNREACHABLE levels.
    for(int i = 0; i < 42; i++) {
      Vector2 p = node(true, i);
      assertEquals("shape " + i, color(R.drawable.wood_dark), map.getPixel((int) p.x, (int) p.y));
      assertEquals("node " + i, color(level(true, i).getState() == LevelState.UNREACHABLE ? R.drawable.wood_light_disabled : R.drawable.wood_light), map.getPixel((int) p.x - 24, (int) p.y));
    }
    // Only level 1 was solved, so its check is green and level 0's is not.
    assertTrue("check on solved level 1", isGreen(checkPixel(map, 1)));
    assertFalse(isGreen(checkPixel(map, 0)));
    // the one dot of the links 0-1 (reachable) and 16-15 (locked)
    assertEquals(color(R.drawable.wood_light), map.getPixel((int) node(true, 0).x, (int) ((node(true, 0).y + node(true, 1).y) / 2)));
    assertEquals(color(R.drawable.wood_light_disabled), map.getPixel((int) ((node(true, 16).x + node(true, 15).x) / 2), (int) ((node(true, 16).y + node(true, 15).y) / 2)));
    // Indexes 42 and 43 are the two scrolls, drawn disabled here.
    for(int i = 42; i < 44; i++)
      assertEquals("scroll " + i, color(R.drawable.scroll_disabled), map.getPixel((int) node(true, i).x, (int) node(true, i).y));
    // At (198, 88) nothing is drawn outside master mode, so the pixel is the fully transparent 0.
    assertEquals(0, map.getPixel((int) (220 * SCALE), (int) (98 * SCALE)));

    game.back();
    game.tap(175, 525); // Master mode
    openMap(false);
    map = map();
    // The Chinese map in master mode carries the seal at that point and keeps the same node
    // colouring.
    assertEquals("master seal", color(R.drawable.master_mode_seal_map), map.getPixel((int) (220 * SCALE), (int) (98 * SCALE)));
    for(int i = 0; i < 42; i++)
      assertEquals("node " + i, color(level(false, i).getState() == LevelState.UNREACHABLE ? R.drawable.wood_light_disabled : R.drawable.wood_light), map.getPixel((int) node(false, i).x - 24, (int) node(false, i).y));
  }

  @Test
  public void scrollPositionIsKeptPerMapAndMode() {
    start();
    openMap(true);
    // Offsets are kept per set and per mode. The European map restores 300, the Chinese map starts
    // at 0, and master mode's European map has its own value.
    scroller().setScrollX(300);
    game.back();
    openMap(true);
    assertEquals(300, scroller().getScrollX());
    game.back();
    openMap(false);
    assertEquals(0, scroller().getScrollX());
    game.back();
    game.tap(175, 525); // Master mode
    openMap(true);
    assertEquals(0, scroller().getScrollX());
    scroller().setScrollX(200);
    game.back();
    openMap(true);
    assertEquals(200, scroller().getScrollX());
    // The regular European offset stays 300 under mapScrollOffsetEuro after master mode saved 200,
    // so the two modes do not share that key.
    assertEquals(300, state.getPrefs().getInt("mapScrollOffsetEuro", 0));
  }

  @Test
  public void solvedLevelUnlocksItsLinkedNeighboursAndTheMapIsRebuilt() {
    start();
    openMap(true);
    Bitmap before = map();
    tapNode(true, 0);
    game.waitFor(ScreenName.PLAY);
    game.back();
    game.waitFor(ScreenName.MAP);
    // Returning from play without a solve keeps the very same Bitmap object, so the map was not
    // redrawn.
    assertSame("no solve, no rebuild", before, map());

    tapNode(true, 1);
    game.waitFor(ScreenName.PLAY);
    // Levels 1 and 7 are solved while on the play screen; returning then yields a new bitmap.
    solve(true, 1, 7);
    game.back();
    game.waitFor(ScreenName.MAP);
    assertNotSame(before, map());
    // 1 links to 3 and 4; 7 to 6, 10, 11 and (as the second end) to 8
    for(int i : new int[] { 3, 4, 6, 8, 10, 11 })
      assertEquals("level " + i, LevelState.UNSOLVED, level(true, i).getState());
    for(int i : new int[] { 9, 12, 14 })
      assertEquals("level " + i, LevelState.UNREACHABLE, level(true, i).getState());
    // The redrawn node 3 now uses the enabled light wood.
    assertEquals(color(R.drawable.wood_light), map().getPixel((int) node(true, 3).x - 24, (int) node(true, 3).y));
  }

  @Test
  public void tapOnLockedLevelTellsItAndOnReachableLevelStartsIt() {
    start();
    openMap(false);
    // On a fresh Chinese map level 3 is locked, so the tap shows a toast and stays on MAP. Level 1
    // is reachable from the start and opens PLAY with that exact Level object.
    tapNode(false, 3);
    assertEquals("Level locked.\nUnlock it by solving other levels.", ShadowToast.getTextOfLatestToast());
    assertEquals(ScreenName.MAP, game.activity.getCurrentScreen().getScreenName());
    tapNode(false, 1);
    game.waitFor(ScreenName.PLAY);
    assertSame(level(false, 1), state.getMechanics().getLevel());
  }

  @Test
  public void scrollsOpenTheirStatsOnceTheirGateLevelIsSolved() {
    start();
    openMap(true);
    // Scrolled 500 px so scroll 42 is on screen. With its gate not yet solved, the tap shows no
    // dialog.
    scroller().setScrollX(500);
    tapNode(true, 42);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    game.back();
    solve(true, 0, 16, 41);
    // The hint flag is set and saved before the map is entered again.
    level(true, 16).setHintUsed(true);
    level(true, 16).save();
    openMap(true);
    tapNode(true, 42);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("- The First Scroll -", shadowOf(dialog).getTitle().toString());
    // stars 3 + 8 + 20; hint cost 17 of level 16 (tutorial level 0 costs nothing); 0, 16, 41 and
    // their neighbours 11, 15, 17, 21, 39 with the tutorial levels 1, 2, 5 are open
    String text = ((TextView) dialog.findViewById(R.id.scrollDialogTextView1)).getText().toString();
    // Locked levels: 31 is the 42 levels minus the 11 open ones.
    for(String line : new String[] { "Stars collected: 31", "Stars spent: 17", "Cleared levels: 3", "Unlocked levels: 11", "Locked levels: 31", "Hints used: 1" })
      assertTrue(line + " in " + text, text.contains(line));

    // HorizontalScrollView clamps 5000 to its end, and tapNode still hits scroll 43 because it
    // reads the actual offset.
    scroller().setScrollX(5000);
    tapNode(true, 43);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("- The Last Scroll -", shadowOf(dialog).getTitle().toString());
    assertTrue(((TextView) dialog.findViewById(R.id.scrollDialogTextView1)).getText().toString().startsWith("You reached the last scroll."));

    game.back();
    // On the Chinese map, solving only level 24 opens its first scroll, which then counts one
    // cleared level.
    solve(false, 24);
    openMap(false);
    scroller().setScrollX(700);
    tapNode(false, 42);
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("- The First Scroll -", shadowOf(dialog).getTitle().toString());
    assertTrue(((TextView) dialog.findViewById(R.id.scrollDialogTextView1)).getText().toString().contains("Cleared levels: 1"));
  }

  @Test
  public void starCounterShowsTheMapsBalanceAndExplainsStars() {
    start();
    // The regular-mode European balance is set to 23 before the map opens. The counter text and
    // the dialog at (450, 20) both show it.
    state.getPrefs().put(LevelGroup.EURO.getTotalStarsKey(false), 23);
    openMap(true);
    assertEquals("23", ((TextView) game.find(R.id.map_text_number_stars)).getText().toString());
    game.tap(450, 20);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("You have 23 stars", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("You'll get more stars"));
  }

  @Test
  public void backFromPlayAsksForAdRebuildsAndAsksToRateOnce() {
    // Written straight into the app's shared preferences before the driver starts.
    RuntimeEnvironment.getApplication().getSharedPreferences("Tangram_GamePrefs", 0).edit().putBoolean("trackGameplayEventsForThisUser", true).commit();
    start();
    reachNineSolved();
    // Baselines for the ad-request hits and the shown dialogs; only the increments are checked.
    int asks = adAsks();
    int dialogs = ShadowDialog.getShownDialogs().size();
    // 90 s of play: past the first ad interval, and no ad has filled
    ReflectionHelpers.setField(game.activity, "adIntervalStart", System.currentTimeMillis() - 90000L);
    playAndSolve(9);
    assertEquals("interstitial asked for", asks + 1, adAsks());
    // Level 12 is already UNSOLVED right after back, before any idling.
    assertEquals("rebuilt at once", LevelState.UNSOLVED, level(true, 12).getState());
    // After a second of idling, one more dialog is the rate request. Its negative button, Rate
    // now, opens this app's store page.
    game.idle(1000);
    assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Please rate our game", shadowOf(dialog).getTitle().toString());
    assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    game.idle(100);
    Intent store = shadowOf(game.activity).getNextStartedActivity();
    assertEquals("market://details?id=com.torderen.tangram2", store.getData().toString());
  }

  @Test
  public void dontAskAgainToRateIsKept() {
    start();
    reachNineSolved();
    playAndSolve(9);
    game.idle(1000);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Don't ask again is the positive button, and clicking it sets DontAskAgainToRateGame.
    assertEquals("Don't ask again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    game.idle(100);
    // 10 -> 11 and 11 -> 12 are listed steps too; the third call would ask again
    playAndSolve(12);
    playAndSolve(13);
    game.idle(1000);
    // It is still the same dialog object, so no new rate request appeared after the two later
    // solves.
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(state.getPrefs().getBoolean("DontAskAgainToRateGame", false));
  }

  private void start() {
    game = new GameDriver();
    state = game.activity.getGameState();
  }

  private void openMap(boolean euro) {
    // The European button sits at x 110 and the Chinese at 242, both at y 310.
    game.tap(euro ? 110 : 242, 310);
    game.waitFor(ScreenName.MAP);
  }

  /** Nine European levels solved, then the map entered again so it has counted them. */
  private void reachNineSolved() {
    openMap(true);
    solve(true, 0, 1, 2, 3, 4, 5, 6, 7, 8);
    game.back();
    openMap(true);
  }

  private void playAndSolve(int index) {
    // Scrolls so the node sits near x 240, the middle of the 480 px screen; e.g. a node at x 600
    // gives offset 360. A clamped offset still works because tapNode reads the real one.
    scroller().setScrollX((int) node(true, index).x - 240);
    tapNode(true, index);
    game.waitFor(ScreenName.PLAY);
    solve(true, index);
    game.back();
    game.waitFor(ScreenName.MAP);
  }

  /** Records solves as the play screen does: the level SOLVED and the solved-level count grown. */
  private void solve(boolean euro, int... indexes) {
    for(int i : indexes) {
      level(euro, i).setState(LevelState.SOLVED);
      // prefTotalNumSolvedLevels grows by one per index, starting from 0 when absent.
      state.getPrefs().put("prefTotalNumSolvedLevels", state.getPrefs().getInt("prefTotalNumSolvedLevels", 0) + 1);
    }
  }

  private Level level(boolean euro, int i) { return state.getLevels(euro)[i]; }

  private Vector2 node(boolean euro, int i) {
    // Scales a stored map position by SCALE into a new Vector2; e.g. (100, 50) becomes (90, 45).
    Vector2 p = (euro ? ShapeData.getEuroMapPositions() : ShapeData.getChinaMapPositions())[i];
    return new Vector2(p.x * SCALE, p.y * SCALE);
  }

  private void tapNode(boolean euro, int i) {
    // Converts map to screen coordinates by taking off the current horizontal scroll; y is
    // unaffected.
    game.tap(node(euro, i).x - scroller().getScrollX(), node(euro, i).y);
  }

  private HorizontalScrollView scroller() { return (HorizontalScrollView) game.find(R.id.map_scroll_view); }

  /**
   * The map ImageView must hold a BitmapDrawable. The returned Bitmap is the object whose identity
   * the rebuild test compares.
   */
  private Bitmap map() { return ((BitmapDrawable) ((ImageView) game.find(R.id.map_image_map)).getDrawable()).getBitmap(); }

  private int color(int drawable) {
    // The centre pixel of the decoded resource serves as its reference colour, e.g. (32, 32) for a
    // 64 x 64 image.
    Bitmap b = BitmapFactory.decodeResource(game.activity.getResources(), drawable);
    return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
  }

  /** Where a European node's checkmark sits: the small circle's centre moved 7 right and 3 up. */
  private int checkPixel(Bitmap map, int i) {
    // offset is 32.5 * 0.9 * 0.7 = 20.475. Adding 6.3 right and taking 2.7 up puts the sample
    // about (x + 26.8, y + 17.8) from the node.
    float offset = 32.5f * SCALE * 0.7f;
    return map.getPixel((int) (node(true, i).x + offset + 7 * SCALE), (int) (node(true, i).y + offset - 3 * SCALE));
  }

  /**
   * Green must exceed both red and blue; e.g. (40, 180, 60) passes, while grey with equal channels
   * fails.
   */
  private static boolean isGreen(int c) { return Color.green(c) > Color.red(c) && Color.green(c) > Color.blue(c); }

  private int adAsks() {
    int n = 0;
    // Counts sent hits whose &ea event action equals the ad-not-loaded message; the tests treat
    // each such hit as one interstitial request.
    for(Map<String, String> hit : AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP).getSentHits())
      if("Ad not loaded or loading.".equals(hit.get("&ea")))
        n++;
    return n;
  }
}
