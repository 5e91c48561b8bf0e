// Stand-in for Google Play Games (Achievement): the type of the entries of an AchievementBuffer.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;

    String getAchievementId();

    int getState();
}
