/*
 * Base for one mediated ad. It keeps the server entry used for tracking and the listener it
 * reports to, while subclasses implement load, show and destroy. An owner calls load, waits for
 * onLoadSuccess or onLoadFailed, then calls show, and calls destroy when done.
 */
package com.brarotra.sdk.internal.common.ads.mediation.video;

import android.content.Context;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraRewardedVideoAdData;

/**
 * One ad of the server's answer, ready to be loaded and shown.
 */
public abstract class RewardedVideoAd {

    // The ad's request and beacon URLs.
    public final BaseAdData tracking;

    protected final AdEventListener listener;

    protected RewardedVideoAd(BaseAdData tracking, AdEventListener listener) {
        this.tracking = tracking;
        this.listener = listener;
    }

    public abstract String getName();

    public abstract void load(Context context);

    public abstract void show(Context context);

    // Closes the ad and deletes its files; the load of a destroyed ad reports nothing.
    public abstract void destroy();

    // The ad's started and completed URLs.
    public abstract BraroTraRewardedVideoAdData getEvents();
}
