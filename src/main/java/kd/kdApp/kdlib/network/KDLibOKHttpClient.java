/*
 * Sends GET and JSON POST requests through one shared OkHttp client and hands each result back on
 * the main thread through KDOKHttpCallback. Each request is enqueued asynchronously, and its
 * callback reads the body on the worker thread. It then posts onSuccess with the bytes, or
 * onFailure, to a Handler on the main looper of the static context. For a non-2xx status,
 * onFailure receives the response and a null throwable; for a transport error it receives a null
 * response and the exception, so callers tell the two cases apart by which argument is set.
 */
package kd.kdApp.kdlib.network;

import android.content.Context;
import android.os.Handler;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class KDLibOKHttpClient {

    /**
     * One client for all instances, so requests share its connection pool and dispatcher.
     */
    private static OkHttpClient client = new OkHttpClient();
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so the most recently constructed instance sets the context whose main looper every
     * later request posts to. It holds the application context, so no Activity is kept alive.
     */
    private static Context context;
    /**
     * Only the most recent request from this instance, so cancel() cannot reach any earlier one.
     */
    private Call call;

    public KDLibOKHttpClient(Context c) {
        this.context = c.getApplicationContext();
    }

    /**
     * The constructor then replaces the static context with c's application context.
     */
    public static KDLibOKHttpClient with(Context c) {
        context = c;
        return new KDLibOKHttpClient(c);
    }

    public void cancel() {
        if (this.call != null) {
            this.call.cancel();
        }
    }
    public void get(String url, final KDOKHttpCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        this.call = client.newCall(request);

        this.call.enqueue(new Callback() {

            // Created when the callback object is built during enqueue, so it binds to whichever
            // context is stored at that moment.
            Handler mainHandler = new Handler(context.getMainLooper());
            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read here on the worker thread, before posting, to keep network I/O
                // off the main thread. A non-2xx status gives null, its body is closed unread so
                // the connection goes back to the pool, and it is routed to onFailure.
                final byte[] bs= response.isSuccessful() ? response.body().bytes() : null;
                if (bs == null) response.body().close();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a 404 leaves bs null, so the callback receives
                        // onFailure(response, null).
                        if (bs != null) callback.onSuccess(bs);
                        else callback.onFailure(response, null);
                    }
                });

            }

            @Override
            public void onFailure(Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Transport errors, such as a refused connection, a timeout or a cancel,
                        // carry no response.
                        callback.onFailure(null, e);
                    }
                });
            }
        });
    }

    /**
     * Same flow as get, with json sent as the body under the JSON media type and an Accept header
     * allowing any type.
     */
    public void post(String url, String json, final KDOKHttpCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .addHeader("Accept", "*/*")
                .build();
        this.call = client.newCall(request);

        this.call.enqueue(new Callback() {
            Handler mainHandler = new Handler(context.getMainLooper());
            @Override
            public void onResponse(final Response response) throws IOException {
                final byte[] bs= response.isSuccessful() ? response.body().bytes() : null;
                if (bs == null) response.body().close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bs != null) callback.onSuccess(bs);
                        else callback.onFailure(response, null);
                    }
                });
            }

            @Override
            public void onFailure(Request request, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(null, e);
                    }
                });
            }
        });
    }


    public interface KDOKHttpCallback {
        void onSuccess(byte[] data);

        void onFailure(Response response, Throwable e);
    }
}
