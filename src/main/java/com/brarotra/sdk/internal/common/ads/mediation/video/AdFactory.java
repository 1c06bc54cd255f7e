/*
 * Turns one ad entry of the server's answer into a playable ad, choosing the class by the entry's
 * runtime type.
 */
package com.brarotra.sdk.internal.common.ads.mediation.video;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraRewardedVideoAdData;

public final class AdFactory {

    private AdFactory() {
    }

    // Only the SDK's own video ad can be played; any other ad type throws.
    public static RewardedVideoAd create(BaseAdData data, AdEventListener listener) {
        // Only entries parsed as BraroTraRewardedVideoAdData match, and
        // LoadRewardedVideoSuccessResponse builds those only for type brarotra_video.
        if (data instanceof BraroTraRewardedVideoAdData) {
            return new BraroTraVideoAd((BraroTraRewardedVideoAdData) data, listener);
        }

        // The message carries the entry's type string, for example banner.
        throw new UnsupportedOperationException("ad type not implemented: " + data.type);
    }
}
