// Stand-in for Google Play Games (Achievements): unlock does nothing; load answers "sign-in required" with an empty buffer.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Achievements {
    public void unlock(GoogleApiClient client, String achievementId) {
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadAchievementsResult());
    }

    public static final class LoadAchievementsResult {
        public Status getStatus() {
            return new Status(Status.SIGN_IN_REQUIRED);
        }

        public AchievementBuffer getAchievements() {
            return new AchievementBuffer();
        }

        public void release() {
        }
    }
}
