/*
 * Abstract receiver of one server request's result; BraroTraService calls it once per request.
 */
package com.brarotra.sdk.internal.server.callback;

import com.brarotra.sdk.internal.server.response.BaseResponse;

/**
 * Answers of one request, all on the main looper: onResponse first, then onSuccess or onError.
 */
public abstract class RequestCallback {

    public abstract void onResponse(BaseResponse response);

    public abstract void onSuccess(BaseResponse response);

    public abstract void onError(BaseResponse response);

    public abstract void onReset();
}
