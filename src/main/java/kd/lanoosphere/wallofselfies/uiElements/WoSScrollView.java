package kd.lanoosphere.wallofselfies.uiElements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to its ScrollViewListener, and onScrollStopped once
 * the position stays the same for STOP_CHECK_DELAY milliseconds.
 */
public class WoSScrollView extends ScrollView {

    private static final int STOP_CHECK_DELAY = 100;

    private ScrollViewListener scrollViewListener = null;
    private int lastCheckedY;

    private Runnable scrollStopChecker = new Runnable() {
        @Override
        public void run() {
            if (lastCheckedY == getScrollY()) {
                if (scrollViewListener != null)
                    scrollViewListener.onScrollStopped();
            } else {
                lastCheckedY = getScrollY();
                postDelayed(scrollStopChecker, STOP_CHECK_DELAY);
            }
        }
    };

    public WoSScrollView(Context context) {
        super(context);
    }

    public WoSScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WoSScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null)
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        // Each change restarts the check, so the stop is reported once, after the last change.
        lastCheckedY = getScrollY();
        removeCallbacks(scrollStopChecker);
        postDelayed(scrollStopChecker, STOP_CHECK_DELAY);
    }
}
