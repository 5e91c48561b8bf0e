// Stand-in for Google Play Games (SnapshotMetadata): the type only (Parcelable, as it arrives as an Intent extra).
package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

public interface SnapshotMetadata extends Parcelable {
    String getUniqueName();
}
