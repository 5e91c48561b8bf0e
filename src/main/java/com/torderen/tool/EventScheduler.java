/*
 * Runs tasks on a clock that only moves when advance is called. Tasks sit in a TreeMap keyed by
 * their due time in seconds, so they fire in time order.
 */
package com.torderen.tool;

import com.torderen.GameContext;

import java.util.TreeMap;

public class EventScheduler
{
	private double currentTime = 0;
	private TreeMap<Double, ScheduledTask> tasks = new TreeMap<Double, ScheduledTask>();
		
	public void advance(final double dt) {
		this.currentTime += dt;
		while (!tasks.isEmpty() && tasks.firstKey() <= currentTime) {
			tasks.firstEntry().getValue().run();
			tasks.pollFirstEntry();
		}
	}
	
	public void schedule(final ScheduledTask task, final long delayMs) {
		
		if (delayMs <= 0) {
			throw new IllegalArgumentException();
		}
		
		// nudge the delay until the key is free
		double delay = delayMs / 1000.0d;
		// TreeMap keys must be unique, so a clash adds a random amount below 0.0001 s until the
		// time is free.
		while (tasks.containsKey(currentTime + delay)) {
			delay += Math.random()/10000d;
		}
		tasks.put(delay + currentTime, task);
	}

	public interface ScheduledTask extends GameContext.Task { @Override public void run(); }
}
