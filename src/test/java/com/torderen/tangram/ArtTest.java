/*
 * Plays the game through GameDriver on a 480x720 screen and checks the art groups screen and the
 * art level boards by what they draw and show. Most checks compare pixels: changed counts the
 * pixels that differ between two bitmaps in a rectangle, and differsFrom looks for any pixel off a
 * background colour. node rebuilds each level's board position from the group's hexCounts and the
 * scale S, so taps and probes land on nodes. openGroups and openBoard tap through the menus and
 * wait for each screen to run.
 */
package com.torderen.tangram;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram.state.LevelGroupInfo;
import com.torderen.tangram2.R;
import com.torderen.tool.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The art groups screen and the art levels board, driven through GActivity as a player would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArtTest {
  /** The board's layout scale on a 720 px tall screen (its layout is made for 800). */
  private static final float S = 720f / 800f;

  @Test
  public void groupsScreenShowsTenNamedGroupsWithProgressFromLevelStates() {
    GameDriver game = new GameDriver();
    LevelGroupInfo[] slots = game.activity.getGameState().getSlots();
    assertEquals(10, slots.length);
    assertEquals(game.activity.getString(R.string.g_cats_and_dogs), slots[0].name);
    assertEquals(game.activity.getString(R.string.g_animals) + " 1", slots[1].name);
    assertEquals(game.activity.getString(R.string.g_alphabet), slots[6].name);
    openGroups(game);
    Bitmap before = frame(game);
    // Going back and reopening makes the groups screen draw again with the changed states.
    game.back();
    for(int k = 0; k < 3; k++)
      slots[1].levels[k].setState(LevelState.SOLVED);
    for(Level level : slots[2].levels)
      level.setState(LevelState.SOLVED);
    openGroups(game);
    Bitmap after = frame(game);
    // "3/35" at the foot of group 1, "Completed" and the check mark on group 2, nothing on group 0.
    Vector2 c0 = slots[0].iconPosition, c1 = slots[1].iconPosition, c2 = slots[2].iconPosition;
    assertEquals(0, changed(before, after, c0.x - 80, c0.y - 80, c0.x + 80, c0.y + 80));
    assertTrue(changed(before, after, c1.x - 5, c1.y + 50, c1.x + 40, c1.y + 66) > 20);
    // A partly solved group gets no mark to the right of its icon, where group 2 gets its check
    // mark.
    assertEquals(0, changed(before, after, c1.x + 45, c1.y + 15, c1.x + 75, c1.y + 45));
    assertTrue(changed(before, after, c2.x - 35, c2.y + 50, c2.x + 35, c2.y + 66) > 20);
    assertTrue(changed(before, after, c2.x + 45, c2.y + 15, c2.x + 75, c2.y + 45) > 100);
  }

  @Test
  public void tapOnGroupSelectsItAndOpensItsBoard() {
    GameDriver game = new GameDriver();
    openGroups(game);
    LevelGroupInfo slot = game.activity.getGameState().getSlots()[4];
    game.tap(slot.iconPosition.x, slot.iconPosition.y);
    game.waitFor(ScreenName.ART_LEVELS);
    assertSame(slot, game.activity.getGameState().getSelectedSlot());
    assertNotNull(game.find(R.id.artlevels_image));
  }

  @Test
  public void boardShowsTitleColumnsOfHexCountsStarCounterAndScrolls() {
    GameDriver game = new GameDriver();
    LevelGroupInfo slot = openBoard(game, 9);
    Bitmap frame = frame(game);
    // The colour at (240,110) serves as the background, and some pixel of the title band must
    // differ from it.
    assertTrue(differsFrom(frame, 140, 50, 340, 75, frame.getPixel(240, 110)));
    Bitmap board = boardBitmap(game);
    // hexCounts {3,4,5,6,5,4,3,6}: 35 levels fill eight columns, the last one with five.
    assertEquals((int) ((8 * 94 + 44) * S), board.getWidth());
    for(int k = 0; k < slot.levels.length; k++)
      assertEquals(255, alphaAt(board, node(slot, k)));
    // One node pitch of 106 above the first node and below the last is transparent, so the board
    // draws no extra nodes beyond the group's ends.
    assertEquals(0, alphaAt(board, new Vector2(node(slot, 0).x, node(slot, 0).y - 106 * S)));
    assertEquals(0, alphaAt(board, new Vector2(node(slot, 34).x, node(slot, 34).y + 106 * S)));

    // A fresh game shows 25 stars, and the dialog from the top right corner repeats that count.
    assertEquals("25", ((TextView) game.find(R.id.artlevels_text_number_stars)).getText().toString());
    game.find(R.id.artlevels_top_right_corner).performClick();
    game.idle(100);
    assertEquals("You have 25 stars", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    ShadowAlertDialog.getLatestDialog().dismiss();

    scrollLeft(game);
    // The drag moves 300 px, but the scroll stops at the far end: 716 - 480 = 236.
    assertEquals(board.getWidth() - 480, ((HorizontalScrollView) game.find(R.id.artlevels_scroll_view)).getScrollX());
  }

  @Test
  public void masterModeBoardShowsTheSealWhoseTapShowsTheNotice() {
    GameDriver game = new GameDriver();
    // The tap at (175,525) on the main menu turns master mode on, as the next assert checks.
    game.tap(175, 525);
    assertTrue(game.activity.getGameState().isMasterMode());
    openBoard(game, 0);
    // The seal sits at the top left, around the point (67,67) that the next tap hits.
    assertTrue(differsFrom(frame(game), 55, 55, 80, 80, frame(game).getPixel(240, 110)));
    game.tap(67, 67);
    assertEquals("You're in Master mode", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    // Showing the notice leaves the board open.
    assertEquals(ScreenName.ART_LEVELS, game.activity.getCurrentScreen().getScreenName());
  }

  @Test
  public void tapOnReachableLevelPlaysItAndOnLockedOneShowsToastAndArrow() {
    GameDriver game = new GameDriver();
    LevelGroupInfo slot = game.activity.getGameState().getSlots()[0];
    // Only the first level of a group starts open.
    assertEquals(LevelState.UNSOLVED, slot.levels[0].getState());
    assertEquals(LevelState.UNREACHABLE, slot.levels[5].getState());
    openBoard(game, 0);
    Bitmap board = boardBitmap(game);
    Bitmap before = board.copy(Bitmap.Config.ARGB_8888, false);
    // The locked node is drawn in the disabled colours.
    Vector2 locked = node(slot, 5), open = node(slot, 0);
    // The pixel 30 units below each node centre differs between the locked node and the open one.
    assertTrue(board.getPixel((int) locked.x, (int) (locked.y + 30)) != board.getPixel((int) open.x, (int) (open.y + 30)));
    game.tap(locked.x, locked.y);
    assertEquals("Level locked.\nUnlock it by solving other levels.", ShadowToast.getTextOfLatestToast());
    assertEquals(ScreenName.ART_LEVELS, game.activity.getCurrentScreen().getScreenName());
    // The arrow points at the lowest open level, the only one.
    Vector2 target = node(slot, 0);
    // board is the live bitmap, so it holds the arrow drawn after the tap, while before keeps the
    // earlier pixels.
    assertTrue(changed(before, board, target.x - 10, target.y - 120, target.x + 60, target.y - 30) > 200);

    scrollLeft(game);
    int scrollX = ((HorizontalScrollView) game.find(R.id.artlevels_scroll_view)).getScrollX();
    assertTrue(scrollX > 0);
    Vector2 last = node(slot, 34);
    // Opening level 34 by hand lets the tap on it start play.
    slot.levels[34].setState(LevelState.UNSOLVED);
    // Node positions are board coordinates, so subtracting scrollX gives the point on the screen.
    game.tap(last.x - scrollX, last.y);
    game.waitFor(ScreenName.PLAY);
    assertSame(slot.levels[34], game.activity.getGameState().getMechanics().getLevel());
  }

  @Test
  public void solvedLevelShowsCheckedOnTheBoard() {
    GameDriver game = new GameDriver();
    GameState state = game.activity.getGameState();
    LevelGroupInfo slot = openBoard(game, 0);
    Bitmap before = boardBitmap(game).copy(Bitmap.Config.ARGB_8888, false);
    Vector2 first = node(slot, 0);
    game.tap(first.x, first.y);
    game.waitFor(ScreenName.PLAY);
    // The play screen's records are written directly instead of solving the puzzle with touches.
    solveAsPlayScreen(state, slot.levels[0]);
    game.back();
    game.idle(300);
    assertEquals(ScreenName.ART_LEVELS, game.activity.getCurrentScreen().getScreenName());
    Bitmap after = boardBitmap(game);
    // The check mark appears below and to the right of the centre of node 0.
    assertTrue(changed(before, after, first.x + 15, first.y + 5, first.x + 50, first.y + 40) > 100);
    // The counter grows by the goal count that solveAsPlayScreen adds.
    assertEquals("" + (25 + slot.levels[0].getGoalCount()), ((TextView) game.find(R.id.artlevels_text_number_stars)).getText().toString());
    // The solved level opens the one linked to it, and no other.
    assertFalse(state.isAllUnlocked());
    assertEquals(LevelState.UNSOLVED, slot.levels[1].getState());
    assertEquals(LevelState.UNREACHABLE, slot.levels[2].getState());
  }

  @Test
  public void backFromPlayPassesTheInterstitialStandInAndAsksForRating() {
    GameDriver game = new GameDriver();
    GameState state = game.activity.getGameState();
    // The solve below raises this count to 15, after which this test expects the rating prompt on
    // the way back.
    state.getPrefs().put("prefTotalNumSolvedLevels", 14);
    LevelGroupInfo slot = openBoard(game, 0);
    Vector2 first = node(slot, 0);
    game.tap(first.x, first.y);
    game.waitFor(ScreenName.PLAY);
    solveAsPlayScreen(state, slot.levels[0]);
    game.back();
    // No ad fills, so the board shows at once.
    assertNotNull(game.find(R.id.artlevels_root));
    // The prompt comes after some frames, so 900 ms pass before it is looked for.
    game.idle(900);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(game.activity.getString(R.string.r_please_rate_our_game), shadowOf(dialog).getTitle().toString());
    assertEquals(1, state.getPrefs().getInt("NumTimesShouldHaveBeenAskedToRate", 0));
  }

  /** What the play screen records on a first solve. */
  private static void solveAsPlayScreen(GameState state, Level level) {
    level.setState(LevelState.SOLVED, true);
    // The count of solved levels starts from 0 when the pref is unset.
    state.getPrefs().put("prefTotalNumSolvedLevels", state.getPrefs().getInt("prefTotalNumSolvedLevels", 0) + 1);
    String key = level.group.getTotalStarsKey(false);
    // When unset, the group's star total starts from its level count, and the level's goal count
    // is then added to it.
    state.getPrefs().put(key, state.getPrefs().getInt(key, level.group.getLevelCount()) + level.getGoalCount());
  }

  /**
   * Drags the board 300 px to the left and holds still before lifting, so the scroll view does not
   * fling (nothing draws it here, so a fling would never finish and would take the next tap).
   */
  private static void scrollLeft(GameDriver game) {
    game.touch(MotionEvent.ACTION_DOWN, 400, 300);
    for(int i = 1; i <= 10; i++) {
      game.idle(GameDriver.FRAME_MILLIS);
      // Ten moves of 30 px, one frame apart, take the finger from x 400 to x 100.
      game.touch(MotionEvent.ACTION_MOVE, 400 - 30 * i, 300);
    }
    game.idle(200);
    // A move to the same point after the pause gives a still sample, so the speed read at the lift
    // is near zero.
    game.touch(MotionEvent.ACTION_MOVE, 100, 300);
    game.touch(MotionEvent.ACTION_UP, 100, 300);
    game.idle(100);
  }

  private static LevelGroupInfo openBoard(GameDriver game, int group) {
    openGroups(game);
    LevelGroupInfo slot = game.activity.getGameState().getSlots()[group];
    game.tap(slot.iconPosition.x, slot.iconPosition.y);
    game.waitFor(ScreenName.ART_LEVELS);
    return slot;
  }

  /** Where the board puts level k: column by column as the group's hexCounts give, each column centred. */
  private static Vector2 node(LevelGroupInfo slot, int k) {
    int column = 0;
    // k must be less than the sum of hexCounts, or the index runs past the array. Each column
    // takes its count off k, and what is left is the row.
    while(k >= slot.hexCounts[column])
      k -= slot.hexCounts[column++];
    // For a group whose hexCounts start {3,4}, k = 5 leaves 2 in column 1. x = 163 * 0.9 = 146.7
    // and y = 67.5 + 60.48 + (2 * 53 + 53 + 212) * 0.9 = 461.88. The term (6 - count) * 53 shifts
    // shorter columns down half a pitch per missing node, to centre them against a column of six.
    return new Vector2((column * 94 + 69) * S, 75 * S + 48 * S * 1.4f + ((6 - slot.hexCounts[column]) * 53 + 53 + k * 106) * S);
  }

  private static Bitmap boardBitmap(GameDriver game) {
    return ((BitmapDrawable) ((ImageView) game.find(R.id.artlevels_image)).getDrawable()).getBitmap();
  }

  private static int alphaAt(Bitmap bitmap, Vector2 p) {
    // The unsigned shift by 24 leaves the alpha byte of the ARGB colour.
    return bitmap.getPixel((int) p.x, (int) p.y) >>> 24;
  }

  private static int changed(Bitmap a, Bitmap b, float left, float top, float right, float bottom) {
    int n = 0;
    // Both bitmaps must contain the rectangle. The left and top bounds are cut to int, and the
    // right and bottom bounds are compared as floats.
    for(int x = (int) left; x < right; x++)
      for(int y = (int) top; y < bottom; y++)
        if(a.getPixel(x, y) != b.getPixel(x, y))
          n++;
    return n;
  }

  private static boolean differsFrom(Bitmap a, int left, int top, int right, int bottom, int color) {
    // Returns at the first pixel that differs, so an area that all matches costs a full scan.
    for(int x = left; x < right; x++)
      for(int y = top; y < bottom; y++)
        if(a.getPixel(x, y) != color)
          return true;
    return false;
  }

  private static void openGroups(GameDriver game) {
    // The tap at (374,310) on the main menu opens the art groups.
    game.tap(374, 310);
    game.waitFor(ScreenName.ART_GROUPS);
  }

  private static Bitmap frame(GameDriver game) {
    // The copy keeps this frame's pixels even when later frames draw into the screen bitmap.
    return game.activity.getScreenBitmap().copy(Bitmap.Config.ARGB_8888, false);
  }
}
