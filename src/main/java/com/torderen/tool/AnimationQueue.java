package com.torderen.tool;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import com.torderen.GameContext.Callback;

/**
 * Animation queue.
 *
 */
public class AnimationQueue {
    /**
     * Every method that touches the list is synchronized except size().
     */
    private LinkedList<Animation> animations = new LinkedList<>();

    /**
     * Interface for an animation added to the queue.
     *
     */
    public interface Animation {
        // Update with the elapsed time.
        public void update(float ms, Canvas g);

        // Whether the animation is completed.
        public boolean isFinished();

        // Returns a callback after the animation is completed.
        public Callback getCallback();
    }

    public synchronized void add(Animation animation) {
        animations.addLast(animation);
    }

    public synchronized void clear() {
        animations.clear();
    }

    public synchronized void update(float ms, Canvas g) {
        if (!animations.isEmpty()) {
            ArrayList<Callback> finished = new ArrayList<>();
            Iterator<Animation> it = animations.iterator();
            while (it.hasNext()) {
                Animation a = it.next();
                // Each animation is updated and, once finished, removed during the same pass.
                a.update(ms, g);
                if (a.isFinished()) {
                    // The animation is removed now; its callback runs after the pass, so a
                    // callback may call add() or clear() on this queue.
                    it.remove();

                    Callback callback = a.getCallback();
                    // Callback.
                    if (callback != null) {
                        finished.add(callback);
                    }
                }
            }
            for (Callback callback : finished) {
                callback.run();
            }
        }
    }

    public int size() {
        return animations.size();
    }
}
