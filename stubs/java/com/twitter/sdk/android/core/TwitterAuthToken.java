// Stand-in for the Twitter kit's TwitterAuthToken (the Twitter sign-in SDK is not served by any registry here).
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
