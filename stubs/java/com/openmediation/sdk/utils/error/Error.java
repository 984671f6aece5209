package com.openmediation.sdk.utils.error;

/**
 * Stand-in for the OpenMediation SDK 2.x error type (com.openmediation:om-android-sdk, not served
 * by any public registry).
 */
public class Error {
    private final int errorCode;
    private final String errorMessage;

    public Error(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "code:" + errorCode + ", message:" + errorMessage;
    }
}
