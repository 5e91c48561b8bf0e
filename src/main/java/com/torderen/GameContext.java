package com.torderen;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;

import com.google.android.gms.common.api.GoogleApiClient;
import com.torderen.tangram.GameState;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tool.sensor.CompassSensor;

import java.util.ArrayList;

/**
 * What the screens and the game state see of the host activity (AbGActivity).
 */
public interface GameContext extends GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  /** A piece of work run once, for example when an animation or a screen fade ends. */
  interface Callback extends Runnable { }

  /** A piece of work handed to another thread or queue. */
  interface Task extends Runnable { }

  /** Tasks left for the frame loop; the screen that owns the loop runs them. */
  class TaskQueue {
    /**
     * Tasks stay in pending after they run until cleanUp removes them.
     */
    private final ArrayList<Task> pending = new ArrayList<Task>();
    private final ArrayList<Task> done = new ArrayList<Task>();

    public synchronized void post(Task task) { pending.add(task); }

    /** Runs the tasks queued so far; tasks posted while they run wait for the next call. */
    public void runPending() {
      ArrayList<Task> now;
      // Copied under the lock and run outside it, so other threads may post while the tasks run.
      synchronized(this) { now = new ArrayList<Task>(pending); }
      // A second runPending before cleanUp runs these same tasks again.
      for(Task t : now)
        t.run();
      synchronized(this) { done.addAll(now); }
    }

    /** Drops the tasks that have run. */
    public synchronized void cleanUp() {
      // removeAll matches by equals, so it drops every posting of a task object that ran,
      // including a later one of the same object.
      pending.removeAll(done);
      done.clear();
    }
  }

  /** Outside services the screens keep up to date. */
  interface Services {
    /** Schedules or cancels the new-level notification as the settings say. */
    void updateNotifications();

    /** Reads the purchases; with no billing client the player stays unpaid. */
    void updatePurchases();
  }

  Activity getActivity();
  Resources getResources();
  float getScale(boolean isLandscape);
  CompassSensor getCompassSensor();
  void showDialog(Dialog dialog);
  void goBack();
  void switchScreen(ScreenFactory.ScreenName newScreenName);
  BaseScreen getCurrentScreen();
  ScreenFactory.ScreenName getCurrentScreenName();
  int getScreenChangeCount();
  boolean isTrackingEnabled();
  int getVersionCode();
  String getVersionName();
  GameState getGameState();
  GRendererView.EventsHandler getEventsHandler();
  void initializeGameResources();
  boolean showInterstitialAd(Callback onClosedCallback);
  boolean canShowAd(int withinSeconds);
  TaskQueue getTaskQueue();
  Services getServices();
}
