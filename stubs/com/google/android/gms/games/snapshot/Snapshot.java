// Stand-in for Google Play Games (Snapshot): the type only; no snapshot is ever opened.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotContents getSnapshotContents();
}
