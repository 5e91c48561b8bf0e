// Stand-in for Google Play Games (LeaderboardScoreBuffer): always empty, since no scores are ever loaded.
package com.google.android.gms.games.leaderboard;

public final class LeaderboardScoreBuffer {
    public int getCount() {
        return 0;
    }

    public LeaderboardScore get(int index) {
        throw new IndexOutOfBoundsException("index " + index + ", count 0");
    }

    public void release() {
    }
}
