// Stand-in for Google Mobile Ads (MobileAds): initialising and muting do nothing; no ad service is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setAppMuted(boolean muted) {
    }
}
