/*
 * Asks the player to rate the game, opens store pages, counts days since 2000 and checks the
 * running package name. askUserToRate keeps counters in the game's prefs and shows a three-button
 * dialog only on certain calls. The buttons write the answer back to the same prefs, which later
 * calls read. The package checks report a mismatch through AnalyticsTools and schedule a throwing
 * Runnable via ScreenTools.runDelayed.
 */
package com.torderen.tool;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torderen.GameContext;
import com.torderen.tangram.GActivity;
import com.torderen.tangram.GameResources;
import com.torderen.tangram2.R;

import java.util.Calendar;

public class RatingTools {
	@Deprecated
	public static String pluralSuffix(int number) {
		return (number == 1 ? "" : "s");
	}

	/**
	 * Adds 365 per year since 2000, one more for each leap offset, and the zero-based day of this
	 * year. The test on the offset i matches the test on the year because 2000 is a multiple of
	 * 400. E.g. 2 March 2001 gives 366 + 60 = 426.
	 */
	public static int computeDaysSince2000() {
	    int cal = 0;
	    Calendar d = Calendar.getInstance();
	    int years = d.get(Calendar.YEAR) - 2000;
	    int days = d.get(Calendar.DAY_OF_YEAR) - 1; // Base is Jan 1, or day 1
	    for (int i = 0; i < years; i++) {
	        cal += 365;
	        if((i % 4 == 0 && i % 100 != 0) || i % 400 == 0) {
	            cal++; //accounting for leap years
	        }
	    }
	    cal += days;
	    return cal;
	}
	
	private static int cachedDays = -1;
	
	/**
	 * Computed once per process, so the value does not change after midnight.
	 */
	public static int getCachedDays() {
		if( cachedDays == -1 ) {
			cachedDays = computeDaysSince2000();
		}
		return cachedDays;
	}

	public static void askUserToRate(final GameContext gameContext) {

		if( hasRatedGame(gameContext) || gameContext.getGameState().getPrefs().getBoolean("DontAskAgainToRateGame", false)	) {
			return;
		}
		
		if( gameContext.getGameState().isFullscreenAdShowing() ) {
			// If ads are showing -> don't ask to rate - just log a silent exception
			final IllegalStateException e = new IllegalStateException("Called askUserToRate while showing agressive fullscreen ads!");
			AnalyticsTools.sendException(gameContext.getActivity(), e, false);
			return;
		}
		if( !GameResources.isInitialized() || !GameResources.getInstance().isMidAspect ) {
			return;
		}
		
		// The counter rises on every call that gets here. The dialog shows only when its old value
		// is 0, 2, 5, 10 or 20, so at most five times.
		final int askedToRateNum = gameContext.getGameState().getPrefs().getInt("NumTimesShouldHaveBeenAskedToRate", 0);
		gameContext.getGameState().getPrefs().put("NumTimesShouldHaveBeenAskedToRate", askedToRateNum + 1);
		
		if( askedToRateNum != 0 && askedToRateNum != 2 && askedToRateNum != 5 && askedToRateNum != 10 && askedToRateNum != 20) {
			// ask only on certain times...
			return;
		}
		
		// Counts dialogs actually shown; both button events report this number.
		final int askedToRate = gameContext.getGameState().getPrefs().getInt("NumTimesAskedToRate", 0) + 1;
		gameContext.getGameState().getPrefs().put("NumTimesAskedToRate", askedToRate);
		
		gameContext.getActivity().getString(gameContext.getActivity().getApplicationInfo().labelRes);
		final String topText =  gameContext.getActivity().getString(R.string.r_please_rate_our_game);

		final String midText = 	gameContext.getActivity().getString(R.string.r_good_rating_motivate_us_) + "<br>";

		final String versionName = "v" + gameContext.getVersionName();
		
		// Of the two listeners here, only rateNow resets this flag.
		gameContext.getGameState().setDialogShowing(true);
		
		DialogInterface.OnClickListener rateNow = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameContext.getGameState().setDialogShowing(false);
				gameContext.getGameState().getPrefs().put("HasRatedGame", true);
				((GActivity)gameContext).reducePlayTime(60);
				AnalyticsTools.sendEvent("Clicked 'Rate Now' in dialog (app:" + versionName + ", #timesAsked: " + askedToRate + ").");
				((GActivity)gameContext).setRateAttemptTime(System.currentTimeMillis());
				openMarketPage(gameContext);
			}
		};
		
		DialogInterface.OnClickListener dontAskAgain = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gameContext.getGameState().getPrefs().put("DontAskAgainToRateGame", true);
				AnalyticsTools.sendEvent("Clicked 'Don't ask again.' (app:" + versionName + ", #timesAsked: " + askedToRate + ").");
			}
		};

		// The third button has a null listener, so "maybe later" stores nothing, and a later
		// qualifying call shows the dialog again.
		ScreenTools.showThreeButtonDialog(gameContext, topText, midText, true,
				
				gameContext.getActivity().getString(R.string.r_dont_ask_again), dontAskAgain,
				gameContext.getActivity().getString(R.string.r_rate_now), rateNow,
				gameContext.getActivity().getString(R.string.r_maybe_later), null
				
				);
	}

	public static boolean hasRatedGame(GameContext gameContext) {
		return gameContext.getGameState().getPrefs().getBoolean("HasRatedGame", false );
	}
	
	/**
	 * Tries the market scheme first and falls back to the web page when no activity handles it.
	 */
	public static void openMarketPage(GameContext gameContext) {
		String packageName = gameContext.getActivity().getPackageName();
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);

		goMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK| Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
		try {
			gameContext.getActivity().startActivity(goMarket);
		} catch (ActivityNotFoundException e) {
			gameContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + gameContext.getActivity().getPackageName())));
		}
	}

	/**
	 * result is appended to the query unchanged; null adds nothing.
	 */
	public static void openStorePage(GameContext gameContext, String packageName, String result) {
		Uri uri = Uri.parse("market://details?id="+packageName+(result == null ? "" : result));
		Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
		
		goMarket.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK| Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET );
		try {
			gameContext.getActivity().startActivity(goMarket);
		} catch (ActivityNotFoundException e) {
			gameContext.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + (result == null ? "" : result))));
		}
		
	}

	private static boolean hackingDetected = false;
	
	/**
	 * Builds the expected package prefix at runtime. If the running package name does not contain
	 * it, it reports the name, sets hackingDetected and schedules a Runnable 0 to 5 s later that
	 * throws one of several exceptions.
	 */
	public static synchronized void verifyPackageName(final GameContext gameContext ) {
		final String correctPackageName = ("com" + (Math.random() > -1 ? ".lit" : "a") + (Math.random() > -1 ? "tlebe" : "b") + (Math.random() > -1 ? "arga" : "c") + (Math.random() > -1 ? "mes." : "d")); 
		final String packageName = gameContext.getActivity().getPackageName();
		
		if( !packageName.contains(correctPackageName) ) {
			AnalyticsTools.sendException( gameContext.getActivity(), new NullPointerException("HACKING ATTEMPT: " + packageName), true );
			hackingDetected = true;
			
			Runnable r = new Runnable() {
				@Override public void run() {
					switch( (int)(Math.random()*5) ) {
					case 0: case 1: {
						throw new NullPointerException();
					}
					case 2: {
						throw new IndexOutOfBoundsException();
					}
					case 3: {
						throw new OutOfMemoryError();
					}
					case 4: {
						throw new IllegalThreadStateException();
					}
					default: {
						if( Math.random() > 0.95d ) {
							ScreenTools.showToast(gameContext.getActivity(), "HACKED VERSION DETECTED! REPORT WAS SENT!");
						}
						break;
					}}

				}
			};
			ScreenTools.runDelayed(r, (int)(Math.random()*5000), false, gameContext );
		}
	} 
	
	public static boolean isHackingDetected() {
		return hackingDetected;
	}
	
	/**
	 * Hashes the package name the way String.hashCode does and compares it with a fixed value. ok
	 * is true exactly when they differ; failures while reporting are ignored.
	 */
	public static synchronized boolean isHackedPackage(GameContext gameContext) {
		boolean ok = false;
		
		final String packageName = gameContext.getActivity().getPackageName();
		char[] p = packageName.toCharArray();
		int hash = 0;
		for( int i = 0; i < p.length; i++ ) {
			hash = hash * 31 + p[i];   
		}
		if( hash != -564873154 ) {
		
			ok = true;
			
			try {
				// add debugging info for the hacking pack
				AnalyticsTools.sendEvent("Hacked version running with package = " + packageName, "HACKING DETECTED");
				AnalyticsTools.sendException(gameContext.getActivity(), new IllegalStateException("Hacked version running with package = " + packageName), true);
			} catch( Exception e ) { }
		}
		
		return ok;
	}

	/**
	 * Logs the event, then schedules a Runnable that throws NullPointerException after 1000 ms.
	 */
	public static void crashHackedApp(GameContext gameContext) {
		AnalyticsTools.sendEvent("Crashing hacked version of app (pack=" + gameContext.getActivity().getPackageName() + ")", "HACKING DETECTED");
		Runnable r = new Runnable() {
			@Override public void run() {
				throw new NullPointerException();
			}
		};
		ScreenTools.runDelayed(r, 1000, false, gameContext);
	}
}
