// Stand-in for Google Play Games (LeaderboardScore): the type only, with the members the game reads.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    String getScoreHolderDisplayName();

    long getRank();

    String getDisplayRank();
}
