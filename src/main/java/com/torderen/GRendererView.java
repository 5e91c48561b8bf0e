package com.torderen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torderen.tool.Vector2;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The view the game is drawn on. Its frame loop runs the current screen's update and draw into
 * AbGActivity's screen bitmap and posts that bitmap to the surface; its touches go to the
 * screens through the EventsHandler.
 */
public class GRendererView extends SurfaceView implements Runnable {

  /**
   * The next frame is posted 16 ms after this one ends, so frames come at most about 60 times a
   * second, fewer when a frame takes long.
   */
  private static final long FRAME_MILLIS = 16;

  private final EventsHandler events = new EventsHandler();
  /**
   * Frames run on the main thread, the same one that delivers touches and owns the views, so
   * screens may change views from update.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean running = false;
  private long lastFrameTime;
  /**
   * Volatile so that a callback set on another thread is seen by the next frame.
   */
  private volatile GameContext.Callback onDrawFrameCallbackOnce;

  public GRendererView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventsHandler getEventsHandler() { return events; }

  /** Runs the callback once, after the next frame has been drawn. */
  public void setOnDrawFrameCallbackOnce(GameContext.Callback callback) { onDrawFrameCallbackOnce = callback; }

  public void resume() {
    // Without this guard a second resume would start a second chain of frames and double the rate.
    if(!running) {
      running = true;
      // Taken afresh so that the first delta after a pause does not include the time spent paused.
      lastFrameTime = SystemClock.uptimeMillis();
      handler.post(this);
    }
  }

  public void pause() {
    running = false;
    // Drops the frame already posted; running set to false also stops one that still runs.
    handler.removeCallbacks(this);
  }

  /** One frame: the touches that arrived, update, draw, and the frame posted to the surface. */
  @Override
  public void run() {
    if(!running)
      return;
    long now = SystemClock.uptimeMillis();
    // Milliseconds to seconds: 33 ms since the last frame gives a delta of 0.033.
    double delta = (now - lastFrameTime) / 1000.0;
    lastFrameTime = now;
    AbGActivity activity = (AbGActivity) getContext();
    BaseScreen screen = activity.getCurrentScreen();
    // Until the screen is ready the frame only reschedules itself; touches keep waiting in the
    // pending list.
    if(screen != null && activity.isScreenReady()) {
      // Polled before update and cleared after, so a touch that arrives during update waits for
      // the next frame.
      events.pollEvents();
      screen.update(delta);
      events.clearEvents();
      if(screen.draw(delta, activity.getScreenBitmap()))
        refresh();
      // Read once and cleared before running, so the callback may set another one for the next
      // frame.
      GameContext.Callback callback = onDrawFrameCallbackOnce;
      if(callback != null) {
        onDrawFrameCallbackOnce = null;
        callback.run();
      }
    }
    handler.postDelayed(this, FRAME_MILLIS);
  }

  /** Posts the screen bitmap to the surface, if there is one. */
  public void refresh() {
    Bitmap frame = ((AbGActivity) getContext()).getScreenBitmap();
    SurfaceHolder holder = getHolder();
    // Without a valid surface nothing is locked and the frame is dropped.
    Canvas canvas = holder.getSurface() != null && holder.getSurface().isValid() ? holder.lockCanvas() : null;
    if(canvas != null) {
      canvas.drawBitmap(frame, 0, 0, null);
      holder.unlockCanvasAndPost(canvas);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    int index = event.getActionIndex();
    switch(action) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        // A down event belongs to the one pointer at the action index.
        events.add(new EventsHandler.TouchEvent(EventsHandler.TouchType.DOWN, event.getX(index), event.getY(index), event.getPointerId(index)));
        break;
      case MotionEvent.ACTION_MOVE:
        // A move event carries every pointer that is down, so each yields its own MOVE.
        for(int i = 0; i < event.getPointerCount(); i++)
          events.add(new EventsHandler.TouchEvent(EventsHandler.TouchType.MOVE, event.getX(i), event.getY(i), event.getPointerId(i)));
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
      // A cancel counts as a lift, so the pointer leaves pointersDown and its later touches are
      // dropped.
      case MotionEvent.ACTION_CANCEL:
        events.add(new EventsHandler.TouchEvent(EventsHandler.TouchType.UP, event.getX(index), event.getY(index), event.getPointerId(index)));
        break;
    }
    // Returning true keeps the rest of the gesture coming to this view.
    return true;
  }

  /**
   * Touches arrive from the UI side into a pending list; each frame pollEvents moves them to the
   * frame's list, which the screen reads, and the frame loop clears it after update, so each touch
   * reaches a screen once.
   */
  public static class EventsHandler {
    public enum TouchType { DOWN, MOVE, UP }

    public static class TouchEvent {
      public final TouchType type;
      public final float x;
      public final float y;
      public final int pointerId;

      public TouchEvent(TouchType type, float x, float y, int pointerId) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.pointerId = pointerId;
      }

      public Vector2 getPosition() { return new Vector2(x, y); }
    }

    private final ArrayList<TouchEvent> pending = new ArrayList<TouchEvent>();
    private final ArrayList<TouchEvent> frameEvents = new ArrayList<TouchEvent>();
    private final HashSet<Integer> pointersDown = new HashSet<Integer>();

    /** Moves and lifts of a pointer whose touch-down was dropped by reset() are dropped too. */
    public synchronized void add(TouchEvent event) {
      // Only a DOWN registers a pointer; a MOVE or UP of a pointer not registered never reaches
      // pending.
      if(event.type == TouchType.DOWN)
        pointersDown.add(event.pointerId);
      else if(!pointersDown.contains(event.pointerId))
        return;
      if(event.type == TouchType.UP)
        pointersDown.remove(event.pointerId);
      pending.add(event);
    }

    /** Moves the touches that arrived since the last call into this frame's events. */
    public synchronized void pollEvents() {
      frameEvents.addAll(pending);
      pending.clear();
    }

    /** A copy of this frame's events. */
    public synchronized ArrayList<TouchEvent> getEvents() { return new ArrayList<TouchEvent>(frameEvents); }

    public synchronized void clearEvents() { frameEvents.clear(); }

    /** Drops every touch not handled yet. */
    public synchronized void clear() {
      pending.clear();
      frameEvents.clear();
    }

    /** Forgets the fingers that are down, so a gesture begun on one screen does not reach the next. */
    public synchronized void reset() { pointersDown.clear(); }
  }
}
