// Stand-in for Google Play Games (Players): the one local player the stand-in client signs in; none while the client
// is not connected.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    private static final Player LOCAL_PLAYER = new Player() {
        @Override
        public String getDisplayName() {
            return "Local player";
        }
    };

    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.isConnected() ? LOCAL_PLAYER : null;
    }
}
