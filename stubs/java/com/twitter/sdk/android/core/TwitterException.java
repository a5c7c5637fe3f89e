// Stand-in for the Twitter kit's TwitterException (the Twitter sign-in SDK is not served by any registry here).
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
