/*
 * Defines the game's fixed set of achievements, each built as an anonymous subclass whose
 * checkProgress override reads counters from AppState and either sets a progress message or
 * unlocks itself. Unlocked flags persist in AppState under each achievement's pref key, loaded in
 * the constructor and written back only on change. createAll needs both the AppState singleton and
 * GActivity to be ready, because it resolves string resources and the constructor reads
 * preferences. It pairs the achievements with achievementIds by position and registers them in the
 * static byId map.
 */
package com.torderen.tangram.state;

import android.content.Context;

import com.torderen.tangram.GActivity;
import com.torderen.tangram2.R;

import java.util.HashMap;

public abstract class Achievement2 {

	/** achievement ids, in the order of createAll() */
	private static final String[] achievementIds =  {
			"CgkI1OTntbATEAIQAg",
			"CgkI1OTntbATEAIQAw",
			"CgkI1OTntbATEAIQBA",
			"CgkI1OTntbATEAIQBQ",
			"CgkI1OTntbATEAIQBg",
			"CgkI1OTntbATEAIQBw",
			"CgkI1OTntbATEAIQCA",
			"CgkI1OTntbATEAIQCQ",
			"CgkI1OTntbATEAIQCg",
			"CgkI1OTntbATEAIQCw",
			"CgkI1OTntbATEAIQDA",
			"CgkI1OTntbATEAIQDQ",
			"CgkI1OTntbATEAIQDg",
			"CgkI1OTntbATEAIQDw",
			"CgkI1OTntbATEAIQEA",
			"CgkI1OTntbATEAIQEQ",
			"CgkI1OTntbATEAIQEg",
			"CgkI1OTntbATEAIQEw",
			"CgkI1OTntbATEAIQFA",
			"CgkI1OTntbATEAIQFQ",
			"CgkI1OTntbATEAIQFg"
	};
	
	/**
	 * Filled only by createAll, keyed by the entry of achievementIds at the same position; calling
	 * createAll again replaces every entry with fresh objects.
	 */
	public static final HashMap<String, Achievement2> byId = new HashMap<String, Achievement2>();

	/**
	 * Assigned only in createAll's registration loop, so it stays null on an instance built any
	 * other way.
	 */
	private String key;
	
	private String message = null;
	
	private final String name;
	private final String description;
	private final String prefKey;
	private final int points;

	/**
	 * Mirrors the boolean stored under prefKey; setUnlocked keeps the two in step.
	 */
	private boolean unlocked;
	
	public Achievement2(String name, String description, String prefKey, int points) {
		this.name = name;
		this.description = description;
		this.prefKey = prefKey;
		this.points = points;
		
		// requireInstance throws IllegalStateException when AppState is not yet created, so no
		// achievement can be constructed before that.
		this.unlocked = AppState.requireInstance().getBoolean(getPrefKey(), false);
		// The override runs during this superclass constructor, before the anonymous subclass
		// finishes initializing, so overrides must rely only on AppState and the superclass state
		// set above.
		checkProgress();
	}
	
	public final String getPrefKey() {
		return prefKey;
	}
	
	public final boolean isUnlocked() {
		return unlocked;
	}
	
	public final void setUnlocked(boolean unlocked) {
		// Skipping equal values avoids a preference write when checkProgress unlocks an already
		// unlocked achievement again.
		if (this.unlocked != unlocked) {
			this.unlocked = unlocked;
			AppState.requireInstance().put(getPrefKey(), unlocked);
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Does nothing by default, so achievements without an override are only unlocked by some other
	 * caller of setUnlocked.
	 */
	public void checkProgress() {}

	public static Achievement2[] createAll() {
		final Context ctx = GActivity.getInstance().getActivity();
		Achievement2[] achievements = {
			new Achievement2(ctx.getString(R.string.ach_china_shield),
					ctx.getString(R.string.ach_china_shield_description),
					"PREF_ACH_CHINA_SHIELD", 200) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_euro_shield),
					ctx.getString(R.string.ach_euro_shield_description),
					"PREF_ACH_EURO_SHIELD", 200) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_high_five),
					ctx.getString(R.string.ach_high_five_description),
					"PREF_ACH_5_ANIMAL", 500) {

				// Reads a separate counter stored under the pref key plus "_PROGRESS", for example
				// "PREF_ACH_5_ANIMAL_PROGRESS", and only builds a message; it never unlocks the
				// achievement itself.
				@Override
				public void checkProgress() {
					if (!isUnlocked()) {
						int num = AppState.requireInstance().getInt(getPrefKey() + "_PROGRESS", 0);
						// Counts of 0 or 1 leave the message unchanged.
						if (num > 1) {
							Context ctx = GActivity.getInstance().getActivity();
							setMessage(ctx.getString(R.string.ach_you_cleared_x_animal_levels_A) + " " + num + " "
									+ ctx.getString(R.string.ach_you_cleared_x_animal_levels_B));
						}
					}
				}
			},
				
			new Achievement2(ctx.getString(R.string.ach_people_skills),
					ctx.getString(R.string.ach_people_skills_description),
					"PREF_ACH_ALL_PEOPLE", 2000) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_capture_a_flag),
					ctx.getString(R.string.ach_capture_a_flag_description),
					"PREF_ACH_CAPTURE_A_FLAG", 1000) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_art_guru),
					ctx.getString(R.string.ach_art_guru_description),
					"PREF_ACH_ART_GURU", 2000) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_master_mode),
					ctx.getString(R.string.ach_master_mode_description),
					"PREF_ACH_MASTER_MODE", 250) {
			},
				
			new Achievement2(ctx.getString(R.string.ach_clear_20_levels),
					ctx.getString(R.string.ach_clear_20_levels_description),
					"PREF_ACH_CLEARED_LEVELS_20", 200) {
				
				// The level tiers share the "prefTotalNumSolvedLevels" counter with adjacent
				// ranges [0,20), [20,50), [50,100), [100,250) and [250,800), so at most one tier
				// shows a progress message while every lower tier is unlocked.
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateLevelProgress(this, state.getInt("prefTotalNumSolvedLevels", 0), 0, 20);
				}
			},
			new Achievement2(ctx.getString(R.string.ach_clear_50_levels),
					ctx.getString(R.string.ach_clear_50_levels_description),
					"PREF_ACH_CLEARED_LEVELS_50", 500) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateLevelProgress(this, state.getInt("prefTotalNumSolvedLevels", 0), 20, 50);
				}
			},
			
			new Achievement2(ctx.getString(R.string.ach_clear_100_levels),
					ctx.getString(R.string.ach_clear_100_levels_description),
					"PREF_ACH_CLEARED_LEVELS_100", 1000) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateLevelProgress(this, state.getInt("prefTotalNumSolvedLevels", 0), 50, 100);
				}
			},
				
			new Achievement2(ctx.getString(R.string.ach_clear_250_levels),
					ctx.getString(R.string.ach_clear_250_levels_description),
					"PREF_ACH_CLEARED_LEVELS_250", 2500) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateLevelProgress(this, state.getInt("prefTotalNumSolvedLevels", 0), 100, 250);
				}
			},
			
			new Achievement2(ctx.getString(R.string.ach_clear_800_levels),
					ctx.getString(R.string.ach_clear_800_levels_description),
					"PREF_ACH_CLEARED_LEVELS_800", 8000) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateLevelProgress(this, state.getInt("prefTotalNumSolvedLevels", 0), 250, 800);
				}
			},
			
			new Achievement2(ctx.getString(R.string.ach_100_stars),
					ctx.getString(R.string.ach_100_stars_description),
					"PREF_ACH_STARS_100", 1000) {
				
				// The star tiers use "prefTotalStars" with the ranges [0,100), [100,250),
				// [250,1000) and [1000,2500), matching the level tiers' scheme.
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateStarProgress(this, state.getInt("prefTotalStars", 0), 0, 100);
				}
			},
				
			new Achievement2(ctx.getString(R.string.ach_250_stars),
					ctx.getString(R.string.ach_250_stars_description),
					"PREF_ACH_STARS_250", 2500) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateStarProgress(this, state.getInt("prefTotalStars", 0), 100, 250);
				}
			},
			
			new Achievement2(ctx.getString(R.string.ach_1000_stars),
					ctx.getString(R.string.ach_1000_stars_description),
					"PREF_ACH_STARS_1000", 5000) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateStarProgress(this, state.getInt("prefTotalStars", 0), 250, 1000);
				}
			},
			
			new Achievement2(ctx.getString(R.string.ach_2500_stars),
					ctx.getString(R.string.ach_2500_stars_description),
					"PREF_ACH_STARS_2500", 10000) {
				
				@Override
				public void checkProgress() {
					AppState state = AppState.requireInstance();
					Achievement2.updateStarProgress(this, state.getInt("prefTotalStars", 0), 1000, 2500);
				}
			},
			
			
			new Achievement2(ctx.getString(R.string.ach_pro),
					ctx.getString(R.string.ach_reach_a_scroll),
					"PREF_ACH_PRO", 500) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_master),
					ctx.getString(R.string.ach_reach_last_scroll_in_chinese_levels),
					"PREF_ACH_MASTER", 1000) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_grandmaster),
					ctx.getString(R.string.ach_clear_all_european_levels),
					"PREF_ACH_GRANDMASTER", 2000) {
			},
				
			new Achievement2(ctx.getString(R.string.ach_legend),
					ctx.getString(R.string.ach_clear_all_levels_in_regular_mode),
					"PREF_ACH_LEGEND", 10000) {
			},
			
			new Achievement2(ctx.getString(R.string.ach_ruler_or_the_universe),
					ctx.getString(R.string.ach_clear_all_levels_in_master_mode),
					"PREF_ACH_RULER", 10000) {
			},
		};
		
		// register by id
		
		for (int i = 0; i < achievements.length; i++) {
			// This array and achievementIds have the same length, 21; adding an achievement
			// without an id at the same position makes this line throw
			// ArrayIndexOutOfBoundsException.
			achievements[i].key = achievementIds[i]; 
			byId.put(achievementIds[i], achievements[i]);
		}
		
		return achievements;
	}

	/**
	 * sets the progress message while value is in [min, max), unlocks the achievement once value reaches max
	 */
	private static void updateLevelProgress(Achievement2 achievement, int value, int min, int max) {
		if (value >= min && value < max) {
			if (value > 1) {
				Context ctx = GActivity.getInstance().getActivity();
				achievement.setMessage(ctx.getString(R.string.ach_you_cleared_x_levels_A) + " " + value + " "
						+ ctx.getString(R.string.ach_you_cleared_x_levels_B));
			}
		} else if (value >= max) {
			achievement.setMessage(null);
			// Called on every check after the threshold is reached, but setUnlocked writes
			// preferences only the first time.
			achievement.setUnlocked(true);
		}
	}

	/**
	 * sets the progress message while value is in [min, max), unlocks the achievement once value reaches max
	 */
	private static void updateStarProgress(Achievement2 achievement, int value, int min, int max) {
		if (value >= min && value < max) {
			if (value > 1) {
				Context ctx = GActivity.getInstance().getActivity();
				achievement.setMessage(ctx.getString(R.string.ach_you_have_x_stars_A) + " " + value + " "
						+ ctx.getString(R.string.ach_you_have_x_stars_B));
			}
		} else if (value >= max) {
			achievement.setMessage(null);
			achievement.setUnlocked(true);
		}
	}
}
