/*
 * Callbacks through which one mediated ad reports its load outcome and playback steps to its
 * owner.
 */
package com.brarotra.sdk.internal.common.ads.mediation.video;

// What a mediated ad reports, always on the main looper.
public interface AdEventListener {

    void onLoadSuccess();

    void onLoadFailed(String reason);

    void onShow();

    void onStart();

    void onComplete();

    void onClose();
}
