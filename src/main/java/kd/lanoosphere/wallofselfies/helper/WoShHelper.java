package kd.lanoosphere.wallofselfies.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.kdApp.kdlib.KDLib;
import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Formatting helpers and the picture loading of the app. Pictures are kept in KDLib's memory
 * cache and in files of the app's cache dir, both under the server path of the picture.
 */
public class WoShHelper {

    /**
     * Told when a disk load ended: onCompleted when the picture was shown, onError on a miss.
     */
    public interface LoadingCallback {
        void onCompleted();
        void onError();
    }

    /**
     * Told once the picture is on disk, or when it could not be fetched.
     */
    public interface CachingCallback {
        void onCompleted();
    }

    /**
     * A download that works calls onLoaded, onCachedInMemory and onCachedOnDisk in that order; a
     * failed one calls onError.
     */
    public interface LoadingAndCachingCallback {
        void onLoaded();
        void onCachedInMemory();
        void onCachedOnDisk();
        void onError();
    }

    private static final String TITLE_COLOR = "#0056a6";
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    /**
     * The server's date format, in UTC.
     */
    public static SimpleDateFormat getWoSSdf() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * A short date in local time.
     */
    public static String formatDate(Date date) {
        if (date == null)
            return "";
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
    }

    /**
     * HTML for a toolbar title: the first letter bold in the app's blue, as the titles written
     * in the screens do.
     */
    public static String formatTitle(String title) {
        if (title == null || title.length() == 0)
            return "";
        int first = title.offsetByCodePoints(0, 1);
        return "<strong><font color=\"" + TITLE_COLOR + "\">" + TextUtils.htmlEncode(title.substring(0, first))
                + "</font></strong>" + TextUtils.htmlEncode(title.substring(first));
    }

    /**
     * HTML of a text in which every #word is a link whose URL is the bare word, so a URLSpan
     * gives the word to search for.
     */
    public static String formatComment(String comment) {
        if (comment == null)
            return "";
        StringBuilder html = new StringBuilder();
        Matcher m = HASHTAG.matcher(comment);
        int last = 0;
        while (m.find()) {
            html.append(encodeText(comment.substring(last, m.start())));
            html.append("<a href=\"").append(m.group(1)).append("\">#").append(m.group(1)).append("</a>");
            last = m.end();
        }
        html.append(encodeText(comment.substring(last)));
        return html.toString();
    }

    private static String encodeText(String text) {
        return TextUtils.htmlEncode(text).replace("\n", "<br>");
    }

    /**
     * The server's {"errors":{"field":["message",...]}} as one "field: message" line per
     * message. Any other body comes back as it is, or as a generic text when empty.
     */
    public static String formatCreateUserError(String json) {
        if (json == null || json.trim().length() == 0)
            return "An unknown error occurred.";
        try {
            JSONObject errors = new JSONObject(json).getJSONObject("errors");
            StringBuilder sb = new StringBuilder();
            Iterator<String> fields = errors.keys();
            while (fields.hasNext()) {
                String field = fields.next();
                JSONArray messages = errors.optJSONArray(field);
                if (messages == null) {
                    appendLine(sb, field + ": " + errors.getString(field));
                } else {
                    for (int i = 0; i < messages.length(); i++)
                        appendLine(sb, field + ": " + messages.getString(i));
                }
            }
            return sb.length() > 0 ? sb.toString() : json;
        } catch (JSONException e) {
            return json;
        }
    }

    private static void appendLine(StringBuilder sb, String line) {
        if (sb.length() > 0)
            sb.append("\n");
        sb.append(line);
    }

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 bytes.
     */
    public static String toSHA256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A file name for a path: every character other than letters, digits, '.', '-' and '_'
     * becomes '_'.
     */
    public static String formatFileName(String path) {
        return path.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * urlBase + path; a path that already is an http(s) URL comes back as it is.
     */
    public static String getImageUrl(String path) {
        if (path == null)
            return null;
        if (path.startsWith("http://") || path.startsWith("https://"))
            return path;
        return WoSDatas.urlBase + (path.startsWith("/") ? "" : "/") + path;
    }

    public static Category getCategory(String id, List<Category> categories) {
        if (id == null || categories == null)
            return null;
        for (Category c : categories) {
            if (id.equals(c.getId()))
                return c;
        }
        return null;
    }

    /**
     * -1 when no selfie has that id.
     */
    public static int getIndexOfSelfie(String id, List<Selfie> selfies) {
        for (int i = 0; i < selfies.size(); i++) {
            if (selfies.get(i).getId().equals(id))
                return i;
        }
        return -1;
    }

    public static File getCacheFile(Context context, String path) {
        return new File(context.getCacheDir(), formatFileName(path));
    }

    /**
     * Downloads the picture into the disk cache unless it is already there. onCompleted is
     * called in every case, also when the download fails.
     */
    public static void cacheImage(final Context context, final String path, final CachingCallback callback) {
        if (path == null || getCacheFile(context, path).exists()) {
            if (callback != null)
                callback.onCompleted();
            return;
        }
        WoSClient.get(getImageUrl(path), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                writeCacheFile(context, path, bytes);
                if (callback != null)
                    callback.onCompleted();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                Log.d("WoShHelper", "cacheImage failed for " + path + " (" + statusCode + ")");
                if (callback != null)
                    callback.onCompleted();
            }
        });
    }

    /**
     * On a disk hit the picture is decoded, put in the memory cache under the path, shown in iv
     * (when given) and onCompleted is called. A miss, or a file that does not decode, calls
     * onError.
     */
    public static void loadImageFromDiskCache(Context context, String path, ImageView iv, LoadingCallback callback) {
        File file = path != null ? getCacheFile(context, path) : null;
        Bitmap bm = null;
        if (file != null && file.exists())
            bm = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bm == null) {
            if (callback != null)
                callback.onError();
            return;
        }
        KDLib.getInstance().addBitmapToMemoryCache(path, bm);
        if (iv != null)
            iv.setImageBitmap(bm);
        if (callback != null)
            callback.onCompleted();
    }

    /**
     * Downloads the picture; the placeholder shows in iv meanwhile. On success the picture is
     * shown in iv, then kept in memory and on disk under the path, with the matching callbacks.
     * iv, placeholder and callback may each be null.
     */
    public static void loadAndCacheImage(final Context context, final String path, final ImageView iv, Drawable placeholder,
                                         final LoadingAndCachingCallback callback) {
        if (iv != null && placeholder != null)
            iv.setImageDrawable(placeholder);
        if (path == null) {
            if (callback != null)
                callback.onError();
            return;
        }
        WoSClient.get(getImageUrl(path), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Bitmap bm = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                if (bm == null) {
                    Log.d("WoShHelper", "loadAndCacheImage could not decode " + path);
                    if (callback != null)
                        callback.onError();
                    return;
                }
                if (iv != null)
                    iv.setImageBitmap(bm);
                if (callback != null)
                    callback.onLoaded();
                KDLib.getInstance().addBitmapToMemoryCache(path, bm);
                if (callback != null)
                    callback.onCachedInMemory();
                if (writeCacheFile(context, path, bytes) && callback != null)
                    callback.onCachedOnDisk();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                Log.d("WoShHelper", "loadAndCacheImage failed for " + path + " (" + statusCode + ")");
                if (callback != null)
                    callback.onError();
            }
        });
    }

    private static boolean writeCacheFile(Context context, String path, byte[] bytes) {
        if (bytes == null)
            return false;
        File file = getCacheFile(context, path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
