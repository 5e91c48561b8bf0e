package com.torderen.tangram;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;
import com.torderen.GRendererView;
import com.torderen.tangram2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for GActivity under Robolectric, as a device would: the surface, the
 * frames of the main looper, touches and back. It starts behind the licence check: once GameState
 * is built, the check's posted task is taken off the main queue. The game's background tasks (the
 * Play Games calls) run at once on the main thread, so the step that starts them sees their result.
 */
public class GameDriver {
  /**
   * 16 ms a frame is about 60 frames per second.
   */
  public static final long FRAME_MILLIS = 16;

  public final ActivityController<GActivity> controller;
  public final GActivity activity;
  /**
   * Being static, it holds across tests, so a new application can be told apart from a second
   * driver in the same test.
   */
  private static Object application;

  public GameDriver() {
    forgetAppState();
    forgetPlayGamesOfAnotherTest();
    // Background tasks run synchronously on the calling thread.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    controller = Robolectric.buildActivity(GActivity.class).setup();
    activity = controller.get();
    // The loop runs over a copy, so a callback that adds or removes holder callbacks does not
    // disturb it.
    for(SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(renderer()).getFakeSurfaceHolder().getCallbacks()))
      callback.surfaceCreated(renderer().getHolder());
    // One task at a time until GameState is built, so the check's task cannot run first.
    while(activity.getGameState() == null)
      shadowOf(Looper.getMainLooper()).runOneTask();
    // This must come after the loop above. Before that, the task may not be posted yet.
    dropLicenceCheckTask();
    waitFor(ScreenFactory.ScreenName.MAIN_MENU);
  }

  public GoogleApiClient client() { return ReflectionHelpers.getField(activity, "googleApiClient"); }

  public GRendererView renderer() { return (GRendererView) activity.findViewById(R.id.gameRenderView); }

  /** Lets the main looper run for the given time, frame by frame. */
  public void idle(long millis) {
    // The last slice is shorter: idle(50) runs 16, 16, 16 and 2 ms.
    for(long t = 0; t < millis; t += FRAME_MILLIS)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MILLIS, millis - t)));
  }

  /** Runs frames until the screen is shown and running (at most 5 s of game time). */
  public void waitFor(ScreenFactory.ScreenName name) {
    // 300 frames of 16 ms is 4.8 s of looper time.
    for(int i = 0; i < 300; i++) {
      if(activity.getCurrentScreen() != null && activity.getCurrentScreen().getScreenName() == name && activity.isScreenReady()) {
        // A further 400 ms lets the screen's entry settle before the test acts on it.
        idle(400);
        return;
      }
      idle(FRAME_MILLIS);
    }
    throw new AssertionError("screen " + name + " not reached; now " + (activity.getCurrentScreen() == null ? null : activity.getCurrentScreen().getScreenName()));
  }

  /** A tap on the game view at screen coordinates, then a few frames. */
  public void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    idle(50);
    touch(MotionEvent.ACTION_UP, x, y);
    idle(100);
  }

  /** A one-finger drag on the game view, in steps of a frame. */
  public void drag(float x1, float y1, float x2, float y2) {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    idle(FRAME_MILLIS);
    for(int i = 1; i <= 10; i++) {
      touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
      idle(FRAME_MILLIS);
    }
    touch(MotionEvent.ACTION_UP, x2, y2);
    idle(100);
  }

  /** A touch dispatched through the window, as the screen's views receive it. */
  public void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.getWindow().getDecorView().dispatchTouchEvent(event);
    // The event is recycled only after dispatch returns.
    event.recycle();
  }

  public void back() {
    activity.onBackPressed();
    // This gives 600 ms for the screen change that back starts.
    idle(600);
  }

  /**
   * AppState keeps the first Context it is given, and GameResources the sound pool and player it
   * first builds, for the life of the process; each Robolectric test has a new application, so a
   * new game must not find the last test's.
   */
  private static void forgetAppState() {
    try {
      for(Class<?> c : new Class<?>[] { com.torderen.tangram.state.AppState.class, GameResources.class }) {
        Field instance = c.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes the next use build a fresh one for this test's
        // application.
        instance.set(null, null);
      }
    } catch(ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The Play Games stand-in keeps the player's data for the process; a test's new application is
   * a new device and player, so it starts with none. Installs within one test share it.
   */
  private static void forgetPlayGamesOfAnotherTest() {
    // The same application means the same test. A second driver keeps the Play Games data.
    if(application == RuntimeEnvironment.getApplication())
      return;
    application = RuntimeEnvironment.getApplication();
    ((Map<?, ?>) ReflectionHelpers.getStaticField(Snapshots.class, "store")).clear();
    ((Set<?>) ReflectionHelpers.getStaticField(Achievements.class, "store")).clear();
    ((Map<?, ?>) ReflectionHelpers.getStaticField(Leaderboards.class, "store")).clear();
  }

  /** Takes the task that the licence check posted off the main queue, so it does not fire. */
  public static void dropLicenceCheckTask() {
    try {
      MessageQueue queue = Looper.getMainLooper().getQueue();
      Field head = MessageQueue.class.getDeclaredField("mMessages");
      head.setAccessible(true);
      Field next = Message.class.getDeclaredField("next");
      next.setAccessible(true);
      HashSet<Message> found = new HashSet<Message>();
      // MessageQueue guards its list with its own monitor, so the walk holds it to read a
      // consistent chain.
      synchronized(queue) {
        for(Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m))
          if(m.getCallback() != null && wrapsLicenceCheck(m.getCallback()))
            found.add(m);
      }
      // Removal happens after the walk, because removeCallbacks changes the list being walked.
      for(Message m : found)
        m.getTarget().removeCallbacks(m.getCallback());
    } catch(ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean wrapsLicenceCheck(Runnable runnable) throws IllegalAccessException {
    // A posted Runnable may wrap the task. This looks for a Runnable-typed field that holds it.
    for(Field f : runnable.getClass().getDeclaredFields()) {
      if(!Runnable.class.isAssignableFrom(f.getType()))
        continue;
      f.setAccessible(true);
      Object task = f.get(runnable);
      // A prefix match also catches nested and anonymous classes, whose names begin with the outer
      // class name.
      if(task != null && task.getClass().getName().startsWith("com.torderen.tool.RatingTools"))
        return true;
    }
    return false;
  }

  public View find(int id) { return activity.findViewById(id); }

  /** The game frame with the overlay views drawn on it, as the player sees it. */
  public Bitmap frame() {
    // This is a mutable copy, so the Canvas can draw over it without touching the game's bitmap.
    Bitmap frame = activity.getScreenBitmap().copy(Bitmap.Config.ARGB_8888, true);
    Canvas canvas = new Canvas(frame);
    ViewGroup root = (ViewGroup) find(R.id.rootLayout);
    // Child 0 is left out. Only the later visible children are drawn over the frame.
    for(int i = 1; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      if(child.getVisibility() != View.VISIBLE)
        continue;
      canvas.save();
      canvas.translate(child.getLeft(), child.getTop());
      child.draw(canvas);
      canvas.restore();
    }
    return frame;
  }
}
