// Stand-in for Google Play Games (Snapshots, saved games): open, resolveConflict and commitAndClose answer
// "sign-in required" with no snapshot; nothing is stored.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Snapshots {
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
        return new PendingResult<>(new OpenSnapshotResult());
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        return new PendingResult<>(new OpenSnapshotResult());
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange metadataChange) {
        return new PendingResult<>(new CommitSnapshotResult());
    }

    public static final class OpenSnapshotResult {
        public Status getStatus() {
            return new Status(Status.SIGN_IN_REQUIRED);
        }

        public Snapshot getSnapshot() {
            return null;
        }

        public Snapshot getConflictingSnapshot() {
            return null;
        }

        public String getConflictId() {
            return null;
        }
    }

    public static final class CommitSnapshotResult {
        public Status getStatus() {
            return new Status(Status.SIGN_IN_REQUIRED);
        }
    }
}
