/*
 * Sends an ad unit's load request to the ad server and hands back a parsed answer.
 * loadRewardedVideo runs the blocking HTTP POST on a new thread, then posts the result to the main
 * looper, where the callback gets onResponse followed by exactly one of onSuccess or onError. post
 * turns every outcome, exceptions included, into a BaseResponse, so callers never see a thrown
 * error. The base URL is read from the system property on each request, which lets tests redirect
 * it.
 */
package com.brarotra.sdk.common.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarotra.sdk.internal.server.callback.RequestCallback;
import com.brarotra.sdk.internal.server.request.impl.data.LoadAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;
import com.brarotra.sdk.internal.server.response.impl.ErrorResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadRewardedVideoSuccessResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the ad server. Its base URL is the system property brarotra.server.
 */
public final class BraroTraService {

    public static final String SERVER_PROPERTY = "brarotra.server";

    private static final String DEFAULT_SERVER = "http://localhost:8080";

    // The code of an answer that never came from the server.
    public static final int NO_CONNECTION = -1;

    private BraroTraService() {
    }

    public static void loadRewardedVideo(Context context, final LoadAdData data,
                                         final RequestCallback callback) {
        // Although it is created on the calling thread, it targets the main looper, so callbacks
        // never run on the worker thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking network call; it never throws, because post catches every exception.
                final BaseResponse response = post("/rewarded_video/load", data);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onResponse comes first for both outcomes.
                        callback.onResponse(response);

                        // Only an ErrorResponse counts as an error; any other BaseResponse goes to
                        // onSuccess.
                        if (response instanceof ErrorResponse) {
                            callback.onError(response);
                        } else {
                            callback.onSuccess(response);
                        }
                    }
                });
            }
        }).start();
    }

    // The answer is JSON: the ads on success, else the server's code and message.
    private static BaseResponse post(String path, LoadAdData data) {
        try {
            // The property is read per request, so changing it affects only later loads.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);

            OutputStream out = connection.getOutputStream();
            // The body is the JSON from LoadAdData, for example {"ad_id":7} for unit 7.
            out.write(data.toJson().toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which HttpURLConnection
            // may return as null; read then yields an empty string.
            String body = read(status < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();

            JSONObject json;
            // A body that is not JSON, including an empty one, becomes an empty object, so the
            // checks below fall back to the HTTP status.
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = new JSONObject();
            }

            // Success needs both a 200 and an ads key; a 200 without ads falls through to
            // ErrorResponse. A missing code reads as 0.
            if (status == HttpURLConnection.HTTP_OK && json.has("ads")) {
                return new LoadRewardedVideoSuccessResponse(json.optInt("code"), json.getJSONArray("ads"));
            }

            // The server's code and message win; otherwise the status fills both, so a bare 404
            // gives code 404 and message HTTP 404, while a 404 body with code 1404 gives 1404.
            return new ErrorResponse(json.optInt("code", status), json.optString("message", "HTTP " + status));
        } catch (Exception e) {
            // Any exception, from an unreachable host to an ads value that is not an array,
            // becomes code -1 with the exception's text as the message.
            return new ErrorResponse(NO_CONNECTION, String.valueOf(e));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        // A null stream yields an empty string rather than an exception.
        if (in != null) {
            byte[] buffer = new byte[8192];

            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }

            in.close();
        }

        // The whole body is decoded as UTF-8 in one step, so multi-byte characters split across
        // buffer reads stay intact.
        return bytes.toString("UTF-8");
    }
}
