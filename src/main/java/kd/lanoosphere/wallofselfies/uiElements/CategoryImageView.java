package kd.lanoosphere.wallofselfies.uiElements;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

/**
 * ImageView that shows a category cover and then cycles through the category images with a fade,
 * drawn as a square.
 */
public class CategoryImageView extends ImageView {

    private Timer timer;
    private List<String> imgs;
    private String cover;
    /**
     * Switch delays are drawn from TIME_TO_SWITCH_MIN up to, but not including, TIME_TO_SWITCH_MAX
     * milliseconds.
     */
    private int TIME_TO_SWITCH_MIN = 5000;
    private int TIME_TO_SWITCH_MAX = 10000;
    private Context context;

    public CategoryImageView(Context context) {
        super(context);
        this.context = context;
        setScaleType(ScaleType.FIT_XY);
    }

    public CategoryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setScaleType(ScaleType.FIT_XY);
    }

    public CategoryImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the width spec as the height spec, so the view's height always follows its width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Lookup order: memory cache, then disk cache, then a download that also caches. The
     * placeholder only shows while the download runs.
     */
    public void setCover(final String cover){
        this.cover = cover;
        Bitmap bm = WOS.getBitmapFromMemCache(cover);
        if(bm != null){
            setImageBitmap(bm);
        }
        else {
            WoShHelper.loadImageFromDiskCache(getContext(), cover, this, new WoShHelper.LoadingCallback() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError() {
                    Log.d("cache", "onError");
                    // Reached only on a disk-cache miss.
                    WoShHelper.loadAndCacheImage(getContext(), cover,
                            CategoryImageView.this, getResources().getDrawable(R.drawable.wos_placeholder), null);
                }
            });
        }
    }

    /**
     * set the images for the category, then display them in a loop. One image about every 5 to 10 seconds.
     * @param imgs The list of the images
     */
    public void setImages(List<String> imgs, Context context){
        // This context is used later to load the fade animations.
        this.context = context;
        this.imgs = imgs;
        // A cancelled Timer cannot be rescheduled, so a new one is created. Cancelling first keeps
        // only one cycle running per view.
        if(timer != null)
            timer.cancel();
        timer = new Timer();
        switchImages();
    }

    /**
     * A cycle that a detach stopped starts again once the view is back in a window, unless its
     * list has been emptied meanwhile.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null && imgs != null && !imgs.isEmpty()) {
            timer = new Timer();
            switchImages();
        }
    }

    /**
     * Stops the cycle, so its timer thread no longer holds this view and its context.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Configures a timer to switch between the category images at a random interval
     * between TIME_TO_SWITCH_MIN and TIME_TO_SWITCH_MAX milliseconds
     */
    private void switchImages(){
        Random r = new Random();
        // nextInt(5000) yields 0..4999, so the delay is 5000..9999 ms. The same value is the first
        // delay and the period, so one interval holds for each setImages call.
        final long time = r.nextInt(TIME_TO_SWITCH_MAX-TIME_TO_SWITCH_MIN) + TIME_TO_SWITCH_MIN;
        // TimerTask runs on the Timer's own thread; view changes are posted to the main looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        timer.scheduleAtFixedRate(new TimerTask() {
            // The start index falls in 0..size-1. nextInt throws for a bound of zero, so imgs
            // needs at least one entry.
            int index = r.nextInt(imgs.size());
            @Override
            public void run() {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(index < imgs.size()) {
                            final String img = imgs.get(index);
                            WoShHelper.cacheImage(getContext(), img, new WoShHelper.CachingCallback() {
                                @Override
                                public void onCompleted() {
                                    File file = WoShHelper.getCacheFile(getContext(), img);
                                    if(file.exists()) {
                                        Ion.with(getContext()).load(file).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                            @Override
                                            public void onCompleted(Exception e, final Bitmap bitmap) {
                                                if (bitmap != null) {

                                                    // Fade out first; the new bitmap is set only when
                                                    // the fade-out ends, so the swap is hidden.
                                                    final Animation anim_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                                                    setAnimation(anim_out);
                                                    anim_out.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {

                                                            setImageBitmap(bitmap);
                                                            Animation anim_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                                                            startAnimation(anim_in);
                                                            setAnimation(null);

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {

                                                        }
                                                    });
                                                    startAnimation(anim_out);
                                                }
                                            }
                                        });
                                    }
                                }
                            });

                            // Wraps to 0 on reaching size, so the index cycles over 0..size-1.
                            // For example, 4 images give 0, 1, 2, 3, 0, ...
                            index++;
                            if (index == imgs.size())
                                index = 0;
                        }
                        else{
                            // An index beyond the list (for example, after the list shrank) stops
                            // the cycle for good. A detach may have stopped it already.
                            if (timer != null)
                                timer.cancel();
                        }
                    }
                });
            }
        }, time, time);
    }
}
