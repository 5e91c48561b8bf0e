// Stand-in for Google Play Games (Player): the type only, with the member the game reads.
package com.google.android.gms.games;

public interface Player {
    String getDisplayName();
}
