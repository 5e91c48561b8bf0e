package com.torderen.tangram;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torderen.tangram.state.AppState;
import com.torderen.tangram2.R;

/**
 * The new-level notification. scheduleNotifications sets an alarm that wakes this receiver, which
 * posts the next message of the list, from the first again after the last (opening the game marks
 * the last one as posted).
 */
public class GService extends BroadcastReceiver {

  /** The notification texts; an id is the index of its text. */
  public static final String[] messages = {
      "New tangram levels are waiting for you!",
      "New shapes to solve: come back and play!",
  };

  /**
   * Three days in milliseconds: 259,200,000.
   */
  static final long DELAY_MILLIS = 3L * 24 * 60 * 60 * 1000;
  private static final String CHANNEL_ID = "new_levels";

  /** Sets the alarm for the next notification, or cancels it while notifications are turned off. */
  public static void scheduleNotifications(Context context) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Same request code and intent each time, so the same PendingIntent is found: set replaces the
    // alarm before it, and cancel finds it.
    PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(context, GService.class), immutable(PendingIntent.FLAG_UPDATE_CURRENT));
    if(AppState.getInstance(context).isNewLevelNotificationsDisabled())
      alarms.cancel(alarm);
    else
      alarms.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MILLIS, alarm);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    AppState prefs = AppState.getInstance(context);
    // With no id stored the first message is 0; with two messages, after 1 comes 0 again.
    int id = (prefs.getInt("prefsLastNotificationId", -1) + 1) % messages.length;
    if(prefs.isNewLevelNotificationsDisabled())
      return;

    Intent open = new Intent(context, GActivity.class);
    open.putExtra("intentExtraNotificationId", id);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    Notification.Builder builder;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist from API 26; creating the channel again with the same id keeps
    // the one already there.
    if(Build.VERSION.SDK_INT >= 26) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(context, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }
    builder.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(messages[id])
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(context, id, open, immutable(PendingIntent.FLAG_UPDATE_CURRENT)));
    // Posted under its id, so the same message replaces its earlier notification.
    manager.notify(id, builder.build());

    prefs.put("prefsLastNotificationId", id);
    prefs.put("currentlyShownNotificationId", id);
  }

  /**
   * FLAG_IMMUTABLE exists from API 23; older versions get the flags unchanged.
   */
  private static int immutable(int flags) {
    return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
  }
}
