package kd.lanoosphere.wallofselfies.beans;

import android.graphics.Bitmap;

import java.util.List;

import kd.kdApp.kdlib.KDLib;

/**
 * Global state of the running app: the signed-in user, the categories and the unread counters.
 */
public class WOS {

    public static User user;
    public static List<Category> categories;
    public static int unreadSelfies;
    public static int unreadEvents;

    /**
     * Reads KDLib's memory cache, where WoShHelper stores pictures under their server path.
     */
    public static Bitmap getBitmapFromMemCache(String key) {
        return KDLib.getInstance().getBitmapFromMemCache(key);
    }
}
