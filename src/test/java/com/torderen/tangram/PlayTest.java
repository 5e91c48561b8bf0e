/*
 * Robolectric tests of the play screen. Each opens a level from a classic map as a player would,
 * drives it with synthetic touches through GameDriver, and checks GameMechanics, Level state,
 * preferences, toasts, sounds, music and screen pixels. dragTile and turnTile build drags and ring
 * rotations from tile centres and end with settle. settle polls the private candidateCache of
 * GameMechanics in real time until background threads have filled it, so each step starts from a
 * filled cache. solveSquare chains these into a full solution of Chinese level 24 that several
 * tests share. Settings go into the default shared preferences before a driver is created.
 */
package com.torderen.tangram;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Achievement2;
import com.torderen.tangram.state.GameMechanics;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram2.R;
import com.torderen.tool.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

  private static GameDriver openChineseLevel(int index) {
    return openLevel(false, index);
  }

  /** Opens level index on its classic map, as a player would, and waits for the PLAY screen. */
  private static GameDriver openLevel(boolean euro, int index) {
    GameDriver game = new GameDriver();
    // Forcing the level UNSOLVED makes it reachable, so the node tap starts play instead of
    // showing the locked toast.
    game.activity.getGameState().getLevels(euro)[index].setState(LevelState.UNSOLVED);
    game.tap(euro ? 110 : 242, 310);
    game.waitFor(ScreenName.MAP);
    Vector2 node = (euro ? com.torderen.tangram.state.ShapeData.getEuroMapPositions() : com.torderen.tangram.state.ShapeData.getChinaMapPositions())[index];
    HorizontalScrollView scroll = (HorizontalScrollView) game.find(R.id.map_scroll_view);
    // Centres the node at x 240 where possible and never scrolls below 0. E.g. a node at map x 500
    // gives 450 - 240 = 210 and a tap at screen x 240, while one at x 100 gives offset 0 and a tap
    // at x 90.
    int scrollX = (int) Math.max(0, node.x * 0.9f - 240);
    scroll.scrollTo(scrollX, 0);
    game.idle(50);
    game.tap(node.x * 0.9f - scrollX, node.y * 0.9f);
    game.waitFor(ScreenName.PLAY);
    settle(game);
    return game;
  }

  private static GameMechanics mechanics(GameDriver game) {
    return game.activity.getGameState().getMechanics();
  }

  /** Waits (in real time) until the snap candidates, computed on background threads, are ready. */
  private static void settle(GameDriver game) {
    try {
      // Reflection reads the private array of snap candidates; a slot is ready once it is
      // non-null.
      Field f = GameMechanics.class.getDeclaredField("candidateCache");
      f.setAccessible(true);
      // Allows up to 500 rounds of 20 ms real sleep plus 16 ms of looper time, about 10 s of
      // sleeping. A solved level also ends the loop and passes the check below.
      for(int tries = 0; tries < 500 && !mechanics(game).isSolved(); tries++) {
        Object[] cache = (Object[]) f.get(mechanics(game));
        boolean ready = true;
        for(Object c : cache)
          ready &= c != null;
        if(ready)
          return;
        Thread.sleep(20);
        game.idle(16);
      }
    } catch(Exception e) {
      // Reflection failures and interrupts become test failures.
      throw new AssertionError(e);
    }
    if(!mechanics(game).isSolved())
      throw new AssertionError("snap candidates not ready");
  }

  private static Vector2 center(GameDriver game, int tile) {
    // Tile locations are used directly as touch coordinates by the helpers below.
    return mechanics(game).getLevel().tiles[tile].getLocation();
  }

  /** Drags a tile by its centre to a point and lets it settle there. */
  private static void dragTile(GameDriver game, int tile, float x, float y) {
    Vector2 from = center(game, tile);
    // Presses on the centre, idles 32 ms, then sends ten moves, each a tenth of the way further.
    // E.g. from (100, 100) to (200, 300), the third move is at (130, 160).
    game.touch(MotionEvent.ACTION_DOWN, from.x, from.y);
    game.idle(32);
    for(int i = 1; i <= 10; i++) {
      game.touch(MotionEvent.ACTION_MOVE, from.x + (x - from.x) * i / 10, from.y + (y - from.y) * i / 10);
      game.idle(16);
    }
    // Waiting here in the middle of the drag means the final move and release come only once every
    // slot is filled. The tile then rests 200 ms at the target before the release.
    settle(game);
    game.touch(MotionEvent.ACTION_MOVE, x, y);
    game.idle(200);
    game.touch(MotionEvent.ACTION_UP, x, y);
    game.idle(100);
    settle(game);
  }

  /** Selects a tile, then turns it on its rotation ring by steps of 22.5 degrees counterclockwise. */
  private static void turnTile(GameDriver game, int tile, int steps) {
    Vector2 c = center(game, tile);
    // The first tap selects the tile; the drag then starts 50 px straight below its centre.
    game.tap(c.x, c.y);
    double radius = 50;
    game.touch(MotionEvent.ACTION_DOWN, c.x, (float) (c.y + radius));
    game.idle(16);
    for(int i = 1; i <= 8; i++) {
      // Angle a grows to steps * π/8 in eight equal moves, e.g. steps 2 ends at 45 degrees and its
      // fourth move is at 22.5. With y growing downward, moving from below the centre towards its
      // right is counterclockwise on screen.
      double a = steps * Math.PI / 8 * i / 8;
      game.touch(MotionEvent.ACTION_MOVE, (float) (c.x + radius * Math.sin(a)), (float) (c.y + radius * Math.cos(a)));
      game.idle(16);
    }
    double a = steps * Math.PI / 8;
    game.touch(MotionEvent.ACTION_UP, (float) (c.x + radius * Math.sin(a)), (float) (c.y + radius * Math.cos(a)));
    game.idle(100);
    settle(game);
  }

  private static int brightness(int color) {
    // Sum of the three 8-bit channels, from 0 to 765; alpha is dropped.
    return (color >> 16 & 0xff) + (color >> 8 & 0xff) + (color & 0xff);
  }

  /** Solves Chinese level 24, the classic square, by touches. */
  private static Level solveSquare(GameDriver game) {
    Level level = mechanics(game).getLevel();
    // o is outline point 1 and u a quarter of the x distance to point 2. E.g. points 240 px apart
    // give u = 60, and tile 5's target becomes (o.x + 120, o.y + 40).
    Vector2 o = level.shape.getPoints()[1];
    float u = (level.shape.getPoints()[2].x - o.x) / 4;
    // The classic solution on a 4 x 4 grid of u; turns are counterclockwise steps of 22.5 degrees.
    turnTile(game, 5, 2);
    dragTile(game, 5, o.x + 2 * u, o.y + 2 * u / 3);
    turnTile(game, 6, 2);
    dragTile(game, 6, o.x + 2 * u / 3, o.y + 2 * u);
    turnTile(game, 2, 14);
    dragTile(game, 2, o.x + 10 * u / 3, o.y + 10 * u / 3);
    turnTile(game, 4, 2);
    dragTile(game, 4, o.x + 3 * u, o.y + 2 * u);
    turnTile(game, 3, 2);
    dragTile(game, 3, o.x + 1.5f * u, o.y + 3.5f * u);
    turnTile(game, 1, 6);
    dragTile(game, 1, o.x + 2 * u, o.y + 8 * u / 3);
    turnTile(game, 0, 14);
    dragTile(game, 0, o.x + 11 * u / 3, o.y + u);
    // All seven turns and drags together must leave the level solved.
    assertTrue(mechanics(game).isSolved());
    return level;
  }

  @Test
  public void solvingTheClassicSquareRecordsItAndReturnsToTheMap() {
    GameDriver game = openChineseLevel(24);
    // With 19 solved before, this solve makes the 20 that the cleared-levels achievement checked
    // below needs.
    game.activity.getGameState().getPrefs().put("prefTotalNumSolvedLevels", 19);
    Level level = solveSquare(game);
    // The corner pixel is sampled right after the solve and compared one second later.
    int before = game.activity.getScreenBitmap().getPixel(20, 20);
    game.idle(1000);
    assertTrue("the win sequence darkens the board", brightness(game.activity.getScreenBitmap().getPixel(20, 20)) < brightness(before));
    assertEquals(LevelState.SOLVED, level.getState());
    assertEquals(20, game.activity.getGameState().getPrefs().getInt("prefTotalNumSolvedLevels", 0));
    assertTrue("achievements checked again", game.activity.getGameState().getPrefs().getBoolean("PREF_ACH_CLEARED_LEVELS_20", false));
    // The achievement reached the Play Games client: exactly one is loaded back, and its id maps
    // to the 20-levels pref key.
    AchievementBuffer held = Games.Achievements.load(game.client(), false).await().getAchievements();
    assertEquals("the Play Games account holds it", 1, held.getCount());
    assertEquals("PREF_ACH_CLEARED_LEVELS_20", Achievement2.byId.get(held.get(0).getAchievementId()).getPrefKey());
    // The overall total starts at 0 and the Chinese balance at 10, so both grow by the level's
    // goal count.
    assertEquals(level.getGoalCount(), game.activity.getGameState().getPrefs().getInt("prefTotalStars", 0));
    assertEquals(10 + level.getGoalCount(), game.activity.getGameState().getPrefs().getInt("TotalChinaStars", 0));
    // Six seconds later the win sequence has returned to the map, where level 24 is solved and
    // level 25 unlocked.
    game.idle(6000);
    game.waitFor(ScreenName.MAP);
    Level[] china = game.activity.getGameState().getLevels(false);
    assertTrue(china[24].isSolved());
    assertEquals(LevelState.UNSOLVED, china[25].getState());
  }

  /** The device's part: the pool loads an asset file; Robolectric's pool records its plays under the file's offset. */
  @Implements(SoundPool.class)
  public static class AssetSoundPool extends ShadowSoundPool {
    /**
     * The pool that most recently loaded an asset; played asks this one.
     */
    static AssetSoundPool last;

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
      last = this;
      // Records the asset under '@' plus its start offset; e.g. an offset of 4096 becomes '@4096'.
      return load("@" + afd.getStartOffset(), priority);
    }

    static boolean played(String asset) throws IOException {
      // Opens the asset again to rebuild the same '@offset' path, then asks the last pool whether
      // that path was played.
      return last.wasPathPlayed("@" + RuntimeEnvironment.getApplication().getAssets().openFd(asset).getStartOffset());
    }
  }

  /** Opens and solves the classic square, then lets the win sequence start its sounds. */
  private static void solveSquareAndWait() {
    GameDriver game = openChineseLevel(24);
    solveSquare(game);
    game.idle(3000);
  }

  @Test
  @Config(shadows = AssetSoundPool.class)
  public void soundEffectsPlayOnSelectingSnappingAndSolvingOnlyWhenSet() throws IOException {
    setting("enableSoundSettings", true);
    solveSquareAndWait();
    // With sound on, bup3, bup3low and youwin all played during the solve; with it off, none of
    // them nor bup5 did.
    assertTrue(AssetSoundPool.played("bup3.ogg") && AssetSoundPool.played("bup3low.ogg") && AssetSoundPool.played("youwin.mp3"));
    setting("enableSoundSettings", false);
    solveSquareAndWait();
    for(String sound : new String[] { "bup3.ogg", "bup3low.ogg", "bup5.ogg", "youwin.mp3" })
      assertFalse(sound, AssetSoundPool.played(sound));
  }

  @Test
  public void backgroundMusicStartsAfterASolveOnlyWhenSet() {
    // The device's part: its media player plays any source it is given.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    // Collects every MediaPlayer created; the checks read the newest one.
    List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    // The win sequence starts the track only with sound effects on.
    setting("enableSoundSettings", true);
    setting("enableBackgroundMusic", false);
    solveSquareAndWait();
    // With music off the newest player is not playing; once it is turned on, the next solve leaves
    // the newest player playing.
    assertFalse(players.get(players.size() - 1).isPlaying());
    setting("enableBackgroundMusic", true);
    solveSquareAndWait();
    assertTrue(players.get(players.size() - 1).isPlaying());
    // The app going inactive pauses the track.
    GameResources.getInstance().soundWallpaper.updateMusic(false, true, 0.3f);
    assertFalse(players.get(players.size() - 1).isPlaying());
  }

  @Test
  public void aFirstEuropeanSolveCreditsItsGoalCountToTheEuropeanBalanceAndBadge() throws Exception {
    GameDriver game = openLevel(true, 0);
    Level level = mechanics(game).getLevel();
    Vector2 o = level.shape.getLocation();
    // A solution: tile, turn in steps of 22.5 degrees counterclockwise, centre relative to the outline's.
    for(float[] m : new float[][] { { 0, 14, 0, -131.5f }, { 1, 10, -124.7f, -63.3f }, { 2, 0, 91.7f, -46.7f },
        { 3, 8, -10.7f, 47.3f }, { 4, 2, -24.8f, -43.3f }, { 5, 4, -42.4f, 118.9f }, { 6, 0, 42.4f, 118.9f } }) {
      // A zero turn skips turnTile, so tiles 2 and 6 are only dragged.
      if(m[1] > 0)
        turnTile(game, (int) m[0], (int) m[1]);
      dragTile(game, (int) m[0], o.x + m[2], o.y + m[3]);
    }
    assertTrue(mechanics(game).isSolved());
    // Two seconds after the solve, the European balance is its starting 10 plus the goal count.
    // The private badge text reads '+ N ', e.g. '+ 8 ' for a goal count of 8.
    game.idle(2000);
    assertEquals(10 + level.getGoalCount(), game.activity.getGameState().getPrefs().getInt("TotalEuroStars", 0));
    Field badge = GameMechanics.class.getDeclaredField("bonusText");
    badge.setAccessible(true);
    assertEquals("+ " + level.getGoalCount() + " ", badge.get(mechanics(game)));
  }

  private static float[] xRange(Vector2[] points) {
    // Starts at the extreme floats so the first point sets both ends; an empty array returns them
    // unchanged.
    float[] range = { Float.MAX_VALUE, -Float.MAX_VALUE };
    for(Vector2 p : points) {
      range[0] = Math.min(range[0], p.x);
      range[1] = Math.max(range[1], p.x);
    }
    return range;
  }

  private static void setting(String key, boolean value) {
    // commit() writes synchronously, so a driver created afterwards sees the value.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
  }

  private static void click(GameDriver game, int id) {
    // performClick skips touch dispatch; 100 ms of idling lets the click's effects show.
    game.find(id).performClick();
    game.idle(100);
  }

  @Test
  public void playingDrawsTheBoardAndTheDraggedPiece() {
    GameDriver game = openChineseLevel(0);
    Vector2 c = center(game, 4);
    // The pixel at (450, 600) is taken as the board colour, and the tile centre must differ from
    // it.
    int board = game.activity.getScreenBitmap().getPixel(450, 600);
    assertNotEquals(board, game.activity.getScreenBitmap().getPixel((int) c.x, (int) c.y));
    dragTile(game, 4, c.x + 200, c.y + 200);
    game.idle(100);
    // The tile must end within 1 px of the target, and its new spot must be drawn.
    assertEquals(c.x + 200, center(game, 4).x, 1);
    assertEquals(c.y + 200, center(game, 4).y, 1);
    assertNotEquals(board, game.activity.getScreenBitmap().getPixel((int) c.x + 200, (int) c.y + 200));
  }

  @Test
  public void flipButtonShowsWithASelectionAndMirrorsTheSelectedPiece() {
    setting("enableAlwaysShowFlipButtonSettings", false);
    GameDriver game = openChineseLevel(0);
    // With always-show off, the flip button stays hidden until a tile is tapped.
    assertNotEquals(View.VISIBLE, game.find(R.id.play_button_flip).getVisibility());
    Vector2 c = center(game, 6);
    float minX = xRange(mechanics(game).getLevel().tiles[6].getPoints())[0];
    game.tap(c.x, c.y);
    assertEquals(View.VISIBLE, game.find(R.id.play_button_flip).getVisibility());
    click(game, R.id.play_button_flip);
    float maxX = xRange(mechanics(game).getLevel().tiles[6].getPoints())[1];
    // Mirroring about the centre maps the old leftmost x to the new rightmost one; e.g. centre 200
    // and old minimum 150 give a new maximum of 250.
    assertEquals("mirrored about its centre", 2 * c.x - minX, maxX, 0.5);
  }

  @Test
  public void skinAndAutoRotationButtonsAreKeptAndAnnounced() {
    GameDriver game = openChineseLevel(0);
    click(game, R.id.play_button_skin);
    // One skin click moves SkinIndex from 0 to 1. The rotation button toggles AutoRotationEnabled,
    // shows the disabled toast and relabels itself, and a second click turns it back on.
    assertEquals(1, game.activity.getGameState().getPrefs().getInt("SkinIndex", 0));
    click(game, R.id.play_button_rotation);
    assertFalse(game.activity.getGameState().getPrefs().getBoolean("AutoRotationEnabled", true));
    assertEquals(game.activity.getString(R.string.g_autorotation_is_disabled), ShadowToast.getTextOfLatestToast());
    assertEquals("Auto: off", ((Button) game.find(R.id.play_button_rotation)).getText().toString());
    click(game, R.id.play_button_rotation);
    assertTrue(game.activity.getGameState().getPrefs().getBoolean("AutoRotationEnabled", false));
  }

  @Test
  public void hintCostsStarsAndRestartsWithTheHintPiecePlaced() {
    GameDriver game = openChineseLevel(24);
    click(game, R.id.play_button_hint);
    // Level 24's hint costs 26 and the starting Chinese balance is 10, so the first click only
    // warns. At 30 the hint is bought, leaving 4.
    assertEquals("A hint costs 26 stars; you have 10.", ShadowToast.getTextOfLatestToast());
    assertFalse(mechanics(game).getLevel().isHintUsed());
    game.activity.getGameState().getPrefs().put("TotalChinaStars", 30);
    click(game, R.id.play_button_hint);
    Level level = mechanics(game).getLevel();
    assertEquals(4, game.activity.getGameState().getPrefs().getInt("TotalChinaStars", 0));
    assertTrue(level.isHintUsed());
    // The hint restarts the level with tile 2 snapped at the outline's location plus (89.5, -89.5)
    // times adsShownScale. The Level stays the one in the state's array.
    assertTrue(level.isSnapped(2));
    float offset = com.torderen.tangram.GameResources.getInstance().adsShownScale;
    assertEquals(level.shape.getLocation().x + 89.5f * offset, center(game, 2).x, 0.5);
    assertEquals(level.shape.getLocation().y - 89.5f * offset, center(game, 2).y, 0.5);
    assertTrue(level == game.activity.getGameState().getLevels(false)[24]);
    click(game, R.id.play_button_hint);
    assertEquals("a used hint costs nothing again", 4, game.activity.getGameState().getPrefs().getInt("TotalChinaStars", 0));
  }

  @Test
  public void everyHintPutsItsPiecesInsideTheOutline() {
    GameDriver game = new GameDriver();
    GameState state = game.activity.getGameState();
    // Runs over every level of both sets on the one driver, without any screen change.
    for(boolean euro : new boolean[] { true, false })
      for(Level level : state.getLevels(euro)) {
        // as the Hint button restarts the level
        Level hinted = state.resolveLevel(level);
        mechanics(game).startLevel(hinted, true, false);
        for(int i = 0; i < hinted.tiles.length; i++)
          if(hinted.isSnapped(i))
            assertEquals(hinted.levelName + " piece " + i, 1, hinted.shape.getOverlapRatio(hinted.tiles[i]), 0.01);
      }
  }

  @Test
  public void backLeavesTheLevelUnsolvedWithItsPiecesSaved() throws Exception {
    GameDriver game = openChineseLevel(0);
    Level level = mechanics(game).getLevel();
    Vector2 c = center(game, 4);
    dragTile(game, 4, c.x + 150, c.y + 250);
    // The position is read after the drag has settled and is compared with what was saved.
    Vector2 moved = center(game, 4);
    click(game, R.id.play_button_back);
    game.waitFor(ScreenName.MAP);
    assertEquals(LevelState.UNSOLVED, level.getState());
    // The saved level JSON holds arrayTiles, and its fifth entry's location must match the moved
    // tile within half a pixel.
    JSONObject saved = new JSONObject(game.activity.getGameState().getPrefs().loadLevelJson(level.levelName));
    JSONObject tile = saved.getJSONArray("arrayTiles").getJSONObject(4).getJSONObject("location");
    assertEquals(moved.x, tile.getDouble("x"), 0.5);
    assertEquals(moved.y, tile.getDouble("y"), 0.5);
  }

  @Test
  public void masterModeShowsOnlyTheSmallOutlineAndTheTimerWhenSet() {
    setting("enableTimerSettings", true);
    GameDriver plain = new GameDriver();
    // Master mode is toggled on the menu before the Chinese map opens. The node tapped at (163,
    // 190) opens the master variant of its level, named with _MM.
    plain.tap(175, 525);
    assertTrue(plain.activity.getGameState().isMasterMode());
    plain.tap(242, 310);
    plain.waitFor(ScreenName.MAP);
    plain.tap(163, 190);
    plain.waitFor(ScreenName.PLAY);
    Level level = mechanics(plain).getLevel();
    assertTrue(level.levelName.endsWith("_MM"));
    assertNotEquals("no hint in master mode", View.VISIBLE, plain.find(R.id.play_button_hint).getVisibility());
    int board = plain.activity.getScreenBitmap().getPixel(470, 400);
    Vector2 shape = level.shape.getLocation();
    // The outline's location shows the board colour, while the pixel at (116, 571) differs from
    // it.
    assertEquals(board, plain.activity.getScreenBitmap().getPixel((int) shape.x, (int) shape.y));
    assertNotEquals(board, plain.activity.getScreenBitmap().getPixel(116, 571));
    boolean timerText = false;
    // Any non-board pixel in the 55 x 20 box at the top right counts as timer text.
    for(int x = 420; x < 475; x++)
      for(int y = 10; y < 30; y++)
        timerText |= plain.activity.getScreenBitmap().getPixel(x, y) != board;
    assertTrue(timerText);
  }
}
