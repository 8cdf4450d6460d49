// Stand-in for the Audience Network SDK's AdError (com.facebook.ads), which is not served here.
package com.facebook.ads;

public class AdError {

    /**
     * Only a message is kept, unlike the SDK's AdError, which also carries an error code read
     * through getErrorCode().
     */
    private final String errorMessage;

    public AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
