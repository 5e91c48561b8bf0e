// Stand-in for Google Play services (Status): a status code; SUCCESS (0) is success. The stand-in Games calls answer
// SIGN_IN_REQUIRED (4) when the client is not connected.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // The library also treats negative codes as success.
        return statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
