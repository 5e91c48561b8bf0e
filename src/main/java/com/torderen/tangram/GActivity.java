package com.torderen.tangram;

import android.content.res.Resources;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.torderen.AbGActivity;
import com.torderen.tangram.state.Achievement2;
import com.torderen.tangram.state.AppState;
import com.torderen.tool.AnalyticsTools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tangram game's activity, the program's start: it sizes the 480x720 layout, and ties saved
 * games, achievements and leaderboards to the game state.
 */
public class GActivity extends AbGActivity {

  /** Leaderboards: total stars, and solved levels. */
  private static final String[] LEADERBOARD_IDS = { "leaderboard_total_stars", "leaderboard_solved_levels" };

  /** The values a remote config would set, stored as the defaults of a first run. */
  public static void setRemoteConfigDefaults(AppState prefs) {
    // Only this one setting has a default here; it is off.
    prefs.put("prefShowAggressiveFullscreenAds", false);
  }

  /**
   * isLandscape true: the scale of the 480 units wide layout on this screen; false: the display
   * density.
   */
  @Override
  public float computeScale(boolean isLandscape, Resources resources, float screenWidth) {
    // A screen 960 pixels wide gives a landscape scale of 2.0.
    return isLandscape ? screenWidth / 480f : resources.getDisplayMetrics().density;
  }

  /** The player left to rate the game: that time does not count toward the next interstitial. */
  public void reducePlayTime(int seconds) {
    // Moves the start of the ad interval later: 30 seconds away adds 30000 ms.
    adIntervalStart += seconds * 1000L;
  }

  public void setRateAttemptTime(long timeMillis) {
    getGameState().getPrefs().put("prefRateAttemptTime", timeMillis);
  }

  /** Unlocks here what was unlocked on the server, and on the server what was unlocked here. */
  @Override
  protected void onAchievementsLoaded(AchievementBuffer achievements) {
    for(int i = 0; i < achievements.getCount(); i++) {
      Achievement loaded = achievements.get(i);
      Achievement2 local = Achievement2.byId.get(loaded.getAchievementId());
      // Achievements the game does not know are skipped.
      if(local == null)
        continue;
      // The server's unlock wins; an achievement unlocked here is never locked again by the
      // server's state.
      if(loaded.getState() == Achievement.STATE_UNLOCKED)
        local.setUnlocked(true);
      else if(local.isUnlocked())
        unlockAchievement(loaded.getAchievementId());
    }
  }

  /** Takes the saved game when it is better than the progress here. */
  @Override
  protected void onSavedGameRead(String saveData) {
    try {
      JSONObject save = new JSONObject(saveData);
      // The saved game replaces the progress here unless isBetterSave prefers the progress here.
      if(!getGameState().isBetterSave(getGameState().toSaveJson(), save))
        getGameState().loadFromJson(save);
    } catch(JSONException e) {
      // An unreadable save is reported and the progress here is kept.
      AnalyticsTools.sendException(this, e, false);
    }
  }

  @Override
  protected boolean isNewerSave(String first, String second) {
    try {
      return getGameState().isBetterSave(new JSONObject(first), new JSONObject(second));
    } catch(JSONException e) {
      // An unreadable save never counts as newer.
      return false;
    }
  }

  @Override
  protected void onSignedIn() { }

  @Override
  protected boolean shouldLoadSavedGame() { return true; }

  @Override
  protected String buildSaveData() { return getGameState().toSaveJson().toString(); }

  @Override
  protected String[] getLeaderboardIds() { return LEADERBOARD_IDS; }

  @Override
  protected void onScoresUpdated() { }
}
