/*
 * Immutable description of a load failure, holding its message, code and sub code, which listeners
 * read as public fields.
 */
package com.brarotra.sdk.common.ads;

/**
 * Why a load failed, as handed to the app's listener. The code is the server's where there is
 * one.
 */
public class FailResponse {

    public final String message;
    public final int code;
    public final int subCode;

    public FailResponse(String message, int code, int subCode) {
        this.message = message;
        this.code = code;
        this.subCode = subCode;
    }
}
