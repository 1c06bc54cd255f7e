/*
 * The stages of an ad's life: idle, fetching, ready to show and on screen.
 */
package com.brarotra.sdk.internal.common.ads;

public enum AdState {
    IDLE,
    LOADING,
    LOADED,
    SHOWING
}
