// Stand-in for Facebook Audience Network's AdError.
package com.facebook.ads;

/**
 * No message, unlike the SDK's AdError.
 */
public final class AdError {
    public static final int NO_FILL_ERROR_CODE = 1001;
    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE);

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
