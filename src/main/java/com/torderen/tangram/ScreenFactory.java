/*
 * Maps each ScreenName to one screen instance, built on first request and cached in an EnumMap, so
 * every later request returns that same object with its state. getScreen is synchronized, so two
 * threads asking for a new name at once still get a single instance.
 */
package com.torderen.tangram;

import com.torderen.BaseScreen;
import com.torderen.GameContext;
import com.torderen.LoadingScreen;
import com.torderen.ScreenProvider;
import com.torderen.tangram.screen.PromoScreen;
import com.torderen.tangram.screen.v1.ArtGroupsScreen1;
import com.torderen.tangram.screen.v1.ArtLevelsScreen1;
import com.torderen.tangram.screen.v1.MainMenuScreen1;
import com.torderen.tangram.screen.v1.MapScreen1;
import com.torderen.tangram.screen.v1.PlayScreen1;

import java.util.EnumMap;

/**
 * Creates each screen of a screen set once, when it is first asked for (the screens other than
 * LOADING need GameResources, which the loading screen sets up).
 */
public class ScreenFactory implements ScreenProvider {

  public enum ScreenName { LOADING, MAIN_MENU, MAP, ART_GROUPS, ART_LEVELS, PLAY, PROMO }

  /** FIRST_SET: the v1 screens. */
  public enum ScreenSet { FIRST_SET }

  private final GameContext context;
  private final ScreenSet screenSet;
  /**
   * One entry per name that has been asked for; entries are never removed.
   */
  private final EnumMap<ScreenName, BaseScreen> screens = new EnumMap<ScreenName, BaseScreen>(ScreenName.class);

  public ScreenFactory(GameContext context, ScreenSet screenSet) {
    this.context = context;
    this.screenSet = screenSet;
  }

  public ScreenSet getScreenSet() { return screenSet; }

  @Override
  public synchronized BaseScreen getScreen(ScreenName name) {
    // The first getScreen(PLAY) misses here, builds a PlayScreen1 and stores it; a later
    // getScreen(PLAY) returns that stored object.
    BaseScreen screen = screens.get(name);
    if(screen == null) {
      screen = create(name);
      screens.put(name, screen);
    }
    return screen;
  }

  private BaseScreen create(ScreenName name) {
    switch(name) {
      case LOADING: return new LoadingScreen(context);
      case MAIN_MENU: return new MainMenuScreen1(context);
      case MAP: return new MapScreen1(context);
      case ART_GROUPS: return new ArtGroupsScreen1(context);
      case ART_LEVELS: return new ArtLevelsScreen1(context);
      case PLAY: return new PlayScreen1(context);
      case PROMO: return new PromoScreen(context);
      // This is reached only by a ScreenName value that has no case above; the message names the
      // screen set.
      default: throw new IllegalArgumentException("No screen " + name + " in " + screenSet);
    }
  }
}
