// Stand-in for Google Play Games (Leaderboards): loading and submitting answer "sign-in required"; scores are empty.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Leaderboards {
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return new PendingResult<>(new LoadScoresResult());
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        return new PendingResult<>(new SubmitScoreResult());
    }

    public static final class LoadScoresResult {
        public Status getStatus() {
            return new Status(Status.SIGN_IN_REQUIRED);
        }

        public LeaderboardScoreBuffer getScores() {
            return new LeaderboardScoreBuffer();
        }

        public void release() {
        }
    }

    public static final class SubmitScoreResult {
        public Status getStatus() {
            return new Status(Status.SIGN_IN_REQUIRED);
        }

        public void release() {
        }
    }
}
