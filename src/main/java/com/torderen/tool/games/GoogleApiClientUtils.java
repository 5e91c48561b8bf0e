package com.torderen.tool.games;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torderen.tool.ScreenTools;

public class GoogleApiClientUtils {

  /**
   * Starts the resolution of a failed sign-in (the result comes back to onActivityResult with
   * requestCode). Returns true while a resolution runs; otherwise shows errorMessage and returns
   * false.
   */
  public static boolean resolveConnectionResult(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String errorMessage) {
    // With no resolution there is nothing to start, so the error code goes into the toast for the
    // player.
    if(result.hasResolution()) {
      try {
        result.startResolutionForResult(activity, requestCode);
        return true;
      } catch(IntentSender.SendIntentException e) {
        // The intent is gone: connect again to get a fresh result.
        client.connect();
        // The resolution never started, so this returns false. This path shows no toast.
        return false;
      }
    }
    ScreenTools.showToast(activity, errorMessage + " (" + result.getErrorCode() + ")");
    return false;
  }
}
