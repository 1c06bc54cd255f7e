/*
 * Adds the video's own fields to the shared ad entry, parsed from the same JSON object.
 */
package com.brarotra.sdk.internal.server.request.impl.data.ad.video;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;

import org.json.JSONObject;

// The SDK's own video ad.
public class BraroTraRewardedVideoAdData extends BaseAdData {

    /**
     * The type value that LoadRewardedVideoSuccessResponse matches to build this class.
     */
    public static final String TYPE = "brarotra_video";

    public final boolean disabled;
    public final String videoUrl;
    public final String startedUrl;
    public final String completedUrl;

    public BraroTraRewardedVideoAdData(JSONObject json) {
        super(json);

        // A missing disabled flag reads as false, and missing URLs read as null.
        disabled = json.optBoolean("disabled");
        videoUrl = json.optString("video_url", null);
        startedUrl = json.optString("started_url", null);
        completedUrl = json.optString("completed_url", null);
    }
}
