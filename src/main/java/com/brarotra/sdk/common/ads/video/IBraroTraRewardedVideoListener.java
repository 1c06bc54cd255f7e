/*
 * Callbacks an app registers on a rewarded video to hear the load result, each playback step from
 * shown to closed, and expiry of a loaded ad.
 */
package com.brarotra.sdk.common.ads.video;

import com.brarotra.sdk.common.ads.FailResponse;

public interface IBraroTraRewardedVideoListener {

    void loaded(BraroTraRewardedVideo ad);

    void failed(BraroTraRewardedVideo ad, FailResponse failResponse);

    void shown(BraroTraRewardedVideo ad);

    void started(BraroTraRewardedVideo ad);

    void completed(BraroTraRewardedVideo ad);

    void closed(BraroTraRewardedVideo ad);

    void expired(BraroTraRewardedVideo ad);
}
