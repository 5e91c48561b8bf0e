// Stand-in for Google Play Games (Leaderboards): keeps the best score the local player submitted to each board in
// memory for the life of the process. The local player is the only one on the boards, so a board that holds a score
// ranks that player first, whatever the time span and collection: loadPlayerCenteredScores answers that entry, and
// none before a score is submitted. Calls made while the client is not connected answer "sign-in required".
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Leaderboards {
    private static final Map<String, Long> store = new ConcurrentHashMap<>();

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        ArrayList<LeaderboardScore> scores = new ArrayList<>();
        if (!client.isConnected())
            return new PendingResult<>(new LoadScoresResult(new Status(Status.SIGN_IN_REQUIRED), scores));
        // Span, collection, maxResults and forceReload are ignored here; the library's answer
        // depends on them.
        if (store.containsKey(leaderboardId)) {
            final String holder = Games.Players.getCurrentPlayer(client).getDisplayName();
            scores.add(new LeaderboardScore() {
                @Override
                public String getScoreHolderDisplayName() {
                    return holder;
                }

                @Override
                public long getRank() {
                    return 1;
                }

                @Override
                public String getDisplayRank() {
                    return Long.toString(getRank());
                }
            });
        }
        return new PendingResult<>(new LoadScoresResult(new Status(Status.SUCCESS), scores));
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        if (!client.isConnected())
            return new PendingResult<>(new SubmitScoreResult(new Status(Status.SIGN_IN_REQUIRED)));
        // The higher score is always kept here; the library follows each board's score order,
        // where lower can be better.
        store.merge(leaderboardId, score, Math::max);
        return new PendingResult<>(new SubmitScoreResult(new Status(Status.SUCCESS)));
    }

    public static final class LoadScoresResult {
        private final Status status;
        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(Status status, List<LeaderboardScore> scores) {
            this.status = status;
            this.scores = new LeaderboardScoreBuffer(scores);
        }

        public Status getStatus() {
            return status;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        public void release() {
        }
    }

    public static final class SubmitScoreResult {
        private final Status status;

        SubmitScoreResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }

        public void release() {
        }
    }
}
