package kd.lanoosphere.wallofselfies.helper;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

/**
 * Static wrapper over one loopj client for the API. URLs are absolute (the WoSDatas constants).
 * Once a user is signed in, every request carries its token.
 */
public class WoSClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        setAuthorization(url);
        client.get(url, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        setAuthorization(url);
        client.post(url, params, responseHandler);
    }

    /**
     * An entity that knows its own content type keeps it, so a multipart body keeps its boundary.
     */
    public static void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler responseHandler) {
        setAuthorization(url);
        if (entity != null && entity.getContentType() != null)
            contentType = entity.getContentType().getValue();
        client.post(context, url, entity, contentType, responseHandler);
    }

    public static void delete(String url, AsyncHttpResponseHandler responseHandler) {
        setAuthorization(url);
        client.delete(url, responseHandler);
    }

    /**
     * The header follows WOS.user at each call: set for a signed-in user, removed once it is null
     * and for a URL outside the API (a social network's picture).
     */
    private static void setAuthorization(String url) {
        if (WOS.user != null && WOS.user.getToken() != null && url.startsWith(WoSDatas.urlBase))
            client.addHeader("Authorization", "Token token=\"" + WOS.user.getToken() + "\"");
        else
            client.removeHeader("Authorization");
    }
}
