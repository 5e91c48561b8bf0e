/*
 * Hosts an Android game: once the render surface exists it draws a loading bitmap, then sets up
 * analytics, language flags, game state, ads, compass sensors and a Play Games client, and runs a
 * stack of screens joined by fades. switchScreen pushes the outgoing screen onto screenStack and
 * goBack pops it. Both clear isScreenReady and set isTransitioning so that onPause and
 * resumeGameLoop leave a screen alone while it fades. After the Games client connects, onConnected
 * loads the saved snapshot, achievements and leaderboard ranks in AsyncTasks and uploads scores
 * stored while signed out. Interstitials are requested, retried after failures and offered only
 * once the play time since adIntervalStart reaches the interval given by GameState.
 */
package com.torderen;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.facebook.CallbackManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.torderen.tangram.GService;
import com.torderen.tangram.GameResources;
import com.torderen.tangram.GameState;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.state.AppState;
import com.torderen.tangram2.R;
import com.torderen.tool.AnalyticsTools;
import com.torderen.tool.BackgroundExecutor;
import com.torderen.tool.RatingTools;
import com.torderen.tool.ScreenTools;
import com.torderen.tool.games.GoogleApiClientUtils;
import com.torderen.tool.sensor.CompassSensor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

/*
 * The main game activity. It handles switching between screens, ads and Google Play Games services.
 */
public abstract class AbGActivity extends Activity implements GameContext
{
  /**
   * Set in onCreate; background tasks and callbacks compare getInstance() with their own activity
   * so that they only report to the activity that is still current.
   */
  private static volatile AbGActivity instance = null;

  /**
   * Registered in onCreate and removed once the delayed initializeGame has run, so only the first
   * surfaceCreated triggers initialization.
   */
  private SurfaceHolder.Callback surfaceCallback;

  /**
   * The next two flags copy this initial value; initializeGame sets all three to false for
   * installs whose first version is below 42.
   */
  public static boolean isNewUser = true;
  public static boolean legacyUserFlag = isNewUser;
  /**
   * Gates initInterstitialAds; requestInterstitialAd and showInterstitialAd throw if an
   * interstitial exists while this is false.
   */
  public static boolean adsEnabled = isNewUser;
  /**
   * Computed again in initializeGame, after the locale may have been switched to English.
   */
  public static boolean isEnglish = true;
  public static boolean isEnglishOrSpanish = true;
  public static boolean isRussian = false;
  /**
   * Read from prefs, where it is decided once per install and then kept.
   */
  private boolean trackGameplayEvents;

  private GRendererView rendererView;

  private CallbackManager facebookCallbackManager;

  /**
   * Pixel size from the default display, taken in onCreate; the width is also the input to
   * computeScale.
   */
  private int screenWidth;
  private int screenHeight;
  
  private Tracker analyticsTracker;

  private ScreenProvider screenFactory;
  /**
   * Holds screens to go back to; the tail is the most recent, and goBack pops from it with
   * removeLast.
   */
  private final LinkedList<BaseScreen> screenStack = new LinkedList<BaseScreen>();
  private volatile BaseScreen currentScreen;
  /**
   * Both switchScreen and goBack set this to the screen being left, so after a change it names the
   * previous screen while currentScreen is the new one.
   */
  private volatile ScreenFactory.ScreenName currentScreenName = ScreenFactory.ScreenName.LOADING;
  /**
   * Seeded with a random int in initializeGame and incremented on each change; int wrap-around
   * only changes the value, which is all a change check needs.
   */
  private volatile int screenChangeCount = 0;
  /**
   * Stays false until initializeGame finishes; resumeGameLoop does nothing before then.
   */
  private boolean isInitialized = false;

  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;
  /**
   * Created only when both sensors exist; otherwise it stays null and getCompassSensor returns
   * null.
   */
  private CompassSensor sensorListener;

  private GameState gameState;

  /**
   * Full-screen ARGB_8888 buffer that the loading screen is drawn into before the game
   * initializes.
   */
  private Bitmap screenBitmap;
  private PopupMenu popupMenu;
  /**
   * showDialog keeps one dialog here, and onStop dismisses it.
   */
  private Dialog currentDialog;

  /**
   * True between onResume and onPause; gates resuming screens, ad retries and showing ads.
   */
  private boolean isResumed;

  /**
   * True only when MobileAds.initialize returned without an exception.
   */
  private boolean adsInitialized = false;
  private InterstitialAd interstitialAd = null;
  /**
   * Set by showInterstitialAd and run from onAdClosed.
   */
  private volatile Callback onAdClosedCallback = null;
  private volatile boolean isInterstitialShowing = false;
  private volatile long lastAdRequestFailTime = 0; // Time of the last failed ad request, used to throttle retries.
  // Play time toward the next interstitial counts from here: the launch, or the last ad shown.
  protected volatile long adIntervalStart = System.currentTimeMillis();

  private RewardedVideoAd rewardedVideoAd = null;

  private volatile Callback pendingCallback = null;
  private volatile long pendingCallbackTime = 0;

  private volatile GoogleApiClient googleApiClient;
  /**
   * True while a resolution started by onConnectionFailed awaits its result, which arrives in
   * onActivityResult under request 9001.
   */
  private boolean isSignInInProgress = false;
  private boolean isSignInRequested = false;
  private boolean hasSignInError = false;
  /**
   * Run once at the end of a sign-in attempt, whether it connected, failed or was cancelled, and
   * then cleared.
   */
  private Callback pendingSignInCallback = null;

  /**
   * Set in onConnected; ScoreCache uses its display name to find the player's own row in
   * leaderboard results.
   */
  private Player currentPlayer;

  private final TaskQueue taskQueue = new TaskQueue();
  /**
   * Last value seen by updateNotifications; it starts false, so the first call reschedules only if
   * notifications are disabled.
   */
  private boolean notificationsDisabled;
  private final Services services = new Services()
  {
    @Override
    public void updateNotifications()
    {
      // The alarm is only set again when the setting changed.
      boolean disabled = gameState.getPrefs().isNewLevelNotificationsDisabled();
      // Example: the pref turns true while this field is false, so the field becomes true and
      // scheduleNotifications runs once; a second call with true does nothing.
      if(disabled != notificationsDisabled)
      {
        notificationsDisabled = disabled;
        GService.scheduleNotifications(AbGActivity.this);
      }
    }

    @Override
    public void updatePurchases()
    {
      // No billing client exists: the player stays unpaid and the ads stay as they are.
    }
  };

  // Saved games
  private final String savedGameSlotName = "PRIMARY_SAVE_GAME_SNAPSHOT_SLOT";
  /**
   * A failed open retries with numTries - 1 and stops at 0, so a first call with 3 makes at most
   * four attempts.
   */
  private final int maxSnapshotRetries = 3;
  
  // Leaderboards
  private final String scorePrefKeyPrefix = "prefScoreToSubmitOnSignIn_";
  /**
   * Created on the first onConnected and kept for later reconnections of this activity.
   */
  private volatile ScoreCache scoreCache;

  /**
   * Caches the player's ranks per leaderboard. Every ID given to the constructor gets its own
   * array, so rankByBoard.get() returns null only for IDs that were not passed in.
   */
  protected class ScoreCache
  {
    private final String[] leaderboardIds;
    // Keys are leaderboard IDs; values hold the player's rank indexed by [timeSpan][collection].
    private final HashMap<String, Integer[][]> rankByBoard;

    /**
     * Pass in all the leaderboard IDs.
     */
    public ScoreCache(String[] leaderboardIds)
    {
      // Rejects a null array or any null ID, since each ID becomes a map key and is passed to
      // leaderboard queries.
      if(leaderboardIds == null)
        throw new IllegalStateException();
      for(int i = 0; i < leaderboardIds.length; i++)
        if(leaderboardIds[i] == null)
          throw new IllegalStateException();
      this.leaderboardIds = leaderboardIds;
      rankByBoard = new HashMap<String, Integer[][]>();
      for(int boardIndex = 0; boardIndex < leaderboardIds.length; boardIndex++)
      {
        String lid = leaderboardIds[boardIndex];
        // Rows are indexed by time span and only spans 1 and 2 are loaded here, so row 0 stays
        // null; every slot is null until a rank is found.
        rankByBoard.put(lid, new Integer[3][2]);
      }
    }

    /**
     * On a background task, runs one blocking query per board for each of time spans 1 and 2 and
     * collections 0 and 1, so three boards make twelve queries, then notifies once. It does
     * nothing when the client is absent or disconnected, or the player's name is unknown.
     */
    public void loadAllScores(GoogleApiClient apiClient)
    {
      if(apiClient != null && apiClient.isConnected())
      {
        new AsyncTask<Void, Void, Void>()
        {
          @Override
          protected Void doInBackground(Void... params)
          {
            try
            {
              String name = null;
              if(currentPlayer != null)
                name = currentPlayer.getDisplayName();
              if(name != null)
              {
                for(int boardIndex = 0; boardIndex < leaderboardIds.length; boardIndex++)
                {
                  String lid = leaderboardIds[boardIndex];
                  Integer[][] r = rankByBoard.get(lid);
                  for(int timeSpan = 1; timeSpan <= 2; timeSpan++)
                    for(int collection = 0; collection <= 1; collection++)
                      loadScoreRank(r, lid, name, timeSpan, collection);
                }
                notifyScoresLoaded();
              }
            }
            catch(Exception e)
            {
              AnalyticsTools.sendException(getInstance(), e, false);
            }
            return null;
          }

        }.execute();
      }
    }

    /**
     * Reloads the player's ranks on one leaderboard. If showToast is true, a toast is shown when
     * the rank at [1][0] improved.
     */
    public void refreshScore(final String leaderboardId, final boolean showToast)
    {
      // Unlike loadAllScores, it does not check the connection itself; loadScoreRank returns null
      // per query when disconnected, and notifyScoresLoaded still runs.
      new AsyncTask<Void, Void, Void>()
      {
        @Override
        protected Void doInBackground(Void... voids)
        {
          try
          {
            String name = null;
            if(currentPlayer != null)
              name = currentPlayer.getDisplayName();
            if(name == null)
              return null;
            Integer[][] rankByTimeSpanAndCollection = rankByBoard.get(leaderboardId);
            // Captured before the reload so the rank at time span 1, collection 0 can be compared
            // after loadScoreRank overwrites that slot.
            Integer prevRank = rankByTimeSpanAndCollection[1][0];
            for(int timeSpan = 1; timeSpan <= 2; timeSpan++)
            {
              for(int collection = 0; collection <= 1; collection++)
              {
                String displayRank = loadScoreRank(rankByTimeSpanAndCollection, leaderboardId, name, timeSpan, collection);

                // Show a toast if the rank improved
                if(showToast && displayRank != null && timeSpan == 1 && collection == 0)
                {
                  Integer newRank = rankByTimeSpanAndCollection[1][0];
                  // A smaller number is a better rank: previous 12, new 9 shows a toast; no
                  // previous rank and a new one also shows it; new 15 does not.
                  if((prevRank == null && newRank != null) || (prevRank != null && newRank < prevRank))
                  {
                    // The toast is only shown when this activity is still the current instance.
                    if(getInstance() == AbGActivity.this)
                      ScreenTools.showToast(AbGActivity.this, Html.fromHtml(getString(2131165525) + " <big><b>" + displayRank + "</b></big>"), true);
                  }
                }
              }
            }
          }
          catch(Exception e)
          {
            AnalyticsTools.sendException(getInstance(), e, false);
          }
          notifyScoresLoaded();
          return null;
        }

      }.execute();
    }

    /**
     * Runs on the calling background thread, so onScoresUpdated is called off the UI thread.
     */
    private void notifyScoresLoaded()
    {
      if(getInstance() == AbGActivity.this)
      {
        onScoresUpdated();
      }
    }

    /**
     * Issues one blocking player-centered query for one result with force reload, scans the
     * returned buffer for the entry whose holder name equals the player's name, stores its rank in
     * [timeSpan][collection] and returns its display rank. It returns null when disconnected, on
     * other status codes, or when no entry matches.
     */
    private String loadScoreRank(Integer[][] rankByTimeSpanAndCollection, String boardId, String playerDisplayName, int timeSpan, int collection)
    {
      String returnValue = null;

      if(isGameConnected())
      {
        Leaderboards.LoadScoresResult r = Games.Leaderboards
          .loadPlayerCenteredScores(googleApiClient, boardId, timeSpan, collection, 1, true)
          .await();

        // Results with status code 3 are read the same way as successful ones.
        if(r.getStatus().isSuccess() || r.getStatus().getStatusCode() == 3)
        {
          LeaderboardScoreBuffer buf = r.getScores();
          if(buf != null)
          {
            for(int i = 0; i < buf.getCount(); i++)
            {
              LeaderboardScore lScore = buf.get(i);
              if(lScore != null && lScore.getScoreHolderDisplayName().equals(playerDisplayName))
              {
                // The rank is stored narrowed from long to int.
                rankByTimeSpanAndCollection[timeSpan][collection] = (int) lScore.getRank();
                returnValue = lScore.getDisplayRank();
              }
            }
          }
          buf.release();
        }

        r.release();
      }

      return returnValue;
    }

  }

  /**
   * Gets the current game activity instance.
   */
  public static AbGActivity getInstance() { return instance; }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Set before super.onCreate so getInstance() returns this activity from then on.
    instance = this;
    isInitialized = false;
    isResumed = false;
    currentScreen = null;
    // Clears screen state in case this object was used before.
    isScreenReady = false;

    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView, which follows below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

    // Get display metrics
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;
    screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

    ScreenTools.setScreenSize(this, screenWidth, screenHeight);

    setContentView(R.layout.game);
    rendererView = (GRendererView) findViewById(R.id.gameRenderView);

    // Draw the loading screen once the surface exists, then initialize the game shortly after.
    surfaceCallback = new SurfaceHolder.Callback()
    {
      @Override
      public void surfaceCreated(SurfaceHolder surfaceHolder)
      {
        // The loading frame is drawn with the landscape scale into screenBitmap, then the view is
        // refreshed to show it.
        LoadingScreen.draw(AbGActivity.this, getScale(true), screenBitmap);
        rendererView.refresh();

        // Initialization is deferred by 50 ms, after the loading frame has been handed to the
        // view.
        ScreenTools.runDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            AbGActivity.this.initializeGame();
            if(surfaceCallback != null)
              rendererView.getHolder().removeCallback(surfaceCallback);
          }
        }, 50, false, AbGActivity.this);
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder surfaceHolder) { }

      @Override
      public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) { }
    };
    rendererView.getHolder().addCallback(surfaceCallback);
  }

  /** Gets the scale at which the screen layout is displayed on the current device. */
  @Override
  public float getScale(boolean isLandscape)
  {
    // The subclass computes the scale from the resources and the pixel width taken in onCreate.
    return computeScale(isLandscape, getResources(), screenWidth);
  }

  // Changes the default locale and the locale of the app's resources.
  private void setLocale(String lang)
  {
    // Changes both the process default locale and the configuration used for resource lookups from
    // here on.
    Locale myLocale = new Locale(lang);
    Locale.setDefault(myLocale);
    Resources res = getBaseContext().getResources();
    Configuration config = res.getConfiguration();
    // setLocale exists on Configuration from API 17; older releases only have the locale field.
    if(Build.VERSION.SDK_INT >= 17)
      config.setLocale(myLocale);
    else
      config.locale = myLocale; // Deprecated, but needed before API 17
    res.updateConfiguration(config, res.getDisplayMetrics());
  }

  private void initializeGame()
  {
    AnalyticsTools.initialize(this); // Enable Google Analytics

    analyticsTracker = AnalyticsTools.getInstance().getTracker(AnalyticsTools.Target.APP);

    try
    {
      // The version string is the versionName followed by the versionCode in parentheses;
      // getVersionCode gives -1 if the package is not found.
      analyticsTracker.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "(" + getVersionCode() + ")");
      analyticsTracker.setAppName(getString(getApplicationInfo().labelRes));
    }
    catch(PackageManager.NameNotFoundException e)
    {
      //
    }

    // Set up before GameState is created below.
    BackgroundExecutor.init(this);

    isEnglish = Locale.getDefault().getLanguage().equals("en");
    isEnglishOrSpanish = Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("es");

    {
      // Users who first installed a version before 42 are switched to English.
      int firstInstalledGameVersion = AppState.getInstance(this).getInt("FirstInstalledGameVersion", -1);
      if(firstInstalledGameVersion != -1 && firstInstalledGameVersion < 42)
        setLocale("en");
      isEnglish = Locale.getDefault().getLanguage().equals("en");
      isEnglishOrSpanish = Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("es");
      isRussian = Locale.getDefault().getLanguage().equals("ru");
    }

    gameState = new GameState(this);

    {
      if(gameState.getPrefs().contains("trackGameplayEventsForThisUser") == false)
      {
        // Stored the first time only: a 5% random draw, or the RatingTools.getCachedDays() test,
        // picks the user.
        gameState.getPrefs().put("trackGameplayEventsForThisUser", Math.random() < 0.05 || RatingTools.getCachedDays() < 6269);
      }
      trackGameplayEvents = gameState.getPrefs().getBoolean("trackGameplayEventsForThisUser", false);
    }

    // Runs before initInterstitialAds, so no interstitial is created for these installs.
    if(gameState.getFirstInstalledVersion() < 42)
    {
      isNewUser = false;
      legacyUserFlag = isNewUser;
      adsEnabled = isNewUser;
    }

    // Initialize ads
    try {
      // On failure adsInitialized stays false and initInterstitialAds returns at once.
      MobileAds.initialize(this, getString(R.string.ad_mob_app_id));
      MobileAds.setAppMuted(true);
      adsInitialized = true;
    } catch(Exception e) {
      AnalyticsTools.sendException(this, new IllegalStateException("MobileAds.initialize() failed", e), false);
    }

    // Create the screen factory and show the loading screen.
    screenFactory = new ScreenFactory(this, ScreenFactory.ScreenSet.FIRST_SET);
    screenChangeCount = new Random().nextInt();
    // currentScreen is still null here, so switchScreen runs the change without a fade.
    switchScreen(ScreenFactory.ScreenName.LOADING);

    // Setup compass sensors
    int sensorRotation = getWindowManager().getDefaultDisplay().getRotation();
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    if(accelerometer != null && magnetometer != null) // Not every device has both sensors.
      sensorListener = new CompassSensor(sensorRotation);

    // Set before resumeGameLoop below so that call can resume the first screen and the sensors.
    isInitialized = true;

    // Clear the currently shown status bar notification.
    {
      // The stored ID is cancelled and reset to -1 so the same notification is not cancelled
      // twice.
      int currentlyShownNotif = gameState.getPrefs().getInt("currentlyShownNotificationId", -1);
      if(currentlyShownNotif != -1)
      {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(currentlyShownNotif);
        gameState.getPrefs().put("currentlyShownNotificationId", -1);
      }
    }

    // Stores the last index of the GService message list.
    gameState.getPrefs().put("prefsLastNotificationId", GService.messages.length - 1);

    // Initialize interstitial ads
    initInterstitialAds();

    // Sign in to Google Play Games; onConnected loads the saved game, the achievements and the ranks.
    googleApiClient = new GoogleApiClient.Builder(this)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this)
      .build();
    googleApiClient.connect();

    // onResume may have run before initialization, when resumeGameLoop did nothing; this call
    // resumes the screen and sensors now.
    resumeGameLoop();
  }

  @Override
  public void onResume() {
    super.onResume();

    rendererView.resume();
    isResumed = true;
    resumeGameLoop();

    GService.scheduleNotifications(this);

    // handleIntent removes the notification extra, so a later onResume with the same intent does
    // not report it again.
    handleIntent(getIntent());

    if(rewardedVideoAd != null)
      rewardedVideoAd.resume(this);
  }

  /*
   * Resumes the current screen and the sensors, but only once the game is initialized and the
   * activity is resumed.
   */
  private void resumeGameLoop()
  {
    // Both parts are needed: initialization may finish while paused, and resuming may come before
    // initialization.
    if(isInitialized && isResumed)
    {
      // Resume the screen only when it is not already running and not transitioning
      if(currentScreen != null && !isScreenReady && !isTransitioning)
      {
        currentScreen.resume();
        isScreenReady = true;
      }

      // Enable compass sensor updates.
      if(accelerometer != null && magnetometer != null)
      {
        // One listener gets both sensors at the UI rate; onPause unregisters it from all of them.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
      }
    }
  }

  @Override
  protected void onActivityResult(int request, int response, Intent data)
  {
    super.onActivityResult(request, response, data);
    try
    {
      switch(request)
      {
        // Handle sign-in
        case 9001:
          // On RESULT_OK the client reconnects and the pending callback fires later in onConnected
          // or onConnectionFailed; on any other result the attempt is over and it fires here.
          isSignInRequested = false;
          isSignInInProgress = false;
          if(response == Activity.RESULT_OK && googleApiClient != null && !googleApiClient.isConnecting() && !googleApiClient.isConnected())
          {
            googleApiClient.connect();
          }
          else
          {
            if(pendingSignInCallback != null)
            {
              pendingSignInCallback.run();
              pendingSignInCallback = null;
            }
          }
          break;
        // Handle snapshot selection
        case 9009:
          // Results from the saved-game picker land here.
          if(data != null)
          {
            // Creating a new saved game is not supported
            if(data.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW"))
            {
              ScreenTools.showToast(this, "Not Supported");
            }
            // Load a selected saved game
            else if(data.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA"))
            {
              SnapshotMetadata metadata = data.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");
              String fileName = metadata.getUniqueName();
              // The selected save is read into the game and the current data is then written back
              // to it.
              loadSnapshot(fileName, true, true, maxSnapshotRetries);
            }
          }
          break;
      }
      if(facebookCallbackManager != null)
        facebookCallbackManager.onActivityResult(request, response, data);
    }
    catch(Exception e)
    {
      // Any exception while handling a result is reported instead of crashing.
      AnalyticsTools.sendException(this, e, true);
    }
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    handleIntent(intent);
    super.onNewIntent(intent);
  }

  private void handleIntent(Intent intent)
  {
    // Report Notification open to Google Analytics
    try
    {
      int notificationId = intent.getIntExtra("intentExtraNotificationId", -1);
      if(notificationId != -1)
      {
        // Analytics is set up here too because onResume calls this before initializeGame has run.
        AnalyticsTools.initialize(this);
        AnalyticsTools.sendEvent("Notification: App opened from notif ID = " + notificationId + ".");
        // Reported once: onResume hands the same launch intent in again.
        intent.removeExtra("intentExtraNotificationId");
      }
    }
    catch(RuntimeException e)
    {
      // Don't crash if there's an invalid intent
    }
  }

  @Override
  public void onPause()
  {
    // Cleared first so delayed work such as the ad retry sees the paused state.
    isResumed = false;
    rendererView.pause();
    // Mirrors resumeGameLoop: only a screen that is running and not fading is paused here.
    if(currentScreen != null && isScreenReady && !isTransitioning)
    {
      isScreenReady = false;
      currentScreen.pause(isFinishing());
    }

    // Stop listening to sensors
    if(sensorListener != null)
      sensorManager.unregisterListener(sensorListener);

    if(rewardedVideoAd != null)
      rewardedVideoAd.pause(this);

    super.onPause();
  }

  @Override
  protected void onStop()
  {
    // Dismissed so a menu or dialog does not stay attached to a stopped activity.
    if(popupMenu != null)
      popupMenu.dismiss();
    if(currentDialog != null && currentDialog.isShowing())
      currentDialog.dismiss();

    // Only when finishing: the Games client is disconnected and the mechanics saved; a
    // RuntimeException is swallowed so super.onStop still runs.
    if(isFinishing())
    {
      try
      {
        // Disconnect from Google Game Services
        if(googleApiClient != null && googleApiClient.isConnected())
          googleApiClient.disconnect();

        gameState.getMechanics().save();
      }
      catch(RuntimeException e)
      {
        // Ignore
      }
    }
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    if(rewardedVideoAd != null)
      rewardedVideoAd.destroy(this);

    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    // The hardware back key lets the current screen consume the press first.
    goBack(true);
  }

  // Internal getters
  public Bitmap getScreenBitmap() { return screenBitmap; }
  @Override
  public CompassSensor getCompassSensor() { return sensorListener; }
  @Override
  public Activity getActivity() { return this; }
  @Override
  public void showDialog(Dialog dialog)
  {
    // Only one dialog is tracked; a dialog still showing is dismissed before the new one is shown.
    if(currentDialog != null && currentDialog.isShowing())
      currentDialog.dismiss();
    currentDialog = dialog;
    dialog.show();
  }

  // Variables used to manage screen switching and transitions
  private volatile boolean isScreenReady = false; // True while the current screen is running.
  private volatile boolean isTransitioning = false; // True while a screen transition is in progress.

  /*
   * Navigate back through the screen stack, or quit the app if empty.
   */
  @Override
  public void goBack() { goBack(false); }

  /**
   * Posted to the UI thread. With handleScreenBack false, the public goBack() skips the screen's
   * own handler and goes straight to the stack.
   */
  private void goBack(final boolean handleScreenBack)
  {
    ScreenTools.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Let the current screen handle the back button first
        if(handleScreenBack && currentScreen.handleBackPressed(AbGActivity.this))
          return;

        // Avoid screen transitions while one is already happening.
        if(isTransitioning)
          return;

        // Return to the previous screen if one exists, otherwise quit the app.
        if(screenStack.isEmpty())
          finish();
        else
        {
          // Cross-fade to another screen.
          isTransitioning = true;
          // Cleared at once so onPause and resumeGameLoop leave the screen alone during the fade.
          isScreenReady = false;

          Callback afterFade = new Callback()
          {
            @Override
            public void run()
            {
              // The screen being left is paused with true, unlike switchScreen, which passes
              // false, and it is not put back on the stack.
              currentScreen.pause(true);

              currentScreenName = currentScreen.getScreenName();

              // If previous screen exists, switch back to it
              if(screenStack.isEmpty())
                finish();
              else
              {
                // Pops the most recently pushed screen, the one switchScreen added last.
                currentScreen = screenStack.removeLast();
                screenChangeCount++;

                // Reset screen state
                getEventsHandler().clear();
                getEventsHandler().reset();
                currentScreen.resume();

                isScreenReady = true;
                isTransitioning = false;
                // The fade from black starts on the next drawn frame, after the restored screen
                // has drawn.
                rendererView.setOnDrawFrameCallbackOnce(new Callback()
                {
                  @Override
                  public void run()
                  {
                    ScreenTools.fadeScreenLayout(false, AbGActivity.this, null);
                  }
                });

                // Report screen view to Analytics
                AnalyticsTools.sendScreenView(currentScreen.getScreenName().name());
              }
            }
          };
          ScreenTools.fadeScreenLayout(true, AbGActivity.this, afterFade); // true as the first argument fades to black
        }
      }
    });
  }

  /*
   * Switch to the specified screen.
   *
   * @param newScreenName Screen identifier to navigate to
   * @param skipHistory If true, the old screen is not put on the back stack
   */
  @Override
  public synchronized void switchScreen(final ScreenFactory.ScreenName newScreenName) { switchScreen(newScreenName, false); }
  /**
   * Checks run on the caller's thread; the change itself runs on the UI thread after a fade to
   * black. Example: A to B pauses A with false, pushes A unless skipHistory or
   * A.excludeFromHistory(), resumes B and increments screenChangeCount.
   */
  public synchronized void switchScreen(final ScreenFactory.ScreenName newScreenName, final boolean skipHistory)
  {
    // Calls before initializeGame creates the factory throw.
    if(screenFactory == null)
      throw new IllegalStateException("screenFactory isn't craeted yet.");

    // Avoid screen transitions while one is already happening.
    if(isTransitioning)
      return;

    BaseScreen newScreen = screenFactory.getScreen(newScreenName);
    // When the factory returns the screen already shown, nothing happens.
    if(newScreen == currentScreen)
      return;

    final BaseScreen oldScreenToPutOnStack = currentScreen;
    // Set on the caller's thread so a second call made before the UI runnable runs returns early.
    isTransitioning = true;
    isScreenReady = false;

    ScreenTools.runOnUiThread(new Runnable()
    {
      public void run()
      {
        Callback afterFade = new Callback()
        {
          @Override
          public void run()
          {
            // GL limits are read once, before the first screen is resumed.
            if(!ScreenTools.glChecked)
              ScreenTools.initGlLimits();

            if(oldScreenToPutOnStack != null)
            {
              oldScreenToPutOnStack.pause(false);

              currentScreenName = oldScreenToPutOnStack.getScreenName();

              if(!skipHistory)
              {
                // Add old screen to the screen stack unless it opts out
                if(!oldScreenToPutOnStack.excludeFromHistory())
                  screenStack.add(oldScreenToPutOnStack);
              }
            }
            currentScreen = newScreen;
            screenChangeCount++;

            // Reset screen state
            getEventsHandler().clear();
            getEventsHandler().reset();
            // Resumed only after the event handler is reset so the new screen starts with no stale
            // input.
            currentScreen.resume();

            isScreenReady = true;
            isTransitioning = false;
            // The fade back from black only runs when a fade to black took place, which is not the
            // case for the first screen.
            if(oldScreenToPutOnStack != null)
            {
              rendererView.setOnDrawFrameCallbackOnce(new Callback()
              {
                @Override
                public void run()
                {
                  ScreenTools.fadeScreenLayout(false, AbGActivity.this, null);
                }
              });
            }

            // Report screen view to Analytics.
            AnalyticsTools.sendScreenView(currentScreen.getScreenName().name());
          }
        };
        // The first screen has nothing to fade from, so the change runs directly on the UI thread.
        if(oldScreenToPutOnStack == null) // If first screen ever shown
        afterFade.run();
        else
          ScreenTools.fadeScreenLayout(true, AbGActivity.this, afterFade); // true as the first argument fades to black
      }
    });
  }

  // Screen data getters
  @Override
  public BaseScreen getCurrentScreen() { return currentScreen; }
  public ScreenProvider getScreenFactory() { return screenFactory; }
  @Override
  public ScreenFactory.ScreenName getCurrentScreenName() { return currentScreenName; }
  @Override
  public int getScreenChangeCount() { return screenChangeCount; }
  /**
   * False from the start of a transition until the new screen is resumed, and while paused.
   */
  public boolean isScreenReady() { return isScreenReady; }
  @Override
  public boolean isTrackingEnabled() { return trackGameplayEvents; }
  @Override
  public TaskQueue getTaskQueue() { return taskQueue; }
  @Override
  public Services getServices() { return services; }
  public boolean isInterstitialShowing() { return isInterstitialShowing; }

  /** Whether an interstitial is loaded and the play time toward it reaches its interval within the given seconds. */
  @Override
  public boolean canShowAd(int withinSeconds)
  {
    // Compared in milliseconds and computed in long, so withinSeconds * 1000 cannot overflow int.
    // Example: 100 s since adIntervalStart plus 30 s ahead gives 130000, which meets an interval
    // of 120000.
    return interstitialAd != null && interstitialAd.isLoaded() && System.currentTimeMillis() + withinSeconds * 1000L - adIntervalStart >= gameState.computeAdInterval();
  }

  // Version getter
  @Override
  public int getVersionCode()
  {
    // -1 is returned if the package info cannot be found.
    int returnValue = -1;
    try
    {
      returnValue = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }
    catch(PackageManager.NameNotFoundException e)
    {
      //
    }
    return returnValue;
  }

  @Override
  public String getVersionName()
  {
    try
    {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch(PackageManager.NameNotFoundException e)
    {
      // An empty string is returned if the package info cannot be found.
      return "";
    }
  }

  // Settings/Graphics classes getters
  @Override
  public GameState getGameState() { return gameState; }
  @Override
  public GRendererView.EventsHandler getEventsHandler() { return rendererView.getEventsHandler(); }
  @Override
  public void initializeGameResources() { GameResources.initialize(this); }

  // Abstract methods implemented by game project
  public abstract float computeScale(boolean isLandscape, Resources resources, float screenWidth);

  /**
   * Called on a background thread; the buffer is released right after it returns, so it must not
   * be kept.
   */
  protected abstract void onAchievementsLoaded(AchievementBuffer achievements);

  /**
   * Called on a background thread, and only with a non-empty string.
   */
  protected abstract void onSavedGameRead(String saveData);

  /**
   * pickBetterSnapshot keeps the first argument only when this returns true; otherwise the second
   * wins.
   */
  protected abstract boolean isNewerSave(String first, String second);

  /**
   * The last step of onConnected, after loads are started and pending scores submitted.
   */
  protected abstract void onSignedIn();

  protected abstract boolean shouldLoadSavedGame();

  /**
   * Called on a background thread; the result is written to the snapshot encoded as UTF-8.
   */
  protected abstract String buildSaveData();

  /**
   * Called in onConnected both to build the ScoreCache and to find pending scores; a null array or
   * ID makes ScoreCache throw.
   */
  protected abstract String[] getLeaderboardIds();

  /**
   * Called on background threads once rank queries finish.
   */
  protected abstract void onScoresUpdated();

  // Ads
  private void initInterstitialAds()
  {
    // Without a working MobileAds or with ads disabled, interstitialAd stays null and every later
    // ad call returns early.
    if(!adsInitialized || !adsEnabled)
      return;

    interstitialAd = new InterstitialAd(this);
    interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_v1));
    interstitialAd.setAdListener(new AdListener()
    {
      @Override
      public void onAdLoaded()
      {
      }

      @Override
      public void onAdFailedToLoad(int i)
      {
        // The failure time makes requestInterstitialAd hold back; the retry 15 s later passes that
        // throttle if the activity is still resumed.
        lastAdRequestFailTime = System.currentTimeMillis();

        // Retry in 15 seconds if still resumed.
        ScreenTools.runDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if(isResumed)
              requestInterstitialAd();
          }
        }, 15 * 1000, false, AbGActivity.this);
      }

      @Override
      public void onAdOpened()
      {
        // Play time toward the next interstitial restarts when one opens, so canShowAd measures
        // from here.
        isInterstitialShowing = true;
        adIntervalStart = System.currentTimeMillis();
        if(isTrackingEnabled())
          AnalyticsTools.sendEvent("Opened ad. From " + getCurrentScreenName() + " to " + getCurrentScreen().getScreenName(), "Interstitial Ads");
        trackInterstitialEvent(false);
      }

      @Override
      public void onAdLeftApplication()
      {
        if(isTrackingEnabled())
          AnalyticsTools.sendEvent("Clicked on ad. From " + getCurrentScreenName() + " to " + getCurrentScreen().getScreenName(), "Interstitial Ads");
        trackInterstitialEvent(true);
      }

      @Override
      public void onAdClosed()
      {
        isInterstitialShowing = false;
        // The next ad is requested before the caller's callback runs.
        requestInterstitialAd();
        if(onAdClosedCallback != null)
          onAdClosedCallback.run();
      }
    });
    // The first load is started right after the listener is attached so its events are received.
    requestInterstitialAd();
    isInterstitialShowing = false;
  }

  private void requestInterstitialAd()
  {
    if(interstitialAd == null || !adsInitialized)
      return;
    // An interstitial exists only if ads were enabled at initialization; it throws if the flag has
    // since been cleared.
    if(!adsEnabled)
      throw new IllegalStateException();

    // Don't start overlapping requests.
    if(interstitialAd.isLoaded() || interstitialAd.isLoading())
      return;

    // Don't request again less than 15 seconds after the previous failed request.
    if(lastAdRequestFailTime + (15 * 1000) > System.currentTimeMillis())
      return;

    AdRequest adRequest = new AdRequest.Builder().build();
    try
    {
      // Exceptions from loadAd are swallowed; a later show or close starts a new request.
      interstitialAd.loadAd(adRequest);
    }
    catch(Exception e)
    {
      //
    }
  }

  /**
   * Returns true only when show() ran without an exception; the callback then runs from
   * onAdClosed. A paused activity or an unloaded ad returns false.
   */
  public boolean showInterstitialAd(final GameContext.Callback onClosedCallback)
  {
    if(interstitialAd != null)
    {
      if(!adsEnabled)
        throw new IllegalStateException();

      // Showing while one is already up is reported but not refused.
      if(isInterstitialShowing)
      {
        AnalyticsTools.sendException(this, new IllegalStateException("Trying to show Interstitial Ad, while m_isInterstitialShown==true"), false);
      }
      // Returns before the callback is stored, so a paused activity keeps the previous callback.
      if(!isResumed)
      {
        return false;
      }

      onAdClosedCallback = onClosedCallback;

      if(interstitialAd.isLoaded())
      {
        if(isTrackingEnabled())
          AnalyticsTools.sendEvent("Calling .show() on ad.", "Interstitial Ads");
        try {
          interstitialAd.show();
          return true;
        } catch(Exception e) {
          return false;
        }
      }
      else
      {
        // With nothing loaded or loading, a new request starts, subject to the 15 s throttle.
        if(!interstitialAd.isLoading())
        {
          if(isTrackingEnabled())
            AnalyticsTools.sendEvent("Ad not loaded or loading.", "Interstitial Ads");
          requestInterstitialAd();
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Counts clicks and shows in prefs; the ratio is reported at the 10th, 20th, 30th show and so
   * on.
   */
  private void trackInterstitialEvent(boolean isClick)
  {
    if(isClick)
    {
      int numClicks = getGameState().getPrefs().getInt("prefNumTimesInterstitialAdClicked", 0);
      numClicks++;
      getGameState().getPrefs().put("prefNumTimesInterstitialAdClicked", numClicks);
    }
    else
    {
      int numShown = getGameState().getPrefs().getInt("prefNumTimesInterstitialAdShown", 0);
      numShown++;
      getGameState().getPrefs().put("prefNumTimesInterstitialAdShown", numShown);
      if(numShown % 10 == 0) // Report every 10th shown ad.
      {
        AnalyticsTools.sendEvent("NumShown/NumClicks: " + numShown + "/" + getGameState().getPrefs().getInt("prefNumTimesInterstitialAdClicked", 0), "Interstitial Ads");
      }
    }
  }

  // Google Play Games Services connection methods
  @Override
  public void onConnected(Bundle connectionHint)
  {
    // Stored for ScoreCache, which matches leaderboard rows by this player's display name.
    currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);

    // Load the data from the saved game and write the game data back
    if(shouldLoadSavedGame())
      loadSnapshot(savedGameSlotName, true, true, maxSnapshotRetries);

    // false lets cached achievement data be used.
    loadAchievements(false);

    // Create the score cache if not yet created, and fill it
    if(scoreCache == null)
      scoreCache = new ScoreCache(getLeaderboardIds());
    scoreCache.loadAllScores(googleApiClient);

    // Upload the score if it was set while the player was signed out
    for(String lid : getLeaderboardIds())
    {
      long score = getGameState().getPrefs().getLong(scorePrefKeyPrefix + lid, -1);
      if(score != -1)
      {
        submitScore(lid, score, false);
        getGameState().getPrefs().put(scorePrefKeyPrefix + lid, (long)-1);
      }
    }

    // Fire the pending sign-in callback if this is still the current instance.
    if(pendingSignInCallback != null && AbGActivity.getInstance() == this)
    {
      pendingSignInCallback.run();
      pendingSignInCallback = null;
    }

    onSignedIn();
  }

  @Override
  public void onConnectionSuspended(int i)
  {
    // A suspended connection is reconnected at once.
    googleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult result)
  {
    // A resolution is already showing; its result comes back through onActivityResult.
    if(isSignInInProgress)
      return;

    // Try to resolve the failure only if sign-in was requested or an error is pending.
    if(isSignInRequested || hasSignInError)
    {
      isSignInRequested = false;
      hasSignInError = false;
      isSignInInProgress = true;
      // Uses request code 9001, which onActivityResult handles; it returns whether a resolution
      // was started.
      boolean isResolving = GoogleApiClientUtils.resolveConnectionResult(this, googleApiClient, result, 9001, getString(R.string.google_api_signin_other_error));
      if(!isResolving)
      {
        isSignInInProgress = false;
        // Fire the pending sign-in callback if this is still the current instance.
        if(pendingSignInCallback != null && AbGActivity.getInstance() == this)
        {
          pendingSignInCallback.run();
          pendingSignInCallback = null;
        }
      }
    }
    else
    {
      // Fire the pending sign-in callback if this is still the current instance.
      if(pendingSignInCallback != null && AbGActivity.getInstance() == this)
      {
        pendingSignInCallback.run();
        pendingSignInCallback = null;
      }
    }
  }

  public boolean isGameConnected() {
    return googleApiClient != null && googleApiClient.isConnected();
  }

  /**
   * Opens the snapshot by name on a background task, creating it if missing. On success the
   * contents go to onSavedGameRead when saveAfterLoad holds, then the current data is committed or
   * the snapshot discarded. On a failed open, a conflict is resolved with pickBetterSnapshot and
   * the open retried with numTries - 1.
   */
  private void loadSnapshot(final String uniqueName, final boolean saveAfterLoad, final boolean saveDataToSnapshot, final int numTries)
  {
    if(uniqueName == null || !isGameConnected())
      return;

    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... voids)
      {
        try
        {
          // The connection is checked before and after the blocking open, as it can drop while
          // waiting.
          if(!isGameConnected())
            return null;

          PendingResult<Snapshots.OpenSnapshotResult> pendingResult = com.google.android.gms.games.Games.Snapshots.open(googleApiClient, uniqueName, true);
          Snapshots.OpenSnapshotResult snapshotResult = pendingResult.await();

          if(!isGameConnected())
            return null;

          if(!snapshotResult.getStatus().isSuccess())
          {
            // Status code 4004 ends the load without a retry.
            if(snapshotResult.getStatus().getStatusCode() == 4004)
            {
              return null;
            }
            else
            {
              Snapshot snapshot = snapshotResult.getSnapshot();
              Snapshot conflictSnapshot = snapshotResult.getConflictingSnapshot();

              // Resolve the conflict with the better of the two snapshots.
              Snapshot selectedSnapshot = pickBetterSnapshot(snapshot, conflictSnapshot);

              // The conflict is resolved only when there is a conflict ID and a snapshot was
              // picked.
              if(snapshotResult.getConflictId() != null && selectedSnapshot != null)
              {
                final String conflictId = snapshotResult.getConflictId();
                final PendingResult<Snapshots.OpenSnapshotResult> resolveResult = Games.Snapshots.resolveConflict(googleApiClient, conflictId, selectedSnapshot);
                resolveResult.await();
              }
              // Retry opening the snapshot.
              if(numTries > 0)
              {
                loadSnapshot(uniqueName, saveAfterLoad, saveDataToSnapshot, numTries - 1);
              }
            }
          }
          else
          {
            Snapshot snapshot = snapshotResult.getSnapshot();
            String str = null;
            try
            {
              // If reading fails, the task ends here and neither the commit nor the discard below
              // runs.
              str = new String(snapshot.getSnapshotContents().readFully(), "UTF-8");
            }
            catch(Exception e)
            {
              return null;
            }

            if(saveAfterLoad && str != null && str.length() > 0)
              onSavedGameRead(str);

            // The current game data is written back only when the caller asks for it; otherwise
            // the snapshot is discarded, which closes it.
            if(saveDataToSnapshot)
            {
              // Write the current game data to the snapshot
              String saveData = buildSaveData();
              // The bytes from buildSaveData become the snapshot's contents before the commit.
              snapshot.getSnapshotContents().writeBytes(saveData.getBytes("UTF-8"));
              SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                .setDescription(getString(R.string.devNameForSavedGamesSnapshot))
                .build();
              PendingResult<Snapshots.CommitSnapshotResult> result = com.google.android.gms.games.Games.Snapshots.commitAndClose(googleApiClient, snapshot, metadataChange);
              Snapshots.CommitSnapshotResult commitSnapshotResult = result.await();
              if(!commitSnapshotResult.getStatus().isSuccess())
              {
                // Commit failures are ignored.
              }
            }
            else
              com.google.android.gms.games.Games.Snapshots.discardAndClose(googleApiClient, snapshot);
          }
        }
        catch(Exception e)
        {
          AnalyticsTools.sendException(AbGActivity.this, e, false);
        }
        return null;
      }

    }.execute();
  }

  /**
   * Returns b when a cannot be read (including a null a), a when b cannot be read, otherwise a
   * only if isNewerSave(a, b) is true; a tie therefore goes to b unless isNewerSave says
   * otherwise.
   */
  private Snapshot pickBetterSnapshot(Snapshot a, Snapshot b)
  {
    String aStr = null;
    String bStr = null;
    try
    {
      aStr = new String(a.getSnapshotContents().readFully(), "UTF-8");
    }
    catch(Exception e)
    {
      return b;
    }
    try
    {
      bStr = new String(b.getSnapshotContents().readFully(), "UTF-8");
    }
    catch(Exception e)
    {
      return a;
    }
    if(isNewerSave(aStr, bStr) == false)
      return b;
    else
      return a;
  }

  /**
   * true only means the unlock was sent while connected; the result of the request is not awaited.
   */
  public boolean unlockAchievement(String achievementId)
  {
    if(isGameConnected())
    {
      Games.Achievements.unlock(googleApiClient, achievementId);
      return true;
    }
    return false;
  }

  /**
   * The buffer is released right after onAchievementsLoaded returns, and the result after that.
   */
  private void loadAchievements(final boolean forceReload)
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... voids)
      {
        try
        {
          if(isGameConnected())
          {
            Achievements.LoadAchievementsResult result = Games.Achievements.load(googleApiClient, forceReload).await();
            if(result.getStatus().isSuccess())
            {
              AchievementBuffer achievements = result.getAchievements();
              onAchievementsLoaded(achievements);
              achievements.release();
            }
            result.release();
          }
        }
        catch(Exception e)
        {
          AnalyticsTools.sendException(AbGActivity.this, e, false);
        }
        return null;
      }

    }.execute();
  }

  /**
   * Null IDs and negative scores are ignored. When connected the score is sent at once and, on
   * success, the ranks are refreshed; otherwise it is kept as pending only if above the stored
   * one. Example: stored 500, then 450 is dropped and 700 replaces it; any score of 0 or more
   * beats the -1 of no score.
   */
  public void submitScore(final String leaderboardId, final long score, final boolean showToast)
  {
    if(leaderboardId == null || score < 0)
      return;
    if(isGameConnected())
    {
      new AsyncTask<Void, Void, Void>()
      {
        @Override
        protected Void doInBackground(Void... params)
        {
          try
          {
            PendingResult<Leaderboards.SubmitScoreResult> pendingResult = Games.Leaderboards.submitScoreImmediate(googleApiClient, leaderboardId, score);
            Leaderboards.SubmitScoreResult result = pendingResult.await();
            if(result.getStatus().isSuccess())
              scoreCache.refreshScore(leaderboardId, showToast);
            result.release();
          }
          catch(Exception e)
          {
            AnalyticsTools.sendException(AbGActivity.this, e, false);
          }
          return null;
        }

      }.execute();
    }
    // Remember the best score to submit once signed in
    else if(score > getGameState().getPrefs().getLong(scorePrefKeyPrefix + leaderboardId, -1))
    {
      getGameState().getPrefs().put(scorePrefKeyPrefix + leaderboardId, score);
    }
  }
}
