// Stand-in for Google Play Games (AchievementBuffer): always empty, since no achievements are ever loaded.
package com.google.android.gms.games.achievement;

public final class AchievementBuffer {
    public int getCount() {
        return 0;
    }

    public Achievement get(int index) {
        throw new IndexOutOfBoundsException("index " + index + ", count 0");
    }

    public void release() {
    }
}
