/*
 * Shows an image given by URL, or cycles through a list of URLs as a timed slideshow. setImageUrl
 * looks for a bitmap in the KDLib memory cache under the URL's last path segment, then for a file
 * of that name in a cache directory, and then downloads it through KDLibClient. A download is
 * decoded off the main thread at a sample size fitted to the view's measured size and, when the
 * settings flags are on, stored in memory and written to disk as JPEG; an optional
 * LoadingAndCachingCallback hears of each outcome. setImagesUrl shows a single URL directly or
 * starts a Timer whose ticks are posted to the main thread, each fetching the next URL with Ion
 * and swapping it in between a fade-out and a fade-in. The timer, slideshowUrls and
 * slideshowInterval are shared with the attach and detach callbacks, which cancel the slideshow
 * and start it again.
 */
package kd.kdApp.kdlib.uiElements;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import kd.kdApp.kdlib.KDLib;
import kd.kdApp.kdlib.R;
import kd.kdApp.kdlib.network.KDLibClient;

// CLASS
public class KDImageView extends ImageView {
    
    // VAR
    private final long DEFAULT_TIME_INTERVAL = 5000; // default interval for image auto change
    // settings
    private boolean shouldCacheOnMemory = false;
    /**
     * Both cache flags start off, so a download is only shown until shouldCacheOnMemory or
     * shouldCacheOnDisk turns them on. They are read when the decoded bitmap arrives, not when the
     * request starts, so a change made while a load is in flight applies to that load.
     */
    private boolean shouldCacheOnDisk = false;
    /**
     * -1 is the value before setPlaceholder is called; setPlaceholder stores the resource and
     * shows it straight away.
     */
    private int placeholder = -1;
    /**
     * Holds the memory cache that setImageUrl reads and the download paths fill, always keyed by
     * the name formatFileName gives.
     */
    private KDLib lib = KDLib.getInstance();
    // auto change
    private Timer timer;
    /**
     * The running slideshow's list and interval. timer stays set while a slideshow is meant to
     * run, so a view that is detached and then attached again starts it again from these.
     */
    private List<String> slideshowUrls;
    private long slideshowInterval;
    /**
     * When true, onMeasure passes the width spec for the height as well, so the height follows the
     * width.
     */
    private boolean isSquare = false;
    
    // INNER OBJECTS
    public interface LoadingAndCachingCallback {
        /**
         * onLoaded comes when a bitmap is ready to show, and onCachedInMemory or onCachedOnDisk
         * follow only when the matching flag is set. onError reports a failed lookup, download or
         * decode, or a URL that yields no file name, so one load can report both onLoaded and
         * onError.
         */
        public void onLoaded();
        public void onCachedInMemory();
        public void onCachedOnDisk();
        public void onError();
    }
    /**
     * Makes skip move the full n bytes unless the end of the stream is reached: when the inner
     * stream skips 0, one byte is read and counted instead of stopping short.
     */
    private class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // A skip of 0 does not mean end of stream, so one byte is read to tell the two
                // cases apart. For example, with n = 10, if the inner stream skips 4 and then 0,
                // the read byte brings the total to 5 and the loop carries on; a read of -1 ends
                // it.
                if (bytesSkipped == 0L) {
                    int bytes = read();
                    if (bytes < 0)
                        break;  // we reached EOF
                    else
                        bytesSkipped = 1; // we read one byte
                }
                totalBytesSkipped += bytesSkipped;
            }
            // Less than n only when the end of the stream was reached first.
            return totalBytesSkipped;
        }
    }
    
    // INIT
    public KDImageView(Context context) {
        super(context);
    }
    /**
     * Used when the view is inflated from XML. The TypedArray is recycled in finally, so it is
     * handed back even if reading the attribute throws.
     */
    public KDImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KDImageView, 0, 0);
        try {
            isSquare = a.getBoolean(R.styleable.KDImageView_is_square, false);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring the height under the width's spec gives equal sides when the width is exact;
        // for example, an exact width of 300 px also makes the height 300 px.
        super.onMeasure(widthMeasureSpec, isSquare ? widthMeasureSpec : heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A slideshow stopped by onDetachedFromWindow starts again, from its first URL.
        if (timer != null) {
            // The three-argument setImagesUrl replaces the cancelled Timer, which cannot be
            // scheduled again, with a new one built from the stored list and interval.
            setImagesUrl(null, slideshowUrls, slideshowInterval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer's thread, which would otherwise hold the view and keep loading images
        // after the view has left the screen.
        if (timer != null) {
            timer.cancel();
        }
    }



    // SETTINGS
    public void shouldCacheOnMemory(boolean shouldCacheOnMemory) {
        this.shouldCacheOnMemory = shouldCacheOnMemory;
    }
    public void shouldCacheOnDisk(boolean shouldCacheOnDisk) {
        this.shouldCacheOnDisk = shouldCacheOnDisk;
    }
    public void setPlaceholder(int placeholder) {
        this.placeholder = placeholder;
        // The resource is shown at once, so calling this after a load has finished replaces the
        // loaded bitmap.
        setImageResource(placeholder);
    }
    public void setIsSquare(boolean isSquare) {
        // Applied at the next measure pass; nothing here asks for a new layout.
        this.isSquare = isSquare;
    }
    
    
    
    // UTILS
    public static String formatFileName(String ppicUrl) {
        // Returns the text after the last '/', so "a/b/c.jpg" gives "c.jpg" and a null URL gives
        // null. Any query text stays in the name. Two URLs whose last segments match get the same
        // cache name in memory and on disk.
        String name = null;
        if (ppicUrl != null) {
            String[] separated = ppicUrl.split("/");
            name = separated[separated.length-1];
        }
        return name;
    }
    /**
     * With no URLs nothing changes; with one URL it is loaded once through setImageUrl with no
     * callback; with two or more URLs a slideshow starts. An interval of zero or less becomes
     * DEFAULT_TIME_INTERVAL, 5000 ms.
     */
    public void setImagesUrl(final String coverUrl, final List<String> urls, long timeInMillisec) {
        Log.d("kd", String.valueOf(urls.size()));
        // early return
        if (urls.size() == 0) return;
        // set
        else if (urls.size() == 1) {
            // A single URL is shown once with no timer. Any timer from an earlier call is cancelled
            // first, so it cannot replace this image.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            setImageUrl(urls.get(0), null);
        }
        // auto change
        else {
            
            // timer settings
            if (timeInMillisec <= 0) {
                timeInMillisec = DEFAULT_TIME_INTERVAL;
            }
            // The earlier slideshow is cancelled first; otherwise two timers would take turns
            // changing the same view.
            if (timer != null) {
                timer.cancel();
            }
            // These are kept for onAttachedToWindow. The list is stored as passed, not copied
            // here, so the running slideshow reads the caller's list on every tick.
            slideshowUrls = urls;
            slideshowInterval = timeInMillisec;
            // A new Timer is needed for each call because a cancelled Timer rejects any further
            // schedule.
            timer = new Timer();
            // Timer runs its tasks on its own background thread, so each tick is posted to the
            // main looper before it touches the view.
            final Handler handler = new Handler(Looper.getMainLooper());
            
            // timer schedule
            timer.scheduleAtFixedRate(new TimerTask() {
                                          // index is read and changed only inside the posted
                                          // Runnable, so every access happens on the main thread.
                                          // It moves on when the request is made, not when it
                                          // finishes, so a URL that fails to load is skipped
                                          // rather than tried again; with three URLs the order is
                                          // 0, 1, 2, 0 and so on.
                                          int index = 0;
                                          public void run() {
                                              handler.post(new Runnable() {
                                                  public void run() {
                                                      // change image
                                                      Ion.with(getContext())
                                                              .load(urls.get(index))
                                                              .asBitmap()
                                                              .setCallback(new FutureCallback<Bitmap>() {
                                                                  @Override
                                                                  public void onCompleted(Exception e, final Bitmap result) {
                                                                      // START ANIM
                                                                      // early return
                                                                      if (result == null) return;
                                                                      
                                                                      // The fade-out plays first and the new bitmap is set
                                                                      // only in onAnimationEnd, so the swap happens while
                                                                      // the view is faded out.
                                                                      Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                                                                      setAnimation(animOut);
                                                                      
                                                                      animOut.setAnimationListener(new Animation.AnimationListener() {
                                                                          @Override
                                                                          public void onAnimationStart(Animation animation) {
                                                                          
                                                                          }
                                                                          
                                                                          @Override
                                                                          public void onAnimationEnd(Animation animation) {
                                                                              setImageBitmap(result);
                                                                              
                                                                              Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                                                                              startAnimation(animIn);
                                                                              setAnimation(null);
                                                                          }
                                                                          
                                                                          @Override
                                                                          public void onAnimationRepeat(Animation animation) {
                                                      
                                                                          }
                                                                      });
                                                                      
                                                                      startAnimation(animOut);
                                                                  }
                                                              });
                                                      index++;
                                                      // restart from the beginning of the list
                                                      if (index >= urls.size()) {
                                                          index = 0;
                                                      }
                                                  }
                                              });
                                          }
                                      }, timeInMillisec, timeInMillisec );
            
        }
    }

    /**
     * Works like the three-argument overload, but shows coverUrl at once when it is not null and
     * draws one random interval between min and max. A min or max of zero or less becomes 5000
     * first; for example, min 0 and max 8000 become 5000 and 8000, giving 5000 to 7999 ms.
     */
    public void setImagesUrl(final String coverUrl, final List<String> urls, long timeInMillisecMin, long timeInMillisecMax) {
        Log.d("kd setImagesUrl", String.valueOf(urls.size()));
        // early return
        if (urls.size() == 0) return;
        // set
        else if (urls.size() == 1) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            setImageUrl(urls.get(0), null);
        }
        // auto change
        else {

            // set with cover
            if (coverUrl != null) {
                // The cover fills the wait before the first tick. It goes through the full memory,
                // disk and network lookup, with no callback.
                setImageUrl(coverUrl, null);
            }

            // timer settings
            if (timeInMillisecMin <= 0) {
                timeInMillisecMin = DEFAULT_TIME_INTERVAL;
            }
            if (timeInMillisecMax <= 0) {
                timeInMillisecMax = DEFAULT_TIME_INTERVAL;
            }
            Random r = new Random();
            // Drawn once per call and fixed for the timer's life. nextInt(max - min) gives a value
            // in [0, max - min), so min 3000 and max 8000 give 3000 to 7999 ms. nextInt rejects a
            // bound of zero or less, so when max is not greater than min the bound is 1 and the
            // interval is min.
            long timeInMillisec = r.nextInt((int)Math.max(1, timeInMillisecMax - timeInMillisecMin)) + timeInMillisecMin;


            if (timer != null) {
                timer.cancel();
            }
            slideshowUrls = urls;
            // The interval already drawn is stored, so a view attached again goes on at the same
            // pace without a new draw.
            slideshowInterval = timeInMillisec;
            timer = new Timer();
            final Handler handler = new Handler(Looper.getMainLooper());

            // timer schedule
            timer.scheduleAtFixedRate(new TimerTask() {
                                          int index = 0;
                                          public void run() {
                                              handler.post(new Runnable() {
                                                  public void run() {
                                                      // change image
                                                      Ion.with(getContext())
                                                              .load(urls.get(index))
                                                              .asBitmap()
                                                              .setCallback(new FutureCallback<Bitmap>() {
                                                                  @Override
                                                                  public void onCompleted(Exception e, final Bitmap result) {
                                                                      // START ANIM
                                                                      // early return
                                                                      if (result == null) return;

                                                                      Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                                                                      setAnimation(animOut);

                                                                      animOut.setAnimationListener(new Animation.AnimationListener() {
                                                                          @Override
                                                                          public void onAnimationStart(Animation animation) {

                                                                          }

                                                                          @Override
                                                                          public void onAnimationEnd(Animation animation) {
                                                                              setImageBitmap(result);

                                                                              Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
                                                                              startAnimation(animIn);
                                                                              setAnimation(null);
                                                                          }

                                                                          @Override
                                                                          public void onAnimationRepeat(Animation animation) {

                                                                          }
                                                                      });

                                                                      startAnimation(animOut);
                                                                  }
                                                              });
                                                      index++;
                                                      // restart from the beginning of the list
                                                      if (index >= urls.size()) {
                                                          index = 0;
                                                      }
                                                  }
                                              });
                                          }
                                      }, timeInMillisec, timeInMillisec);

        }
    }
    
    
    
    /**
     * Lookup order is memory cache by file name, then disk cache by file name, then network.
     */
    public void setImageUrl(String url, LoadingAndCachingCallback callback) {
        
        // The view is cleared first, so an image from an earlier call stops showing while this one
        // loads; a memory hit below replaces it at once.
        setImageBitmap(null);
        
        // if in mem
        Bitmap bm = lib.getBitmapFromMemCache(formatFileName(url));
        if (bm != null) {
            Log.d("kdIv", "bm");
            setImageBitmap(bm);
            if (callback != null) {
                callback.onLoaded();
            }
        }
        // if in disk
        else if (isImageInDiskCache(url)) {
            Log.d("kdIv", "loadImageFromDiskCache");
            // A disk hit is decoded in an AsyncTask, so the view stays empty until that task posts
            // its result.
            loadImageFromDiskCache(url, callback);
        }
        // not in mem nor in disk -> download and cache
        else {
            loadAndCacheImage(url, callback);
        }
        
    }
    /**
     * Same lookup as the two-argument setImageUrl, but placeholderDrawable is shown while the
     * image loads; when it is null the view is cleared instead. A memory hit replaces the
     * placeholder at once.
     */
    public void setImageUrl(String url, Drawable placeholderDrawable, LoadingAndCachingCallback callback) {
        
        if (placeholderDrawable != null) {
            setImageDrawable(placeholderDrawable);
        }
        else {
            setImageBitmap(null);
        }
        
        Log.d("kdIv", "setImageUrl");
        
        // if in mem
        Bitmap bm = lib.getBitmapFromMemCache(formatFileName(url));
        if (bm != null) {
            Log.d("kdIv", "bm");
            setImageBitmap(bm);
            if (callback != null) {
                callback.onLoaded();
            }
        }
        // if in disk
        else if (isImageInDiskCache(url)) {
            Log.d("kdIv", "loadImageFromDiskCache");
            loadImageFromDiskCache(url, callback);
        }
        // not in mem nor in disk -> download and cache
        else {
            loadAndCacheImage(url, callback);
        }
        
    }
    
    
    
    /**
     * Also false when the URL yields no file name, because getCacheFile then returns null.
     */
    private boolean isImageInDiskCache(String url) { // will return false if it's the first time
        File f = getCacheFile(getContext(), url);
        return f != null ? f.exists() : false;
    }
    private void loadImageFromDiskCache(final String url, final LoadingAndCachingCallback callback) {
        // The file is worked out again here, so both the null case and the missing-file case
        // report onError on their own.
        final File f = getCacheFile(getContext(), url);
        // early return
        if (f == null) {
            Log.d("kdIv", "f == null");
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        else if (f.exists()) {
            Log.d("kdIv", "f.exists()");
            
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, which halves
            // the memory a bitmap takes.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            // Reads only the size into opts, so the sample size is worked out from it.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            opts.inJustDecodeBounds = false;
            // Uses the size from the last measure pass, so a view that is resized later keeps the
            // sample size chosen here.
            opts.inSampleSize = calculateInSampleSize(opts, getMeasuredWidth(), getMeasuredHeight());
            (new AsyncTask<Void, Void, Bitmap>() {
                
                @Override
                protected Bitmap doInBackground(Void... params) {
                    // The full decode runs on a background thread, while the bounds-only decode
                    // above reads just the header on the calling thread.
                    return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                }
                
                @Override
                protected void onPostExecute(Bitmap bm) {
                    // onPostExecute runs on the main thread, which is why the view can be set
                    // here.
                    super.onPostExecute(bm);
                    if (bm != null) {
                        Log.d("kdIv", "onLoaded");
                        if (callback != null) {
                            callback.onLoaded();
                        }
                        setImageBitmap(bm);
                    }
                    else {
                        Log.d("kdIv", "onError");
                        if (callback != null) {
                            callback.onError();
                        }
                    }
                }
            }).execute();
        }
        // early return
        else {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
    }
    
    /**
     * Network loads go through the byte-array path, so the image size can be read before decoding
     * and a sample size chosen from it.
     */
    private void loadAndCacheImage(String url, LoadingAndCachingCallback callback) {
        loadAndCacheByteArray(url, callback);
    }
    /**
     * Downloads and decodes in one step with Ion at full size, then shows and caches the bitmap
     * the same way loadAndCacheByteArray does.
     */
    private void loadAndCacheBitmap(final String url, final LoadingAndCachingCallback callback) {
        final String name = formatFileName(url);
        Ion.with(getContext())
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, final Bitmap bm) {
                        if (bm != null) {
                            if (callback != null) {
                                callback.onLoaded();
                            }
                            setImageBitmap(bm);
                            Log.d("kdIv", "setImageBitmap " + url);
                            
                            if (shouldCacheOnMemory) {
                                if (name != null) {
                                    lib.addBitmapToMemoryCache(name, bm);
                                }
                                if (callback != null) {
                                    callback.onCachedInMemory();
                                }
                            }
                            if (shouldCacheOnDisk) {
                                cacheBitmapOnDisk(bm, url, callback);
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.onError();
                            }
                            Log.d("kdIv", "loadAndCacheBitmap OnError");
                            onError(url);
                        }
                    }
                });
    }
    
    /**
     * KDLibClient returns the raw bytes. onSuccess reads the image size from them, then decodes in
     * an AsyncTask whose main-thread result shows the bitmap and caches it according to the flags.
     */
    private void loadAndCacheByteArray(final String url, final LoadingAndCachingCallback callback) {
        final String name = formatFileName(url);
        KDLibClient.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (callback != null) {
                    callback.onError();
                }
                // The qualifier makes the call reach this view's onError and not any method of
                // that name in the handler.
                KDImageView.this.onError(url);
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                opts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // pixels are allocated.
                BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length, opts);
                opts.inJustDecodeBounds = false;
                opts.inSampleSize = calculateInSampleSize(opts, getMeasuredWidth(), getMeasuredHeight());

                (new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {

                        // The bytes are decoded through FlushedInputStream so that any skip the
                        // decoder asks for is not cut short. The Rect is the outPadding argument,
                        // which the decoder fills in.
                        return BitmapFactory.decodeStream(new FlushedInputStream(new ByteArrayInputStream(responseBody)), new Rect(-1, -1, -1, -1), opts);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bm) {
                        Log.d("kdIv", "loadAndCacheByteArray onPostExecute");
                        if (bm != null && url != null) {

                            if (callback != null) {
                                callback.onLoaded();
                            }
                            setImageBitmap(bm);
                            Log.d("kdIv", "loadAndCacheByteArray setImageBitmap");

                            // The bitmap is shown before it is cached, so onLoaded comes before
                            // either cache callback.
                            if (shouldCacheOnMemory) {
                                if (name != null) { // cache in memory
                                    lib.addBitmapToMemoryCache(name, bm);
                                }
                                if (callback != null) {
                                    callback.onCachedInMemory();
                                }
                            }
                            if (shouldCacheOnDisk) {
                                // The disk write runs in its own AsyncTask, so onCachedOnDisk
                                // arrives after this method has returned.
                                cacheBitmapOnDisk(bm, url, callback);
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.onError();
                            }
                            KDImageView.this.onError(url);
                            Log.d("kdIv", "loadAndCacheByteArray onError");
                        }
                    }
                }).execute();
            }
    
            @Override
            public void onFinish() {
                super.onFinish();
                Log.d("kdIv", "loadAndCacheByteArray onFinish");
            }
        });
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 100 to the cache file named after the URL, on a
     * background thread, then calls onCachedOnDisk from the main thread.
     */
    private void cacheBitmapOnDisk(final Bitmap bm, final String url, final LoadingAndCachingCallback callback) {
        Log.d("kdIv", "cacheBitmapOnDisk");
        final String name = formatFileName(url);
        // early return
        if (name == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
    
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                
                // Passing the bare name works because getCacheFile cuts its argument down to the
                // text after the last '/', which leaves a name without slashes unchanged.
                final File f = getCacheFile(getContext(), name);
                // early return
                if (f == null) return null;

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(f);
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                finally {
                    // flush and close run in finally, so the file handle is released whether or
                    // not the write succeeded.
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void bm) {
                if (callback != null) {
                    callback.onCachedOnDisk();
                }
            }
        }).execute();
    }
    
    /**
     * Makes a second attempt at the same URL through Ion, decoding at full size. If this attempt
     * also fails, the view is left as it was and no callback is made.
     */
    private void onError(final String url) {
        Ion.with(getContext())
                .load(url)
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, final Bitmap result) {
                        // early return
                        if (result == null) {
                            return;
                        }
    
                        setImageBitmap(result);
                    }
                });
    }
    
    
    
    // UTILS INTERNE
    private File getCacheFile(Context context, String fileName) {
        // Prefers the app's internal cache directory, falls back to the external one, and uses the
        // folder built by getCacheDir only when both are null.
        File dir = context.getCacheDir() == null ? context.getExternalCacheDir() : context.getCacheDir();
        if (dir == null) {
            dir = getCacheDir(context);
        }
        // A full URL and a bare name both come down to the last path segment, so a lookup and a
        // write for the same image reach the same file.
        fileName = formatFileName(fileName);
        Log.d("kdIv", "name : " + fileName + "dir : " + dir.getAbsolutePath());
        // A null name gives a null File, which callers treat as a cache miss or an error.
        return fileName != null ? new File(dir, fileName):
                null;
    }
    
    /**
     * Builds the path root/app_name/cache, where root is external storage when it is mounted and
     * otherwise the app's data directory.
     */
    private File getCacheDir(Context context) {
        String dirName = "";
        boolean isSDPresent = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        
        if (isSDPresent) {
            dirName += Environment.getExternalStorageDirectory().getPath();
        } else {
            try {
                PackageManager m = context.getPackageManager();
                PackageInfo p = m.getPackageInfo(context.getPackageName(), 0);
                dirName += p.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        dirName = dirName.concat("/" + context.getResources().getString(R.string.app_name) + "/");
        dirName += "cache";
        File f = new File(dirName);
        // mkdirs also creates any missing parent folders.
        f.mkdirs();
        return f;
    }
    
    /**
     * Returns the largest power of two that keeps half of each side, divided by it, above the
     * requested size. For 4000x3000 into 1000x750: halves are 2000x1500, 1 gives 2000>1000 and
     * 1500>750 so it becomes 2, then 1000>1000 fails, result 2. A requested size of 0, as a
     * view not yet measured gives, keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // An image already within the request on both sides keeps 1; for example, 800x600 into
        // 1000x750.
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Only powers of two are used, since the decoder rounds inSampleSize down to a
                // power of two anyway.
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
}
