// Stand-in for Google Play Games (SnapshotContents): the type only, with the read and write the game makes.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    boolean writeBytes(byte[] content);
}
