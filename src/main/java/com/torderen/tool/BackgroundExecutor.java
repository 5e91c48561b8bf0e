/*
 * Runs background Runnables on one shared fixed-size thread pool that is built on the first init
 * call; get throws until init has run. Each pool thread lowers its own priority before running its
 * work. An uncaught throwable on a pool thread is reported through AnalyticsTools with the
 * Activity most recently passed to init.
 */
package com.torderen.tool;

import android.app.Activity;
import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton; the ThreadPoolExecutor is created once and kept on later init calls.
 */
public class BackgroundExecutor
{
	private final ThreadPoolExecutor executor;
	/**
	 * Static so the uncaught-exception handler reads the latest Activity; each init call replaces
	 * it, while the pool stays the same.
	 */
	private static Activity activity;
	private static BackgroundExecutor instance;

	private BackgroundExecutor() {
		final int proc = Runtime.getRuntime().availableProcessors();
		final ThreadFactory threadFactory = Executors.defaultThreadFactory();
		final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum size both equal the processor count, so with the unbounded queue extra
		// tasks wait instead of adding threads; the five-minute keep-alive only affects threads
		// above the core size.
		executor = new ThreadPoolExecutor(proc, proc, 5 * 60, TimeUnit.SECONDS, queue, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				Thread t = threadFactory.newThread(new Runnable() {
					@Override
					public void run() {
						// Runs on t, so it sets t's priority.
						Process.setThreadPriority(1);
						r.run();
					}
				});
				t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread t, Throwable e) {
						// Errors such as OutOfMemoryError are wrapped, as sendException takes an Exception.
						AnalyticsTools.sendException(activity, e instanceof Exception ? (Exception)e : new RuntimeException(e), true);
					}
				});
				return t;
			}
		});
	}

	public static void init(final Activity activity) {
		if (instance == null) {
			instance = new BackgroundExecutor();
		}
		BackgroundExecutor.activity = activity;
	}

	public static BackgroundExecutor get() {
		if (instance == null) {
			throw new IllegalStateException("Call init() before calling get()");
		}
		return instance;
	}

	public void execute(final Runnable r) {
		if (r == null) {
			throw new IllegalArgumentException();
		}
		executor.execute(r);
	}
}
