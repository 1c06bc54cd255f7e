/*
 * Carries an error code and its text as immutable fields: the code comes from BaseResponse and the
 * text through getMessage.
 */
package com.brarotra.sdk.internal.server.response.impl;

import com.brarotra.sdk.internal.server.response.BaseResponse;

// A server error answer, an HTTP error or no connection at all.
public class ErrorResponse extends BaseResponse {

    private final String message;

    public ErrorResponse(int code, String message) {
        super(code);

        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
