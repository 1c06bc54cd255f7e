/*
 * Holds the load state shared by ad formats that try the ads of one server answer in order. reset
 * clears the last answer and cancels expiry, adIndex walks response.ads with canRetry telling
 * whether any remain, and onLoaded arms a one-hour timer on the main looper that calls the
 * subclass's expired(). onDestroy sets the flag read through isDestroyed and cancels the timer.
 */
package com.brarotra.sdk.common.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarotra.sdk.internal.common.ads.AdState;
import com.brarotra.sdk.internal.server.response.impl.LoadRewardedVideoSuccessResponse;
import com.brarotra.sdk.internal.utils.Logger;

/**
 * What every ad format shares: its state, the server's last answer and the ad being tried.
 *
 * @param <A> the mediated ad
 * @param <R> the server's answer to a load
 */
public abstract class BraroTraBaseAd<A, R extends LoadRewardedVideoSuccessResponse> {

    protected final Context context;

    protected final int adId;

    protected AdState state = AdState.IDLE;

    protected A currentAd;

    protected R response;

    // The index in response.ads of the ad being tried.
    protected int adIndex = -1;

    private boolean destroyed;

    // How long a loaded ad may wait to be shown before it expires.
    private static final long LIFETIME_MS = 60 * 60 * 1000;

    /**
     * Bound to the main looper, so expired() runs on the main thread whichever thread armed the
     * timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable expireRunnable = new Runnable() {
        @Override
        public void run() {
            expired();
        }
    };

    protected BraroTraBaseAd(Context context, int adId) {
        this.context = context;
        this.adId = adId;
    }

    public abstract void expired();

    protected abstract String getAdType();

    // Drops the last cycle; currentAd is left for load() to destroy.
    protected void reset() {
        response = null;
        adIndex = -1;
        handler.removeCallbacks(expireRunnable);
    }

    protected void onLoaded() {
        // Removing first keeps at most one pending expiry, so each load restarts the full hour
        // instead of stacking timers.
        handler.removeCallbacks(expireRunnable);
        handler.postDelayed(expireRunnable, LIFETIME_MS);
    }

    // Whether ads are left after adIndex.
    protected boolean canRetry() {
        // With two ads, adIndex -1 or 0 gives true and 1 gives false; with no answer yet it gives
        // false.
        return response != null && adIndex + 1 < response.ads.size();
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    public void onDestroy() {
        destroyed = true;
        // Cancelling here keeps expired() from firing for a destroyed ad.
        handler.removeCallbacks(expireRunnable);
    }

    protected void trackEvent(String event) {
        // Only writes a debug log line with the ad type, the ad id and the event; nothing goes
        // over the network.
        Logger.log(String.format("%s %d: %s", getAdType(), adId, event));
    }

    protected void trackImpression() {
        trackEvent("impression");
    }

    protected void logInvalidCall(String call) {
        // Logged at error level with the current state, so the log shows which state refused the
        // call.
        Logger.log(String.format("%s %d: %s is not allowed in state %s", getAdType(), adId, call, state), true);
    }
}
