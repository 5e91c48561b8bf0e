// Stand-in for Google Play Games (Snapshots, saved games): keeps each snapshot's bytes by unique name in memory for the
// life of the process. open hands out the stored bytes (an empty snapshot it creates when asked), commitAndClose stores
// what was written to the snapshot, discardAndClose drops it, resolveConflict stores the snapshot it is given. With one player on one machine no
// conflict arises. Calls made while the client is not connected answer "sign-in required" with no snapshot.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Snapshots {
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

    private static final Map<String, byte[]> store = new ConcurrentHashMap<>();

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
        if (!client.isConnected())
            return opened(Status.SIGN_IN_REQUIRED, null);
        byte[] bytes = store.get(uniqueName);
        if (bytes == null && !createIfNotFound)
            return opened(STATUS_SNAPSHOT_NOT_FOUND, null);
        return opened(Status.SUCCESS, new LocalSnapshot(uniqueName, bytes == null ? new byte[0] : bytes));
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        if (!client.isConnected())
            return opened(Status.SIGN_IN_REQUIRED, null);
        LocalSnapshot resolved = (LocalSnapshot) snapshot;
        store.put(resolved.uniqueName, resolved.bytes);
        return opened(Status.SUCCESS, new LocalSnapshot(resolved.uniqueName, resolved.bytes));
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange metadataChange) {
        if (!client.isConnected())
            return new PendingResult<>(new CommitSnapshotResult(new Status(Status.SIGN_IN_REQUIRED)));
        LocalSnapshot committed = (LocalSnapshot) snapshot;
        store.put(committed.uniqueName, committed.bytes);
        return new PendingResult<>(new CommitSnapshotResult(new Status(Status.SUCCESS)));
    }

    /** Nothing is held open here, so there is nothing to release; the stored bytes stay as they were. */
    public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
    }

    private static PendingResult<OpenSnapshotResult> opened(int statusCode, Snapshot snapshot) {
        return new PendingResult<>(new OpenSnapshotResult(new Status(statusCode), snapshot));
    }

    /** A snapshot as open hands it out: its own copy of the bytes, until commitAndClose stores them. */
    private static final class LocalSnapshot implements Snapshot, SnapshotContents {
        private final String uniqueName;
        private byte[] bytes;

        LocalSnapshot(String uniqueName, byte[] bytes) {
            this.uniqueName = uniqueName;
            this.bytes = bytes;
        }

        @Override
        public SnapshotContents getSnapshotContents() {
            return this;
        }

        @Override
        public byte[] readFully() {
            return bytes.clone();
        }

        @Override
        public boolean writeBytes(byte[] content) {
            bytes = content.clone();
            return true;
        }
    }

    public static final class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        /**
         * Always null, since no conflict arises here; the library's gives the conflicting snapshot
         * when open reports a conflict.
         */
        public Snapshot getConflictingSnapshot() {
            return null;
        }

        /**
         * Always null; no conflict id is ever reported here.
         */
        public String getConflictId() {
            return null;
        }
    }

    public static final class CommitSnapshotResult {
        private final Status status;

        CommitSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
