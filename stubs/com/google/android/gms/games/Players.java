// Stand-in for Google Play Games (Players): with no connected client there is no current player (null).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return null;
    }
}
