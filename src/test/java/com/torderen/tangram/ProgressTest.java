/*
 * Drives the game end to end under Robolectric: each test starts the real activity through
 * GameDriver, moves through screens with taps, drags and back presses, sets GameState and
 * preference values directly where the game would, and then calls restart to finish and destroy
 * the activity and build a new one that must read back what was saved. Values survive a restart
 * because shared preferences belong to the Robolectric application rather than to one activity.
 * Achievement2.byId and the analytics tracker are static or app-wide, so the helpers at the end
 * look achievements up by preference key and read hits from that shared tracker.
 */
package com.torderen.tangram;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.Games;
import com.torderen.GameContext;
import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.state.Achievement2;
import com.torderen.tangram.state.AppState;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram.state.ShapeData;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.RatingTools;
import com.torderen.tool.Vector2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saved progress, saved-game sync, achievements, leaderboards, notifications, ads, first run,
 * analytics and the rating dialog, each through GActivity as a device starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressTest {

  @Test
  public void levelsPiecesMasterModeMapScrollAndSettingsSurviveARestart() {
    GameDriver game = new GameDriver();
    // The state object belongs to this activity, so after each restart it is fetched again from
    // the new one.
    GameState state = game.activity.getGameState();
    game.tap(110, 310); // Classic European
    game.waitFor(ScreenName.MAP);
    game.tap(164, 311); // an open level
    game.waitFor(ScreenName.PLAY);
    Level played = state.getMechanics().getLevel();
    // The first tile's x is read before the drag; the drag must push it more than 50 px right, and
    // the position after the drag is what a restart has to restore.
    float x0 = played.tiles[0].getLocation().x;
    game.drag(80, 260, 240, 500);
    float x = played.tiles[0].getLocation().x, y = played.tiles[0].getLocation().y;
    assertTrue(x > x0 + 50);
    game.tap(48, 693); // Back
    game.waitFor(ScreenName.MAP);
    // Dragging the map right to left scrolls it; the offset is read before leaving so it can be
    // compared after the restart.
    game.drag(400, 300, 100, 300);
    int scrollX = ((HorizontalScrollView) game.find(R.id.map_scroll_view)).getScrollX();
    game.back();
    game.waitFor(ScreenName.MAIN_MENU);
    state.getLevels(false)[9].setState(LevelState.SOLVED, true); // as the play screen records a solve
    // This tap turns master mode on; the same tap after the restart turns it off again, which
    // shows the saved flag came back on and the control toggles it.
    game.tap(175, 525); // Master mode
    game.tap(175, 600); // Settings: sound effects on
    game.idle(300);
    ListView settings = (ListView) game.find(android.R.id.list);
    settings.performItemClick(settings.getChildAt(0), 0, 0);
    game.back();

    game = restart(game);
    state = game.activity.getGameState();
    assertTrue(state.isMasterMode());
    assertTrue(state.getPrefs().isSoundEnabled());
    game.tap(175, 525);
    assertFalse(state.isMasterMode());
    assertEquals(LevelState.SOLVED, state.getLevels(false)[9].getState());
    // The tile position is checked on the level at the same index in getLevels(true), so the test
    // relies on the played level coming from that set.
    Level restored = state.getLevels(true)[played.getLevelIndex()];
    assertEquals(x, restored.tiles[0].getLocation().x, 0.01);
    assertEquals(y, restored.tiles[0].getLocation().y, 0.01);
    game.tap(110, 310);
    game.waitFor(ScreenName.MAP);
    // A positive offset proves the earlier drag really scrolled, so the equality below is not two
    // zeros.
    assertTrue(scrollX > 0);
    assertEquals(scrollX, ((HorizontalScrollView) game.find(R.id.map_scroll_view)).getScrollX());
  }

  @Test
  public void aSolvedLevelReachesTheSavedGameOnSignInAndAFreshInstallLoadsIt() {
    GameDriver game = new GameDriver();
    GameState state = game.activity.getGameState();
    // Level 1 of getLevels(true) is marked solved with a hint used, and the totals are set to 1
    // solved and 3 stars, so the saved game carries all four values.
    state.getLevels(true)[1].setHintUsed(true);
    state.getLevels(true)[1].setState(LevelState.SOLVED, true); // as the play screen records a solve
    state.getPrefs().put("prefTotalNumSolvedLevels", 1);
    state.getPrefs().put("prefTotalStars", 3);
    game = restart(game); // signs in again and writes the save back

    // the same player on a fresh install
    game.activity.finish();
    // The activity is torn down without a new one so that both preference files can be emptied
    // first; the GameDriver made next then has no local progress and can only get level 1 and the
    // star total from the saved game.
    game.controller.pause().stop().destroy();
    Context app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("Tangram_GamePrefs", Context.MODE_PRIVATE).edit().clear().commit();
    PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    game = new GameDriver();
    state = game.activity.getGameState();
    assertEquals(LevelState.SOLVED, state.getLevels(true)[1].getState());
    assertTrue(state.getLevels(true)[1].isHintUsed());
    assertEquals(3, state.getPrefs().getInt("prefTotalStars", 0));
    game.tap(110, 310); // Classic European
    game.waitFor(ScreenName.MAP);
    Bitmap map = ((BitmapDrawable) ((ImageView) game.find(R.id.map_image_map)).getDrawable()).getBitmap();
    Vector2 node = ShapeData.getEuroMapPositions()[1];
    // The test expects the map to show the loaded solve, as a pixel at level 1's node that is
    // mostly green.
    int check = map.getPixel((int) (0.9f * (node.x + 29.75f)), (int) (0.9f * (node.y + 19.75f))); // where MapTest finds it
    assertTrue(Color.green(check) > Color.red(check) && Color.green(check) > Color.blue(check));
  }

  @Test
  public void achievementsUnlockAndShowProgressFromTheCountersAndThoseOfTheAccountUnlockOnSignIn() {
    GameDriver game = new GameDriver();
    AppState prefs = game.activity.getGameState().getPrefs();
    // With 20 levels solved, 120 stars and 3 animal steps, the restart must unlock cleared-20 and
    // stars-100, store cleared-20's preference flag and leave no message on it. Only the next tier
    // shows progress: cleared-50 reads 'You have cleared 20 levels' and stars-250 'You have 120
    // stars', while cleared-100 has no message.
    prefs.put("prefTotalNumSolvedLevels", 20);
    prefs.put("prefTotalStars", 120);
    prefs.put("PREF_ACH_5_ANIMAL_PROGRESS", 3);
    game = restart(game); // GameState builds the achievements from the counters

    Achievement2 cleared20 = achievement("PREF_ACH_CLEARED_LEVELS_20");
    assertTrue(cleared20.isUnlocked());
    assertTrue(prefs.getBoolean("PREF_ACH_CLEARED_LEVELS_20", false));
    assertNull(message(cleared20));
    assertEquals("You have cleared 20 levels", message(achievement("PREF_ACH_CLEARED_LEVELS_50")));
    assertFalse(achievement("PREF_ACH_CLEARED_LEVELS_50").isUnlocked());
    assertNull(message(achievement("PREF_ACH_CLEARED_LEVELS_100")));
    assertTrue(achievement("PREF_ACH_STARS_100").isUnlocked());
    assertEquals("You have 120 stars", message(achievement("PREF_ACH_STARS_250")));
    assertFalse(achievement("PREF_ACH_5_ANIMAL").isUnlocked());
    assertTrue(message(achievement("PREF_ACH_5_ANIMAL")).contains(" 3 "));
    // byId is keyed by the games id, so the loop finds cleared-50's id and unlocks it on the
    // account through the client, away from the local counters.
    for(Map.Entry<String, Achievement2> a : Achievement2.byId.entrySet())
      if(a.getValue() == achievement("PREF_ACH_CLEARED_LEVELS_50"))
        Games.Achievements.unlock(game.client(), a.getKey()); // unlocked on the player's account elsewhere
    // After signing in again the account's unlock is copied in, so cleared-50 counts as unlocked
    // and has its preference flag set although only 20 levels are solved.
    game = restart(game);
    assertTrue(achievement("PREF_ACH_CLEARED_LEVELS_50").isUnlocked());
    assertTrue(game.activity.getGameState().getPrefs().getBoolean("PREF_ACH_CLEARED_LEVELS_50", false));
  }

  @Test
  public void signedOutScoresKeepTheBestPerBoardAndAreSubmittedOnSignIn() {
    GameDriver game = new GameDriver();
    // With the client signed out, each score is held under 'prefScoreToSubmitOnSignIn_' plus the
    // board id. Only the best per board is kept: 120 beats 90, 20 beats -5, and a later 150
    // replaces 120.
    game.client().disconnect();
    String[] boards = game.activity.getLeaderboardIds();
    game.activity.submitScore(boards[0], 120, false);
    game.activity.submitScore(boards[0], 90, false);
    game.activity.submitScore(boards[1], 20, false);
    game.activity.submitScore(boards[1], -5, false);
    AppState prefs = game.activity.getGameState().getPrefs();
    assertEquals(120, prefs.getLong("prefScoreToSubmitOnSignIn_" + boards[0], -1));
    assertEquals(20, prefs.getLong("prefScoreToSubmitOnSignIn_" + boards[1], -1));
    game.activity.submitScore(boards[0], 150, false);
    assertEquals(150, prefs.getLong("prefScoreToSubmitOnSignIn_" + boards[0], -1));
    // Signing in sends the held scores; the default of 0 in the check below means -1 must really
    // be stored, not merely missing. Every id in boards is checked, so each board must end with
    // exactly one score.
    game.client().connect();
    game.idle(100);
    for(String board : boards) {
      assertEquals(-1, prefs.getLong("prefScoreToSubmitOnSignIn_" + board, 0));
      assertEquals(1, Games.Leaderboards.loadPlayerCenteredScores(game.client(), board, 2, 0, 1, true).await().getScores().getCount());
    }
  }

  @Test
  public void theNewLevelNotificationIsScheduledPostedReportedAndClearedUnlessTurnedOff() {
    GameDriver game = new GameDriver();
    Context app = RuntimeEnvironment.getApplication();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Starting the game schedules the alarm 3 × 24 × 3600 × 1000 = 259,200,000 ms (three days)
    // ahead, within one minute.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
    assertEquals(3L * 24 * 3600 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60000);

    // The alarm's saved intent is handed straight to GService, which posts one notification with
    // the first message.
    new GService().onReceive(app, shadowOf(alarm.operation).getSavedIntent()); // the alarm goes off
    assertEquals(1, shadowOf(notifications).size());
    Notification posted = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(GService.messages[0], shadowOf(posted).getContentText());
    Intent open = shadowOf(posted.contentIntent).getSavedIntent();
    // The id carried in the notification's intent must match the id stored as the one currently
    // shown.
    int id = open.getIntExtra("intentExtraNotificationId", -1);
    assertEquals(id, game.activity.getGameState().getPrefs().getInt("currentlyShownNotificationId", -1));
    // Delivering that intent to the running activity must send an analytics event naming the id.
    game.controller.newIntent(open); // the player taps it
    assertEquals("Notification: App opened from notif ID = " + id + ".", last(hits(), "event").get("&ea"));

    // A restart removes the notification, stores -1 as the shown id and schedules the alarm again.
    game = restart(game);
    assertEquals(0, shadowOf(notifications).size());
    assertEquals(-1, game.activity.getGameState().getPrefs().getInt("currentlyShownNotificationId", 0));
    assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    // With new-level notifications turned off, updateNotifications cancels the alarm, and firing
    // the old intent afterwards posts nothing.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.disableNewLevelsNotifications), true).commit();
    game.activity.getServices().updateNotifications();
    assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    new GService().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void unfilledInterstitialsLetCallersGoOnAndItsCountersSetTheInterval() {
    GameDriver game = new GameDriver();
    final boolean[] closed = { false };
    // The InterstitialAd shown here never loads, so showInterstitialAd returns false and never
    // runs the callback; the caller has to go on itself, as the walk to the play screen and back
    // to the map shows.
    assertFalse(game.activity.showInterstitialAd(new GameContext.Callback() {
      public void run() { closed[0] = true; }
    }));
    game.tap(110, 310);
    game.waitFor(ScreenName.MAP);
    game.tap(164, 311);
    game.waitFor(ScreenName.PLAY);
    game.tap(48, 693);
    game.waitFor(ScreenName.MAP);
    assertNotNull(game.find(R.id.map_root));
    assertFalse(closed[0]);

    GameState state = game.activity.getGameState();
    // With no ads shown or clicked the interval is 80000.
    assertEquals(80000, state.computeAdInterval());
    // as the ad service would report one ad shown and clicked twice
    AdListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(game.activity, "interstitialAd"), "listener");
    listener.onAdOpened();
    listener.onAdLeftApplication();
    listener.onAdLeftApplication();
    assertEquals(1, state.getPrefs().getInt("prefNumTimesInterstitialAdShown", 0));
    assertEquals(2, state.getPrefs().getInt("prefNumTimesInterstitialAdClicked", 0));
    // After one show and two clicks the interval is 80000 / (200 / 41.0) = 16400.
    assertEquals((int) (80000 / (200 / 41.0)), state.computeAdInterval());
    assertFalse("no interstitial is loaded", game.activity.canShowAd(80));
  }

  @Test
  public void aFirstRunStoresItsVersionDefaultsAndInstallIdOnce() throws Exception {
    GameDriver game = new GameDriver();
    GameState state = game.activity.getGameState();
    // A first run stores the version code, sets the remote-start flag and the aggressive-ads
    // preference, which starts off false.
    assertEquals(game.activity.getVersionCode(), state.getPrefs().getInt("FirstInstalledGameVersion", -1));
    assertTrue(state.getPrefs().getBoolean("prefWasRemoteConfigRemoteStartEverSet", false));
    assertTrue(state.getPrefs().contains("prefShowAggressiveFullscreenAds"));
    assertFalse(state.isAggressiveAds());
    // The install id is read from the save JSON and must begin with 'InstallID:'.
    String id = new JSONObject(game.activity.buildSaveData()).getString("appInstallUniqueId");
    assertTrue(id.startsWith("InstallID:"));
    // The stored version becomes 45 and aggressive ads are turned on before the restart.
    // Afterwards the first-run steps must not run again: 45 and the flag stay, the interval
    // becomes 45000 and the install id does not change.
    state.getPrefs().put("FirstInstalledGameVersion", 45); // as if installed by an older version
    state.setAggressiveAds(true);

    game = restart(game);
    state = game.activity.getGameState();
    assertEquals(45, state.getFirstInstalledVersion());
    assertTrue(state.isAggressiveAds());
    assertEquals(45000, state.computeAdInterval());
    assertEquals(id, new JSONObject(game.activity.buildSaveData()).getString("appInstallUniqueId"));
  }

  @Test
  public void screenViewsAndEventsReachTheTracker() {
    AnalyticsTools.initialize(RuntimeEnvironment.getApplication());
    // The tracker keeps every hit from earlier in the run, so only hits after this count are
    // checked.
    int before = hits().size();
    GameDriver game = new GameDriver();
    game.tap(110, 310);
    game.waitFor(ScreenName.MAP);
    List<Map<String, String>> sent = hits().subList(before, hits().size());
    List<String> screens = new ArrayList<String>();
    boolean processorEvent = false;
    for(Map<String, String> hit : sent) {
      // Each hit carries the app version and the screen name set on the tracker, so screen views
      // are told apart by '&cd'.
      assertEquals("1.0(50)", hit.get("&av"));
      if("screenview".equals(hit.get("&t")))
        screens.add(hit.get("&cd"));
      processorEvent |= "event".equals(hit.get("&t")) && hit.get("&ea").startsWith("PROC_NUM_");
    }
    // The exact order shows that loading, the main menu and the map each sent one screen view.
    assertEquals("[LOADING, MAIN_MENU, MAP]", screens.toString());
    assertTrue(processorEvent);
  }

  @Test
  public void theRatingDialogKeepsRateNowDontAskAgainAndMaybeLater() {
    GameDriver game = new GameDriver();
    AppState prefs = game.activity.getGameState().getPrefs();
    // Maybe later sets neither flag, and the next request shows no dialog. Don't ask again sets
    // its flag, and then nothing shows.
    assertNotNull(ask(game, AlertDialog.BUTTON_NEUTRAL));
    assertFalse(prefs.getBoolean("DontAskAgainToRateGame", false) || prefs.getBoolean("HasRatedGame", false));
    assertNull(ask(game, 0));
    assertNotNull(ask(game, AlertDialog.BUTTON_POSITIVE));
    assertTrue(prefs.getBoolean("DontAskAgainToRateGame", false));
    assertNull(ask(game, 0));

    // With the flag cleared, the next two requests show nothing and the third does. Rate now
    // records the rating and its time, opens the store page and brings the ask count to 3, after
    // which no dialog shows.
    prefs.put("DontAskAgainToRateGame", false);
    assertNull(ask(game, 0));
    assertNull(ask(game, 0));
    assertEquals("Rate now", ask(game, AlertDialog.BUTTON_NEGATIVE).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    assertTrue(prefs.getBoolean("HasRatedGame", false));
    assertEquals(System.currentTimeMillis(), prefs.getLong("prefRateAttemptTime", 0), 1000);
    assertEquals("market://details?id=com.torderen.tangram2", shadowOf(game.activity).getNextStartedActivity().getDataString());
    assertEquals(3, prefs.getInt("NumTimesAskedToRate", 0));
    assertNull(ask(game, 0));
  }

  /** Asks as the maps do; answers with the given button when the dialog shows, else returns null. */
  private static AlertDialog ask(GameDriver game, int button) {
    // A new latest dialog means this request showed one; the same instance means none was shown. A
    // button value of 0 names no button, so it is passed only where no dialog is expected.
    AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    RatingTools.askUserToRate(game.activity);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    if(dialog == before)
      return null;
    dialog.getButton(button).performClick();
    // Idling lets the click's handler run before the caller checks preferences or started
    // activities.
    game.idle(100);
    return dialog;
  }

  private static GameDriver restart(GameDriver game) {
    // The old activity is finished and taken through pause, stop and destroy, so its saving steps
    // run before the new GameDriver starts another on the same application.
    game.activity.finish();
    game.controller.pause().stop().destroy();
    return new GameDriver();
  }

  private static Achievement2 achievement(String prefKey) {
    // Linear search by preference key; a missing key fails with that key as the message.
    for(Achievement2 a : Achievement2.byId.values())
      if(a.getPrefKey().equals(prefKey))
        return a;
    throw new AssertionError(prefKey);
  }

  private static String message(Achievement2 achievement) {
    // The private message field holds the progress text, which is null when no progress is shown.
    return ReflectionHelpers.getField(achievement, "message");
  }

  private static List<Map<String, String>> hits() {
    Tracker tracker = AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP);
    // getSentHits returns a copy, so each call here is a snapshot of the hits sent so far.
    return tracker.getSentHits();
  }

  private static Map<String, String> last(List<Map<String, String>> hits, String type) {
    // Walks back from the newest hit and returns the latest one of the given type, or null if
    // there is none.
    for(int i = hits.size() - 1; i >= 0; i--)
      if(type.equals(hits.get(i).get("&t")))
        return hits.get(i);
    return null;
  }
}
