// Stand-in for Google Play Games (Achievements): keeps the ids the local player unlocked in memory for the life of the
// process, and load lists them as unlocked. The stand-in knows only the achievements it was told to unlock, so it
// lists no locked ones. While the client is not connected unlock keeps nothing and load answers "sign-in required".
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Achievements {
    private static final Set<String> store = ConcurrentHashMap.newKeySet();

    public void unlock(GoogleApiClient client, String achievementId) {
        if (client.isConnected())
            store.add(achievementId);
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        ArrayList<Achievement> unlocked = new ArrayList<>();
        if (!client.isConnected())
            return new PendingResult<>(new LoadAchievementsResult(new Status(Status.SIGN_IN_REQUIRED), unlocked));
        // Only unlocked ids are listed; the library's load also lists the game's locked
        // achievements.
        for (final String id : store)
            unlocked.add(new Achievement() {
                @Override
                public String getAchievementId() {
                    return id;
                }

                @Override
                public int getState() {
                    return STATE_UNLOCKED;
                }
            });
        return new PendingResult<>(new LoadAchievementsResult(new Status(Status.SUCCESS), unlocked));
    }

    public static final class LoadAchievementsResult {
        private final Status status;
        private final AchievementBuffer achievements;

        LoadAchievementsResult(Status status, List<Achievement> achievements) {
            this.status = status;
            this.achievements = new AchievementBuffer(achievements);
        }

        public Status getStatus() {
            return status;
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }

        public void release() {
        }
    }
}
