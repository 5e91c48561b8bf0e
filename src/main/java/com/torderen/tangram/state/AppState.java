/*
 * Process-wide preference store: a game-state file named "Tangram_GamePrefs" is handed to the
 * PrefsStore base class, while user settings are read separately from the default shared
 * preferences. The singleton must be created once through getInstance with a Context; every later
 * lookup through requireInstance fails until then. Each settings getter reads a key taken from a
 * string resource and supplies its own default when the key is missing.
 */
package com.torderen.tangram.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torderen.PrefsStore;
import com.torderen.tangram2.R;

/**
 * app preferences singleton; settings are read from the default shared preferences
 */
public class AppState extends PrefsStore {

	public static final Integer defaultCoins = 500;
	
	public static boolean enabled = true;
	
	private static AppState instance = null;

	private final Context ctx;

	private final SharedPreferences defaultPrefs;
	
	/**
	 * Only the first Context ever passed is kept; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static AppState getInstance(Context ctx) {
    	if (instance == null) {
    		instance = new AppState(ctx);
    	}
    	return instance;
	}
    
    /**
     * For callers that have no Context; it never creates the instance, it only fails with
     * IllegalStateException when getInstance has not run yet.
     */
    public static AppState requireInstance() {
    	if (instance == null) {
    		throw new IllegalStateException("AppState singleton wasn't initialized yet");
    	}
    	return instance;
    }
	
	private AppState(Context ctx) {
		super(ctx.getSharedPreferences("Tangram_GamePrefs", Context.MODE_PRIVATE));
		this.ctx = ctx;
		this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	public boolean isAutorotateEnabled() {
		return readBoolean(ctx.getString(R.string.enableAutorotateSettings), true);
	}
	
	public boolean isTileOutlineShown() {
		return readBoolean(ctx.getString(R.string.showTileOutlineSettings), true);
	}
	
	public boolean isSoundEnabled() {
		return readBoolean(ctx.getString(R.string.enableSoundSettings), false);
	}
	
	public boolean isBackgroundMusicEnabled() {
		return readBoolean(ctx.getString(R.string.enableBackgroundMusic), true);
	}
	
	public boolean isTimerEnabled() {
		return readBoolean(ctx.getString(R.string.enableTimerSettings), false);
	}
	
	public boolean isAlwaysShowFlipButton() {
		return readBoolean(ctx.getString(R.string.enableAlwaysShowFlipButtonSettings), true);
	}
	
	/**
	 * Inverts the stored show-hint setting, so with no stored value the button counts as shown and
	 * this returns false.
	 */
	public boolean isHintButtonHidden() {
		return !this.readBoolean(ctx.getString(R.string.showHintButtonSettings), true);
	}
	
	public boolean isNewLevelNotificationsDisabled() {
		return this.readBoolean(ctx.getString(R.string.disableNewLevelsNotifications), false);
	}
	
	/**
	 * allows default values
	 */
	private boolean readBoolean(String key, boolean defaultValue) {
		return defaultPrefs.getBoolean(key, defaultValue);
	}
}
