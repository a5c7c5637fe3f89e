// Stand-in for the Twitter kit's TwitterApiClient (the Twitter sign-in SDK is not served by any registry here).
// It makes no network call: it only keeps the session it is built from. A subclass
// (helper.WoSTwitterApiClient) reads it through getSession() and answers its own service calls from it.
package com.twitter.sdk.android.core;

public class TwitterApiClient {

    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    protected TwitterSession getSession() {
        return session;
    }
}
