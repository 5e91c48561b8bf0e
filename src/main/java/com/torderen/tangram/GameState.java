/*
 * Holds the game's session state: the persisted preferences, the master-mode switch and the loaded
 * levels. Levels are kept as separate normal and bonus arrays for the euro set, the china set and
 * each art group. The constructor records the first installed version, seeds remote-config
 * defaults and loads every array. After that, masterMode picks which family getLevels, getSlots
 * and storeLevel use. toSaveJson and loadFromJson turn level states and a few counters into one
 * JSON save and back, isBetterSave ranks two saves, and the ad helpers work from the first
 * installed version and stored ad counts.
 */
package com.torderen.tangram;

import com.torderen.AbGActivity;
import com.torderen.GameContext;
import com.torderen.tangram.state.AppState;
import com.torderen.tangram.state.Achievement2;
import com.torderen.tangram.state.GameMechanics;
import com.torderen.tangram.state.Level;
import com.torderen.tangram.state.Level.LevelGroup;
import com.torderen.tangram.state.Level.LevelState;
import com.torderen.tangram.state.LevelGroupInfo;
import com.torderen.tangram.state.LevelLoader;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.RatingTools;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameState {
    private final GameContext context;
    private final AppState prefs;
    /**
     * masterMode selects the bonus arrays over the normal ones; euroSelected starts true on each
     * construction and is not persisted.
     */
    private volatile boolean masterMode, euroSelected;

    /**
     * Slot list built lazily from the art-group arrays of the current mode; null means it must be
     * rebuilt.
     */
    private volatile LevelGroupInfo[] slotCache;
    private volatile LevelGroupInfo selectedSlot;
    private final GameMechanics mechanics;
    private final Achievement2[] achievements;
    private volatile Level[] euroLevels;
    private volatile Level[] chinaLevels;
    /**
     * Outer index follows the order of LevelGroup.artGroups() at load time, and storeLevel and
     * loadLevelFromJson index it by getArtIndex().
     */
    private volatile Level[][] groupLevels;
    private volatile Level[] euroBonusLevels;
    private volatile Level[] chinaBonusLevels;
    private volatile Level[][] groupBonusLevels;
    private int counter = 0;
    private int firstInstalledVersion = 0;
    private boolean aggressiveAds = false;
    private final boolean allUnlocked;
    private volatile boolean dialogShowing = false;

    public GameMechanics getMechanics() { return this.mechanics; }
    public AppState getPrefs() { return this.prefs; }

    public GameState(final GameContext context) {
        this.context = context;

        this.prefs = AppState.getInstance(context.getActivity());
        this.mechanics = new GameMechanics();

        euroSelected = true;
        masterMode = this.prefs.getBoolean("IsMasterMode", false);

        // -1 marks a first run, so the current version code is recorded once and kept on later
        // starts.
        firstInstalledVersion = this.prefs.getInt("FirstInstalledGameVersion", -1);
        boolean justInstalled = false;
        if (firstInstalledVersion == -1) {
            firstInstalledVersion = context.getVersionCode();
            this.prefs.put("FirstInstalledGameVersion", firstInstalledVersion);
            justInstalled = true;
        }

        if (justInstalled) GActivity.setRemoteConfigDefaults(this.prefs);
        // This runs on the first start that lacks the flag, which can be the same start as a fresh
        // install, so the defaults may be applied twice then.
        if (!this.prefs.getBoolean("prefWasRemoteConfigRemoteStartEverSet", false)) {
            this.prefs.put("prefWasRemoteConfigRemoteStartEverSet", true);
            GActivity.setRemoteConfigDefaults(this.prefs);
        }
        // Installs first made before version 30 keep the non-simple levels.
        boolean useSimpleLevels = (this.firstInstalledVersion >= 30 && shouldUseSimpleLevels());
        // Simple levels start gated behind their links; the others start open.
        allUnlocked = !useSimpleLevels;

        //Load non-bonus levels
        euroLevels = LevelLoader.loadLevels(LevelGroup.EURO, false, false, useSimpleLevels);
        chinaLevels = LevelLoader.loadLevels(LevelGroup.CHINA, false, false, useSimpleLevels);
        final LevelGroup[] g = LevelGroup.artGroups();
        groupLevels = new Level[g.length][];
        for (int i = 0; i < g.length; i++)
            groupLevels[i] = LevelLoader.loadLevels(g[i], false, false, useSimpleLevels);

        //Load bonus levels
        euroBonusLevels = LevelLoader.loadLevels(LevelGroup.EURO, false, true, useSimpleLevels);
        chinaBonusLevels = LevelLoader.loadLevels(LevelGroup.CHINA, false, true, useSimpleLevels);
        groupBonusLevels = new Level[g.length][];
        for (int i = 0; i < g.length; i++)
            groupBonusLevels[i] = LevelLoader.loadLevels(g[i], false, true, useSimpleLevels);

        // Called after every level array is filled; the level loads do not depend on it.
        RatingTools.verifyPackageName(context);

        this.achievements = Achievement2.createAll();
        aggressiveAds = this.prefs.getBoolean("prefShowAggressiveFullscreenAds", false);
    }

    /**
     * Always true, so the useSimpleLevels computed in the constructor follows the first installed
     * version alone.
     */
    public boolean shouldUseSimpleLevels() { return true; }

    /** Rescales the level for the current mode, stores it and returns it */
    public Level resolveLevel(final Level l) {
        // The rescaled copy replaces the stored entry, so later lookups through getLevels or
        // getSlots see it.
        final Level output = LevelLoader.rescaleLevel(l, masterMode);
        storeLevel(output);
        return output;
    }

    public void storeLevel(final Level l) {
        // The target array follows masterMode, so a level must be stored while the mode it was
        // resolved for is still set; groups that are neither euro, china nor art throw.
        if (l.group == LevelGroup.EURO || l.group == LevelGroup.CHINA) getLevels(l.group == LevelGroup.EURO)[l.getLevelIndex()] = l;
        else if (l.group.isArt()) (this.masterMode ? this.groupBonusLevels : this.groupLevels)[l.group.getArtIndex()][l.getLevelIndex()] = l;
        else throw new IllegalStateException(); //not stored!
    }

    public boolean toggleMasterMode() {
        this.masterMode = !this.masterMode;
        // Dropping the cache makes the next getSlots build slots from the other mode's art arrays.
        slotCache = null;
        this.prefs.put("IsMasterMode", this.masterMode);
        return masterMode;
    }
    public boolean isMasterMode() { return this.masterMode; }
    public void setEuroSelected(final boolean euro) { this.euroSelected = euro; }
    public boolean isEuroSelected() { return this.euroSelected; }
    public Level[] getLevels(final boolean euro) { return (this.masterMode ?  euro ? this.euroBonusLevels : this.chinaBonusLevels :
            euro ? this.euroLevels : this.chinaLevels); }
    public void selectSlot(int slotIndex) {
        // Goes through getSlots, so the cache is built if needed; slotIndex must lie within the
        // slot count.
        selectedSlot = getSlots()[slotIndex];
    }

    public LevelGroupInfo getSelectedSlot() {
        return selectedSlot;
        }

    public LevelGroupInfo[] getSlots() {
        if (slotCache == null) slotCache = LevelGroupInfo.createGroups(this.context,
                this.masterMode ? this.groupBonusLevels : this.groupLevels);
        return slotCache;
    }

    public int getFirstInstalledVersion() { return firstInstalledVersion; }

    /** Whether the art levels all start open, so their boards keep no links. */
    public boolean isAllUnlocked() { return allUnlocked; }

    /**
     * Requires the context to be an AbGActivity, or the cast throws.
     */
    public boolean isFullscreenAdShowing() { return ((AbGActivity) context).isInterstitialShowing(); }

    public void setDialogShowing(boolean showing) { dialogShowing = showing; }

    public void setAggressiveAds(boolean enabled) {
        aggressiveAds = enabled;
        prefs.put("prefShowAggressiveFullscreenAds", aggressiveAds);
    }

    /** Interstitial interval in ms, shortened (down to a fifth) the more often ads get clicked */
    public long computeAdInterval() {
        int configValue = isAggressiveAds() ?
                45 * 1000 : 80 * 1000;
        // Click rate in percent, with 40 added to the shown count so early clicks weigh little.
        // Example: 2 clicks over 10 shows gives 200 / 50 = 4, so the interval is 80000 / 4 = 20000
        // ms; no clicks gives a rate of 0, lifted to 1, which keeps the full 80000 ms.
        double clickRate = (100 * prefs.getInt("prefNumTimesInterstitialAdClicked", 0)) / (double)
                (40 + prefs.getInt("prefNumTimesInterstitialAdShown", 0));
        double input = clickRate > 1 ? Math.pow(clickRate, 1) : 1;
        // Capped at 5, so the interval never drops below a fifth: 10 clicks over 60 shows gives a
        // rate of 10, and 80000 / 5 = 16000 ms.
        double x = input > 5 ? 5 : input;
        return (int) (configValue / x);
    }

    /**
     * Installs first made before version 18 get neither standard nor aggressive ads from these two
     * checks.
     */
    public boolean shouldShowStandardAds() { return getFirstInstalledVersion() >= 18 && !isAggressiveAds(); }
    public boolean isAggressiveAds() { return getFirstInstalledVersion() >= 18 && aggressiveAds; }
    public boolean isPremiumUser() { return AbGActivity.adsEnabled; }
    public boolean isTrialUser() { return AbGActivity.legacyUserFlag; }

    public String getOrCreateInstallId() {
        // Created once and stored, so each later call returns the same id.
        String uniqueID = getPrefs().getString("prefUniqueInstallStringId", null);
        if (uniqueID == null) {
            uniqueID = "InstallID:" + UUID.randomUUID().toString();
            getPrefs().putString("prefUniqueInstallStringId", uniqueID);
        }
        return uniqueID;
    }

    public JSONObject toSaveJson()
    {
        JSONObject jsonSave = new JSONObject();
        try
        {
            jsonSave.put("appInstallUniqueId", getOrCreateInstallId());
            jsonSave.put("numStars", prefs.getInt("prefTotalStars", 0));
            jsonSave.put("numCoins", prefs.getInt("prefTotalCoins", AppState.defaultCoins));
            jsonSave.put("totalSolvedLevels", prefs.getInt("prefTotalNumSolvedLevels", 0));
            jsonSave.put("achPeopleSkillsProgress", prefs.getInt("PREF_ACH_ALL_PEOPLE_PROGRESS", 0));
            jsonSave.put("achHighFiveProgress", prefs.getInt("PREF_ACH_5_ANIMAL_PROGRESS", 0));

            JSONArray arrayLevels = new JSONArray();

            // Levels are written china, euro, art groups, then the bonus arrays in the same order;
            // each summary carries its own group, mode and index, so loading does not rely on this
            // order.
            for (Level l : chinaLevels)
                arrayLevels.put(l.toSummaryJson());
            for (Level l : euroLevels)
                arrayLevels.put(l.toSummaryJson());
            for (Level[] group : groupLevels)
                for (Level l : group)
                    arrayLevels.put(l.toSummaryJson());

            for (Level l : chinaBonusLevels)
                arrayLevels.put(l.toSummaryJson());
            for (Level l : euroBonusLevels)
                arrayLevels.put(l.toSummaryJson());
            for (Level[] group : groupBonusLevels)
                for (Level l : group)
                    arrayLevels.put(l.toSummaryJson());

            jsonSave.put("arrayLevels", arrayLevels);
        }
        catch(JSONException e)
        { AnalyticsTools.reportException(AbGActivity.getInstance(),e,false);
        }

        return jsonSave;
    }

    public void loadFromJson(JSONObject jsonSave) throws JSONException {
        prefs.putValueWithSave("prefTotalStars", jsonSave.getInt("numStars"), false);
        prefs.putValueWithSave("prefTotalCoins", jsonSave.getInt("numCoins"), false);
        prefs.putValueWithSave("prefTotalNumSolvedLevels", jsonSave.getInt("totalSolvedLevels"), false);
        prefs.putValueWithSave("PREF_ACH_ALL_PEOPLE_PROGRESS", jsonSave.getInt("achPeopleSkillsProgress"), false);
        // Only the last counter passes true to the save flag.
        prefs.putValueWithSave("PREF_ACH_5_ANIMAL_PROGRESS", jsonSave.getInt("achHighFiveProgress"), true);

        JSONArray arrayLevels = jsonSave.getJSONArray("arrayLevels");

        for (int i=0; i<arrayLevels.length(); i++)
            loadLevelFromJson(arrayLevels.getJSONObject(i), i % 100 == 99);
        prefs.save();
    }

    private void loadLevelFromJson(JSONObject jsonLevelData, boolean saveNow) throws JSONException {

        // valueOf throws IllegalArgumentException for a name that matches no constant, which stops
        // the whole load.
        LevelGroup group = LevelGroup.valueOf(jsonLevelData.getString("g"));
        boolean isBonusLevel = jsonLevelData.getBoolean("m");
        int levelIndex = jsonLevelData.getInt("i");

        LevelState state = LevelState.valueOf(jsonLevelData.getString("s"));
        boolean hintUsed = jsonLevelData.getBoolean("h");

        Level[] levels = null;
        if (group == LevelGroup.CHINA) {
            levels = isBonusLevel ? chinaBonusLevels : chinaLevels;
        }
        else if (group == LevelGroup.EURO) {
            levels = isBonusLevel ? euroBonusLevels : euroLevels;
        }
        else if (group.isArt()) {
            levels = isBonusLevel ? groupBonusLevels[group.getArtIndex()] : groupLevels[group.getArtIndex()];
        }

        // An index past the array's length throws; levels are changed in place, so entries handled
        // before a failure keep their new state.
        Level level = levels[levelIndex];
        level.setHintUsed(hintUsed);
        level.setState(state, false);
        level.saveJson(saveNow);
    }

    public boolean isBetterSave(JSONObject jsonSaveA, JSONObject jsonSaveB) throws JSONException {
        // Compares stars first, then solved levels, then coins. A tie on all three returns true,
        // so save A is kept. Example: 10 stars and 5 solved against 10 stars and 7 solved gives
        // false.
        if (jsonSaveA.getInt("numStars") != jsonSaveB.getInt("numStars"))
            return jsonSaveA.getInt("numStars") > jsonSaveB.getInt("numStars");
        else if (jsonSaveA.getInt("totalSolvedLevels") != jsonSaveB.getInt("totalSolvedLevels"))
            return jsonSaveA.getInt("totalSolvedLevels") > jsonSaveB.getInt("totalSolvedLevels");
        else if (jsonSaveA.getInt("numCoins") != jsonSaveB.getInt("numCoins"))
            return jsonSaveA.getInt("numCoins") > jsonSaveB.getInt("numCoins");
        else
            return true;
    }
}
