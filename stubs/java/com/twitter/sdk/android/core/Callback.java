// Stand-in for the Twitter kit's Callback (the Twitter sign-in SDK is not served by any registry here).
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
