// Stand-in for Google Play services (GoogleApiClient): a client that never connects. isConnected() and
// isConnecting() are always false; connect() and disconnect() do nothing and report nothing.
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
