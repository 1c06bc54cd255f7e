/*
 * Base of every server answer; code holds the server's value or a fallback.
 */
package com.brarotra.sdk.internal.server.response;

public abstract class BaseResponse {

    public final int code;

    protected BaseResponse(int code) {
        this.code = code;
    }
}
