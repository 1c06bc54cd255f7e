/*
 * Parses the ads array of a successful load into typed ad entries, keeping the server's order.
 */
package com.brarotra.sdk.internal.server.response.impl;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraRewardedVideoAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LoadRewardedVideoSuccessResponse extends BaseResponse {

    // The unit's ads, in the order they are to be tried.
    public final List<BaseAdData> ads = new ArrayList<BaseAdData>();

    /**
     * Throws if an element is not a JSON object; BraroTraService catches that and reports an
     * error.
     */
    public LoadRewardedVideoSuccessResponse(int code, JSONArray ads) throws JSONException {
        super(code);

        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);

            // Only type brarotra_video gets the video class; every other type, including a missing
            // one, becomes a plain BaseAdData, which AdFactory rejects. For example, [banner,
            // brarotra_video] yields a BaseAdData followed by a BraroTraRewardedVideoAdData.
            if (BraroTraRewardedVideoAdData.TYPE.equals(ad.optString("type"))) {
                this.ads.add(new BraroTraRewardedVideoAdData(ad));
            } else {
                this.ads.add(new BaseAdData(ad));
            }
        }
    }
}
