// Stand-in for Google Play services (Status): a status code; 0 is success. The stand-in Games calls all answer
// SIGN_IN_REQUIRED (4), since the client never connects.
package com.google.android.gms.common.api;

public final class Status {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
