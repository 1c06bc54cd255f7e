/*
 * Loads and shows one rewarded video ad at a time, moving the inherited state through IDLE,
 * LOADING, LOADED and SHOWING. load asks BraroTraService for a list of ads, and LoadCallback
 * stores that response. loadNextAd then walks the list by adIndex, building each ad through
 * AdFactory with an AdEventListener that forwards the ad's events to the notify methods. Each
 * notify method first checks that the object is not destroyed and, except for started and
 * completed, that the state allows the step; only then does it change state and call the
 * registered listeners. The expected order is load, then show once loaded has fired.
 */
package com.brarotra.sdk.common.ads.video;

import android.content.Context;
import android.os.Handler;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.BraroTraBaseAd;
import com.brarotra.sdk.common.server.BraroTraService;
import com.brarotra.sdk.internal.utils.Logger;
import com.brarotra.sdk.internal.utils.tracking.EventTracker;
import com.brarotra.sdk.internal.common.ads.AdState;
import com.brarotra.sdk.internal.common.ads.mediation.video.AdEventListener;
import com.brarotra.sdk.internal.common.ads.mediation.video.AdFactory;
import com.brarotra.sdk.internal.common.ads.mediation.video.RewardedVideoAd;
import com.brarotra.sdk.internal.server.callback.RequestCallback;
import com.brarotra.sdk.internal.server.request.impl.data.LoadAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraRewardedVideoAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;
import com.brarotra.sdk.internal.server.response.impl.ErrorResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadRewardedVideoSuccessResponse;

import java.util.LinkedHashSet;
import java.util.Set;

public class BraroTraRewardedVideo extends BraroTraBaseAd<RewardedVideoAd, LoadRewardedVideoSuccessResponse> {

    /**
     * A LinkedHashSet calls listeners in the order they were added and keeps only one entry when
     * the same listener is added twice.
     */
    private Set<IBraroTraRewardedVideoListener>
            listeners = new LinkedHashSet<IBraroTraRewardedVideoListener>();

    public BraroTraRewardedVideo(Context context, final int adId) {
        super(context, adId);
    }

    /**
     * notifyExpired acts only in LOADED, so an expiry arriving while idle, loading or showing has
     * no effect.
     */
    @Override
    public void expired() {
        notifyExpired();
    }

    public void addListener(IBraroTraRewardedVideoListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IBraroTraRewardedVideoListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only an IDLE ad starts a request. In LOADED the listeners hear loaded again, so a caller
     * that registered late still learns that an ad is ready.
     */
    public void load() {
        if (state == AdState.IDLE) {
            reset();

            trackEvent("load");

            state = AdState.LOADING;

            // The ad left from an earlier cycle is destroyed before a new request. If destroy
            // throws, the error is only logged, currentAd keeps its value and loading goes on.
            if (currentAd != null) {
                try {
                    currentAd.destroy();
                    currentAd = null;
                } catch (Throwable e) {
                    e.printStackTrace();

                    Logger.log(e.getMessage(), true);
                }
            }

            // The state is already LOADING here, so notifyFailed passes its check, returns the
            // state to IDLE and reports the failure with code 0.
            if (context == null) {
                notifyFailed(new FailResponse("NULL context", 0, 0));

                return;
            }

            // The answer arrives in LoadCallback, which starts loadNextAd on success or reports
            // failure on error.
            BraroTraService.loadRewardedVideo(context,
                    new LoadAdData(adId),
                    new LoadCallback());
        } else {
            logInvalidCall("load");

            if (state == AdState.LOADED) {
                notifyLoaded();
            }
        }
    }

    public boolean isLoaded() {
        return state == AdState.LOADED;
    }

    /**
     * If the ad or context is missing, or show throws, notifyClosed moves LOADED back to IDLE and
     * tells listeners the ad closed, so the caller is not left waiting.
     */
    public void show() {
        if (isLoaded()) {
            try {
                if (currentAd != null && context != null) {
                    Logger.log(String.format("show %s", currentAd.getName()));

                    currentAd.show(context);

                } else {
                    notifyClosed();
                }
            } catch (Throwable e) {
                trackEvent("show_failed");

                e.printStackTrace();

                Logger.log(e.getMessage(), true);

                notifyClosed();
            }

            trackImpression();
        } else {
            trackEvent("show_failed");

            logInvalidCall("show");
        }
    }

    /**
     * LOADED is accepted as well as LOADING so that load can notify again for an ad that is
     * already ready.
     */
    private void notifyLoaded() {
        if (!isDestroyed() && (state == AdState.LOADING || state == AdState.LOADED)) {
            if (currentAd != null && context != null) {
                Logger.log(String.format("loaded %s", currentAd.getName()));

                EventTracker.get(context).track(currentAd.tracking.requestUrl, "request");
            }

            state = AdState.LOADED;

            onLoaded();

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.loaded(this);
            }
        }
    }

    /**
     * A failure counts only while LOADING. Once an ad has loaded, later failures are ignored.
     */
    private void notifyFailed(FailResponse failResponse) {
        if (!isDestroyed() && state == AdState.LOADING) {
            state = AdState.IDLE;

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.failed(this, failResponse);
            }
        }
    }

    /**
     * The beacon URL and the impression are tracked here, on the ad's own show event, and the
     * state moves from LOADED to SHOWING.
     */
    private void notifyShown() {
        if (!isDestroyed() && state == AdState.LOADED) {
            state = AdState.SHOWING;

            if (currentAd != null && context != null) {
                EventTracker.get(context).track(currentAd.tracking.beaconUrl, "beacon");
            }

            trackImpression();

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.shown(this);
            }
        }
    }

    /**
     * Started and completed neither check nor change the state. They fire on every event while the
     * object is not destroyed.
     */
    private void notifyStarted() {
        if (!isDestroyed()) {
            if (currentAd != null && context != null) {
                EventTracker.get(context).track(currentAd.getEvents().startedUrl, "started");
            }

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.started(this);
            }
        }
    }

    private void notifyCompleted() {
        if (!isDestroyed()) {
            if (currentAd != null && context != null) {
                EventTracker.get(context).track(currentAd.getEvents().completedUrl, "completed");
            }

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.completed(this);
            }
        }
    }

    /**
     * Closing is accepted from SHOWING, and also from LOADED for the paths in show where the ad
     * never appeared.
     */
    private void notifyClosed() {
        if (!isDestroyed() && (state == AdState.SHOWING || state == AdState.LOADED)) {
            state = AdState.IDLE;

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.closed(this);
            }
        }
    }

    private void notifyExpired() {
        if (!isDestroyed() && state == AdState.LOADED) {
            trackEvent("expire");

            state = AdState.IDLE;

            for (IBraroTraRewardedVideoListener listener : listeners) {
                listener.expired(this);
            }
        }
    }

    // Tries the next ad of the response; an ad that neither loads nor fails in time is skipped.
    private void loadNextAd(final String reason) {
        // Trying stops when loading is over or canRetry refuses another attempt. The failure then
        // carries the last reason: for example "EMPTY" from the first call, "timeout" from the
        // timer, or an ad's own failure text.
        if (state != AdState.LOADING || !canRetry()) {
            notifyFailed(new FailResponse(reason,
                    response.code,
                    0));
        } else {
            // handleLoaded sets adIndex to -1, so the first call reads index 0.
            adIndex++;

            // A Handler made without a Looper uses the calling thread's Looper, so the timeout
            // runs on the thread that started this attempt.
            final Handler handler = new Handler();
            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    trackEvent("m_load_failed_timeout");

                    // Destroyed, the timed-out ad reports nothing more, so a late answer is dropped.
                    currentAd.destroy();

                    loadNextAd("timeout");
                }
            };

            try {
                // An index past the end of the list throws here and is handled by the catch below,
                // like any other failure to build an ad.
                BaseAdData baseAdData = response.ads.get(adIndex);

                if (baseAdData instanceof BraroTraRewardedVideoAdData) {
                    BraroTraRewardedVideoAdData braroTraAd = (BraroTraRewardedVideoAdData) baseAdData;

                    // A disabled entry has its request URL tracked and ends the whole load as
                    // failed; the remaining ads in the list are not tried.
                    if (braroTraAd.disabled) {
                        EventTracker.get(context).track(braroTraAd.requestUrl, "request");

                        notifyFailed(new FailResponse(reason,
                                response.code,
                                0));

                        return;
                    }
                }

                // 15 * 1000 ms gives each ad 15 seconds. onLoadSuccess, onLoadFailed and an ad that
                // can't be created or started cancel this timer.
                handler.postDelayed(timeoutRunnable, 15 * 1000);

                // Each callback records a tracking event before passing on the matching
                // notification. Only the two load callbacks cancel the timeout.
                currentAd = AdFactory.create(baseAdData, new AdEventListener() {
                    @Override
                    public void onLoadSuccess() {
                        trackEvent("m_load_success");

                        // Cancelling the timer first keeps a late timeout from destroying an ad
                        // that has already loaded.
                        handler.removeCallbacks(timeoutRunnable);

                        notifyLoaded();
                    }

                    @Override
                    public void onShow() {
                        trackEvent("show");

                        notifyShown();
                    }

                    @Override
                    public void onClose() {
                        trackEvent("close");

                        notifyClosed();
                    }

                    @Override
                    public void onStart() {
                        trackEvent("start");

                        notifyStarted();
                    }

                    @Override
                    public void onComplete() {
                        trackEvent("complete");

                        notifyCompleted();
                    }

                    @Override
                    public void onLoadFailed(String reason) {
                        trackEvent("m_load_failed");

                        // Clearing the timer before moving on means only the timer for the next ad
                        // can fire.
                        handler.removeCallbacks(timeoutRunnable);

                        Logger.log(String.format("preload failed: %s", reason));

                        loadNextAd(reason);
                    }
                });

                Logger.log(String.format("preload %s", currentAd.getName()));

                trackEvent("m_load_start");

                currentAd.load(context);
            } catch (Throwable e) {
                e.printStackTrace();

                Logger.log(e.getMessage(), true);

                trackEvent("m_load_not_implemented");

                handler.removeCallbacks(timeoutRunnable);

                loadNextAd(e.getMessage());
            }
        }
    }

    /**
     * After the base cleanup, isDestroyed makes every notify method ignore later events, and the
     * current ad is destroyed as well.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (currentAd != null) {
            currentAd.destroy();
        }
    }

    @Override
    protected String getAdType() {
        // This string is the ad type that the base class works with.
        return "rewarded_video";
    }

    /**
     * onSuccess and onError cast the response to the subtype they expect, so any other subtype
     * would throw ClassCastException.
     */
    private class LoadCallback extends RequestCallback {
        @Override
        public void onResponse(BaseResponse response) {

        }

        public void handleError(ErrorResponse error) {
            trackEvent("load_failed");

            notifyFailed(new FailResponse(error.getMessage(), error.code, 0));
        }

        @Override
        public void onReset() {
            // A reset of the request returns the ad to IDLE, so load can be called again.
            state = AdState.IDLE;
        }

        /**
         * A response that arrives after destroy is dropped. Otherwise adIndex and currentAd are
         * cleared so that loadNextAd starts from the first ad of this response.
         */
        public void handleLoaded(LoadRewardedVideoSuccessResponse response) {
            if (!isDestroyed()) {
                BraroTraRewardedVideo.this.response = response;
                adIndex = -1;
                currentAd = null;

                trackEvent("loaded");

                loadNextAd("EMPTY");
            }
        }

        @Override
        public void onSuccess(BaseResponse response) {
            handleLoaded((LoadRewardedVideoSuccessResponse) response);
        }

        @Override
        public void onError(BaseResponse response) {
            handleError((ErrorResponse) response);
        }
    }

}
