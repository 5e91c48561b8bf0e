// Stand-in for Google Play Games (AchievementBuffer): the achievements a load listed.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int index) {
        return achievements.get(index);
    }

    /**
     * Frees nothing, unlike the library.
     */
    public void release() {
    }
}
