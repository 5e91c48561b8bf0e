// Stand-in for Google Play Games (Snapshot): the type, with the member the game calls; Snapshots hands out its own.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
