/*
 * Reads an ad entry's type and tracking URLs from its JSON once, at construction.
 */
package com.brarotra.sdk.internal.server.request.impl.data.ad;

import org.json.JSONObject;

/**
 * One ad of the server's answer, with its tracking URLs. An ad type that the SDK can't play stays
 * a plain BaseAdData.
 */
public class BaseAdData {

    public final String type;
    public final String requestUrl;
    public final String beaconUrl;

    public BaseAdData(JSONObject json) {
        // A missing type reads as the empty string; missing URLs read as null, and EventTracker
        // skips null URLs.
        type = json.optString("type");
        requestUrl = json.optString("request_url", null);
        beaconUrl = json.optString("beacon_url", null);
    }
}
