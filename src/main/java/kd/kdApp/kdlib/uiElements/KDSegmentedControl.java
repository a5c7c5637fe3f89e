/*
 * Builds a row or column of tappable text segments from XML attributes, with exactly one segment
 * shown as selected. The constructor reads colours, radius, border, font and text size, and paints
 * the rounded, bordered container background. It then adds one TextView per element name and calls
 * applyStyle, which paints the first segment as selected. A tap on a segment, or a call to
 * setCurrentElement, goes through onClick, which stores the new index, repaints every segment
 * through applyStyle and notifies the listener only when the index actually changed.
 */
package kd.kdApp.kdlib.uiElements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.danh32.fontify.TextView;

import kd.kdApp.kdlib.R;

@SuppressLint("NewApi")
public class KDSegmentedControl extends LinearLayout implements View.OnClickListener
{
    /**
     * Fallbacks for absent attributes; the radius and border width are raw pixel counts, not dp,
     * because they are passed directly as defaults to getDimensionPixelSize.
     */
    private final int DEFAULT_RADIUS = 10;
    private final int DEFAULT_BORDER_WIDTH = 3;
    private final int DEFAULT_SELECTED_COLOR = 0xFF99CC00;
    private final int DEFAULT_UNSELECTED_COLOR = Color.WHITE;

    /**
     * Read once in the constructor; applyStyle and the drawable factories reuse them on every
     * repaint.
     */
    private int colorSelected, colorUnselected;
    private int cornerRadius;
    private String[] elements;
    private int colorTextSelected, colorTextUnselected;
    private KDSegmentedControlListener listener;

    public interface KDSegmentedControlListener
    {
        void onCurrentElementChanged();
    }

    /**
     * Only one listener is held; a later call replaces it, and passing null turns notifications
     * off.
     */
    public void setSegementedControlListener(KDSegmentedControlListener listener)
    {
        this.listener = listener;
    }

    /**
     * Index of the selected child view; it starts at 0, so the first segment shows as selected
     * before any tap and without a listener call.
     */
    private int currentElement;

    public KDSegmentedControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Load attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KDSegmentedControl, 0, 0);
        // The element_names attribute must be set, since convertToStringArray reads the length of
        // this array straight away.
        final CharSequence[] tempElements = a.getTextArray(R.styleable.KDSegmentedControl_element_names);
        elements = convertToStringArray(tempElements);

        // The raw integer goes straight to setOrientation, so 0 gives a horizontal layout and 1 a
        // vertical one, matching LinearLayout's own constants.
        int orientation = a.getInt(R.styleable.KDSegmentedControl_orientation, 0);
        setOrientation(orientation);

        colorSelected = a.getColor(R.styleable.KDSegmentedControl_color_selected, DEFAULT_SELECTED_COLOR);
        colorUnselected = a.getColor(R.styleable.KDSegmentedControl_color_unselected, DEFAULT_UNSELECTED_COLOR);
        cornerRadius = a.getDimensionPixelSize(R.styleable.KDSegmentedControl_sc_radius, DEFAULT_RADIUS);
        String fontPath = a.getString(R.styleable.KDSegmentedControl_textFont);
        int boderColor = a.getColor(R.styleable.KDSegmentedControl_color_border, colorSelected);
        // Text colours default to the opposite fill: selected text takes the unselected fill
        // colour and unselected text the selected one, just as the border defaults to the selected
        // fill.
        colorTextSelected = a.getColor(R.styleable.KDSegmentedControl_color_text_selected, colorUnselected);
        colorTextUnselected = a.getColor(R.styleable.KDSegmentedControl_color_text_unselected, colorSelected);

        // Set up the KDSegmentedControl.
        GradientDrawable gd = new GradientDrawable();
        // The unselected colour fills the whole control beneath the segments, whose unselected
        // background is transparent, and the stroke draws the border around it.
        gd.setColor(colorUnselected);
        gd.setCornerRadius(cornerRadius);
        gd.setStroke(a.getDimensionPixelSize(R.styleable.KDSegmentedControl_border_width, DEFAULT_BORDER_WIDTH), boderColor);
        // setBackground exists only from API 16; older versions take setBackgroundDrawable, and
        // the NewApi suppression on the class covers this call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            this.setBackground(gd);
        }
        else
        {
            this.setBackgroundDrawable(gd);
        }

        // This one drawable instance is shared by every segment; applyStyle, run at the end of the
        // constructor, replaces these backgrounds and the text colour set below.
        GradientDrawable gdTv = getDefaultGD();
        for(String elem : elements)
        {
            TextView tv = new TextView(context);
            if (fontPath != null)
            {
                tv.setFont(fontPath);
            }

            // Width 0 with weight 1 gives every segment an equal share of the width in horizontal
            // orientation; TableRow.LayoutParams is a LinearLayout.LayoutParams, so this parent
            // accepts it.
            TableRow.LayoutParams params = new TableRow.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            tv.setLayoutParams(params);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
            {
                tv.setBackground(gdTv);
            }
            else
            {
                tv.setBackgroundDrawable(gdTv);
            }
            tv.setTextColor(colorSelected);
            tv.setText(elem);
            // The size is read in pixels and applied as pixels, so the fallback 16 means 16 px,
            // not 16 sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.KDSegmentedControl_text_size, 16));
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(this);
            addView(tv);
        }

        // Recycle the typed array
        a.recycle();

        currentElement = 0;
        applyStyle();
    }

    /**
     * Copies each CharSequence into a String at the same index; an empty array gives an empty
     * result and a control with no segments.
     */
    private String[] convertToStringArray(CharSequence[] charSequences)
    {
        String[] result = new String[charSequences.length];
        int i = 0;
        for(CharSequence cs : charSequences)
        {
            result[i++] = cs.toString();
        }
        return result;
    }

    /**
     * Repaints every child from currentElement: the selected one gets the selected fill and text
     * colour, and the rest share one transparent drawable and the unselected text colour. Each
     * child is cast to TextView, so only views of that type may sit in this control.
     */
    private void applyStyle()
    {
        GradientDrawable gdDefault = getDefaultGD();
        GradientDrawable gdSelected = getSelectedGD();

        for(int i = 0; i < this.getChildCount(); i++)
        {
            TextView tv = (TextView) getChildAt(i);
            if (i == currentElement)
            {
                tv.setTextColor(colorTextSelected);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    tv.setBackground(gdSelected);
                }
                else
                {
                    tv.setBackgroundDrawable(gdSelected);
                }
            }
            else
            {
                tv.setTextColor(colorTextUnselected);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                {
                    tv.setBackground(gdDefault);
                }
                else
                {
                    tv.setBackgroundDrawable(gdDefault);
                }
            }
        }
    }

    /**
     * Transparent, so unselected segments show the container's fill and border beneath them.
     */
    private GradientDrawable getDefaultGD()
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        gd.setCornerRadius(cornerRadius);
        return gd;
    }

    private GradientDrawable getSelectedGD()
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(colorSelected);
        gd.setCornerRadius(cornerRadius);
        return gd;
    }

    public int getCurrentElement()
    {
        return currentElement;
    }

    /**
     * Only indices below the element count pass; the change goes through performClick, so onClick
     * repaints and notifies exactly as a tap would, and choosing the current index does nothing.
     */
    public void setCurrentElement(int elem)
    {
        if (elem < elements.length)
        {
            getChildAt(elem).performClick();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The index is the view's position among the children, which follows the order of
        // element_names; tapping the already selected segment changes nothing and calls no
        // listener.
        int index = indexOfChild(v);
        if (index != currentElement)
        {
            currentElement = index;
            applyStyle();
            if (listener != null)
            {
                listener.onCurrentElementChanged();
            }
        }
    }
}
