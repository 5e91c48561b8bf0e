// Stand-in for Google Mobile Ads (RewardedVideoAd): the type only, with the lifecycle calls the game makes; no rewarded ad exists.
package com.google.android.gms.ads.reward;

import android.content.Context;

public interface RewardedVideoAd {
    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
