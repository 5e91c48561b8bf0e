// Stand-in for Google Play Games (AchievementBuffer): always empty, since no achievements are ever loaded.
package com.google.android.gms.games.achievement;

import java.util.Collections;
import java.util.Iterator;

public final class AchievementBuffer implements Iterable<Achievement> {
    public int getCount() {
        return 0;
    }

    public Achievement get(int index) {
        throw new IndexOutOfBoundsException("index " + index + ", count 0");
    }

    @Override
    public Iterator<Achievement> iterator() {
        return Collections.emptyIterator();
    }

    public void release() {
    }
}
