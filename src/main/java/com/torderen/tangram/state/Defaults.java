package com.torderen.tangram.state;

/** Defaults of the game's stored settings. */
public class Defaults {
  /** The default of the "AutoRotationEnabled" pref. */
  public static final boolean AUTO_ROTATION_ENABLED = true;
}
