// Stand-in for fontify's TextView (a font-setting TextView library, not served by any registry here):
// setFont(String) loads the Typeface from the given path in the app's assets.
package com.danh32.fontify;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFont(String path) {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), path));
    }
}
