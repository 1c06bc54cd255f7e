/*
 * Carries the ad unit id to the server, serialised as JSON such as {"ad_id":7} for unit 7.
 */
package com.brarotra.sdk.internal.server.request.impl.data;

import org.json.JSONException;
import org.json.JSONObject;

// The body of a load request.
public class LoadAdData {

    public final int adId;

    public LoadAdData(int adId) {
        this.adId = adId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("ad_id", adId);
    }
}
