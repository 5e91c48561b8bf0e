package com.torderen;

import com.torderen.tangram.ScreenFactory;

/** Hands AbGActivity the screen for a name. */
public interface ScreenProvider {
  /**
   * ScreenFactory creates the screen on the first call and returns that same one afterwards.
   */
  BaseScreen getScreen(ScreenFactory.ScreenName name);
}
