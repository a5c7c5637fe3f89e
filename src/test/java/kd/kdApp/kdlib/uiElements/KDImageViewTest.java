/*
 * Checks KDImageView's loading, caching, square measuring and picture cycling with pictures
 * uploaded as selfies of the user in me. Each picture is a blank PNG of a chosen square size, so a
 * shown bitmap is recognised by its width. The first test deletes a selfie after it has loaded, so
 * later views can only get it from the memory or disk cache. The cycling test moves the main
 * looper's clock forward while polling until each view has shown both pictures, then reads timers
 * by reflection to check that they were cancelled.
 */
package kd.kdApp.kdlib.uiElements;

import static kd.lanoosphere.wallofselfies.StandInServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

import kd.kdApp.kdlib.KDLib;
import kd.kdApp.kdlib.R;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.uiElements.CategoryImageView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDImageViewTest {

    /**
     * This is the signed-in user whose token uploads and deletes selfies, and each test that
     * uploads sets it first.
     */
    private static JSONObject me;

    @BeforeClass
    public static void server() {
        url();
    }

    // Legacy Robolectric bitmaps keep their size but not their pixels, so pictures differ by size.
    private static JSONObject put(int size) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", o);
        // Returns the selfie object of the upload reply, which holds the id used by delete and the
        // image paths read by thumb.
        return upload(me, "1", "", o.toByteArray()).getJSONObject("selfie");
    }

    private static String thumb(JSONObject selfie) throws Exception {
        return selfie.getJSONObject("image").getString("thumb");
    }

    /**
     * Gives null while nothing or a non-bitmap drawable is shown, so waits can poll it until a
     * loaded picture appears.
     */
    private static Bitmap shown(ImageView iv) {
        return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
    }

    private static void delete(JSONObject selfie) throws Exception {
        call("DELETE", "/api/selfies/" + selfie.getString("id"), null, me.getString("token"));
    }

    private static LinearLayout host() {
        // Views added to the returned root are attached to a window, which the cycling test needs
        // for attach and detach.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        a.setContentView(root);
        return root;
    }

    @Test
    public void showsUrlThenFromMemoryAndDiskCache() throws Exception {
        me = signIn("kdiv");
        Context a = host().getContext();
        JSONObject s1 = put(16), s2 = put(24);
        String url1 = WoShHelper.getImageUrl(thumb(s1)), url2 = WoShHelper.getImageUrl(thumb(s2));
        final KDImageView iv = new KDImageView(a);
        // With memory caching on, the first load stores the bitmap, so iv2 later gets the very
        // same object.
        iv.shouldCacheOnMemory(true);
        iv.setImageUrl(url1, null);
        waitUntil(() -> shown(iv) != null);
        assertEquals(16, shown(iv).getWidth());
        // gone from the server: the next views can only show it from a cache
        delete(s1);
        KDImageView iv2 = new KDImageView(a);
        iv2.setImageUrl(url1, null);
        // There is no wait before this check, so iv2 must set the cached bitmap at once: the same
        // instance, not a copy.
        assertSame(shown(iv), shown(iv2));

        final boolean[] onDisk = {false};
        KDImageView iv3 = new KDImageView(a);
        iv3.shouldCacheOnDisk(true);
        KDImageView.LoadingAndCachingCallback disk = new KDImageView.LoadingAndCachingCallback() {
            public void onLoaded() {}
            public void onCachedInMemory() {}
            public void onCachedOnDisk() { onDisk[0] = true; }
            public void onError() {}
        };
        iv3.setImageUrl(url2, null, disk);
        waitUntil(() -> onDisk[0]);
        delete(s2);
        // The selfie is deleted and the memory cache has nothing under formatFileName(url2), so
        // iv4's 24-pixel picture can only come from disk.
        assertNull(KDLib.getInstance().getBitmapFromMemCache(KDImageView.formatFileName(url2)));
        final KDImageView iv4 = new KDImageView(a);
        iv4.setImageUrl(url2, null);
        waitUntil(() -> shown(iv4) != null);
        assertEquals(24, shown(iv4).getWidth());

        // a measured view (100x40) gets a big picture sampled down, 800 / 4, from the network and
        // from disk; a view not measured yet gets it whole
        String url3 = WoShHelper.getImageUrl(thumb(put(800)));
        final KDImageView iv5 = new KDImageView(a), iv6 = new KDImageView(a), iv7 = new KDImageView(a);
        // iv5 and iv7 are measured at 100x40 before loading, while iv6 is never measured and so
        // keeps the full 800 width.
        measuredHeight(iv5);
        measuredHeight(iv7);
        iv5.setImageUrl(url3, null);
        onDisk[0] = false;
        iv6.shouldCacheOnDisk(true);
        iv6.setImageUrl(url3, null, disk);
        waitUntil(() -> shown(iv5) != null && onDisk[0]);
        // iv7 starts only after iv6 has written its disk copy, which is what lets it take the
        // picture from disk.
        iv7.setImageUrl(url3, null);
        waitUntil(() -> shown(iv7) != null);
        assertEquals(200, shown(iv5).getWidth());
        assertEquals(800, shown(iv6).getWidth());
        assertEquals(200, shown(iv7).getWidth());
    }

    /**
     * Measures v at exactly 100 wide and 40 high and returns the height it settles on: 40
     * normally, 100 for a square view.
     */
    private static int measuredHeight(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        return v.getMeasuredHeight();
    }

    @Test
    public void squareMeasure() {
        Context a = host().getContext();
        // is_square from attributes makes the height follow the 100-pixel width instead of the
        // exact 40 asked for.
        assertEquals(100, measuredHeight(new KDImageView(a,
                Robolectric.buildAttributeSet().addAttribute(R.attr.is_square, "true").build())));
        KDImageView iv = new KDImageView(a);
        assertEquals(40, measuredHeight(iv));
        iv.setIsSquare(true);
        iv.requestLayout();
        assertEquals(100, measuredHeight(iv));
    }

    /**
     * Timer.schedule throws IllegalStateException once the timer is cancelled, so a throw means
     * cancelled; otherwise a no-op task is scheduled 1 ms out.
     */
    private static boolean cancelled(Timer t) {
        try {
            t.schedule(new TimerTask() { public void run() {} }, 1);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void cyclesShowEveryPicture() throws Exception {
        me = signIn("kdcy");
        String p1 = thumb(put(16)), p2 = thumb(put(32));
        LinearLayout root = host();
        Context a = root.getContext();
        final KDImageView iv = new KDImageView(a), iv2 = new KDImageView(a);
        final CategoryImageView civ = new CategoryImageView(a);
        root.addView(iv, 100, 100);
        root.addView(iv2, 100, 100);
        root.addView(civ, 100, 100);
        // Reflection sets this instance's switch times to 200 and 201, close to the 200 given to
        // the KDImageViews, so all three views switch within the wait.
        for (String f : new String[]{"TIME_TO_SWITCH_MIN", "TIME_TO_SWITCH_MAX"}) {
            Field field = CategoryImageView.class.getDeclaredField(f);
            field.setAccessible(true);
            field.setInt(civ, f.endsWith("MIN") ? 200 : 201);
        }
        List<String> urls = Arrays.asList(WoShHelper.getImageUrl(p1), WoShHelper.getImageUrl(p2));
        iv.setImagesUrl(null, urls, 200);
        iv2.setImagesUrl(null, urls, 200, 200);
        // civ takes the thumbnail paths p1 and p2, not the full URLs built with getImageUrl.
        civ.setImages(Arrays.asList(p1, p2), a);
        final Set<Integer> seen = new HashSet<>(), seen2 = new HashSet<>(), seenCat = new HashSet<>();
        // the fades run on the looper's clock, so it is moved on while waiting
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shown(iv) != null) seen.add(shown(iv).getWidth());
            if (shown(iv2) != null) seen2.add(shown(iv2).getWidth());
            if (shown(civ) != null) seenCat.add(shown(civ).getWidth());
            // The wait ends once every view has shown both widths, 16 and 32.
            return seen.size() == 2 && seen2.size() == 2 && seenCat.size() == 2;
        });
        Field timer = KDImageView.class.getDeclaredField("timer");
        timer.setAccessible(true);
        // a single URL ends the earlier cycle
        Timer old = (Timer) timer.get(iv2);
        iv2.setImagesUrl(null, Arrays.asList(urls.get(0)), 200);
        assertTrue(cancelled(old));
        // leaving the screen stops the cycle, coming back starts it again
        root.removeView(iv);
        // Detaching cancels the timer right away, and no looper step is needed before the check.
        assertTrue(cancelled((Timer) timer.get(iv)));
        root.addView(iv, 100, 100);
        seen.clear();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // seen was cleared, so both widths must be shown again after iv is added back.
            seen.add(shown(iv).getWidth());
            return seen.size() == 2;
        });
        // leaving the window stops both cycles, so they do not run on through later tests
        root.removeView(iv);
        root.removeView(civ);
    }
}
