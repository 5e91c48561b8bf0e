package com.torderen;

import android.content.SharedPreferences;

/**
 * Key-value store over SharedPreferences. Writes made with save set to false wait in one editor
 * until a later write with save set to true, or save(), applies them all.
 */
public class PrefsStore {
  private final SharedPreferences prefs;
  /**
   * One editor shared by every write until save applies it; null when nothing is waiting.
   */
  private SharedPreferences.Editor pending;

  public PrefsStore(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public int getInt(String key, int defaultValue) { return prefs.getInt(key, defaultValue); }
  public long getLong(String key, long defaultValue) { return prefs.getLong(key, defaultValue); }
  public boolean getBoolean(String key, boolean defaultValue) { return prefs.getBoolean(key, defaultValue); }
  public String getString(String key, String defaultValue) { return prefs.getString(key, defaultValue); }
  public boolean contains(String key) { return prefs.contains(key); }

  /**
   * The int, long and boolean puts apply at once, together with any writes still waiting.
   */
  public void put(String key, int value) { putValueWithSave(key, value, true); }

  public void put(String key, long value) {
    edit().putLong(key, value);
    save();
  }

  public void put(String key, boolean value) {
    edit().putBoolean(key, value);
    save();
  }

  public void putString(String key, String value) { putString(key, value, true); }

  /**
   * With save false the value is not read back by the getters until a later save applies it.
   */
  public void putString(String key, String value, boolean save) {
    edit().putString(key, value);
    if(save)
      save();
  }

  public void putValueWithSave(String key, int value, boolean save) {
    edit().putInt(key, value);
    if(save)
      save();
  }

  /** Applies the writes that wait. */
  public synchronized void save() {
    if(pending != null) {
      // apply updates the values in memory at once and writes them to disk in the background.
      pending.apply();
      pending = null;
    }
  }

  /** Forgets the saved progress of one level. */
  public void resetLevel(String levelId) {
    edit().remove(levelId);
    save();
  }

  /** The JSON that Level.saveJson stored under the level's id, or null. */
  public String loadLevelJson(String levelId) { return getString(levelId, null); }

  /**
   * Synchronized with save, so two threads get the same editor and none of their writes is lost.
   */
  private synchronized SharedPreferences.Editor edit() {
    if(pending == null)
      pending = prefs.edit();
    return pending;
  }
}
