/*
 * Checks three kdlib UI pieces: a segmented control built from XML-style attributes, item clicks
 * in the multi-choice dialog, and the progress tint and RGB gradient helpers. The segmented
 * control test follows text colours and the listener through clicks. The dialog test finds an item
 * by its child index in the dialog's layout. The tint test checks which of a progress bar's two
 * drawables gets the filter.
 */
package kd.kdApp.kdlib.uiElements;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kd.kdApp.kdlib.KDUiElementsHelper;
import kd.kdApp.kdlib.R;
import kd.kdApp.kdlib.uiElements.circleProgressView.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDWidgetsTest {

    @Test
    public void segmentedControlFromXmlAttributes() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The three names come from the array resource, the segments are stacked vertically, and
        // red and blue are given as the selected and unselected colours.
        KDSegmentedControl sc = new KDSegmentedControl(a, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.element_names, "@array/kd_example_segments")
                .addAttribute(R.attr.orientation, "vertical")
                .addAttribute(R.attr.color_selected, "#ff0000")
                .addAttribute(R.attr.color_unselected, "#0000ff").build());
        final int[] told = {0};
        sc.setSegementedControlListener(new KDSegmentedControl.KDSegmentedControlListener() {
            public void onCurrentElementChanged() { told[0]++; }
        });
        assertEquals(3, sc.getChildCount());
        assertEquals("Month", ((TextView) sc.getChildAt(2)).getText().toString());
        assertEquals(LinearLayout.VERTICAL, sc.getOrientation());
        assertEquals(Color.BLUE, ((TextView) sc.getChildAt(0)).getCurrentTextColor());
        // The second click on a segment that is already current does not call the listener again,
        // so the count stays at 1.
        sc.getChildAt(2).performClick();
        sc.getChildAt(2).performClick();
        assertEquals(1, told[0]);
        assertEquals(2, sc.getCurrentElement());
        // After the move the current segment's text is the color_unselected blue and the old one
        // is the color_selected red, the same as child 0 was before the click.
        assertEquals(Color.BLUE, ((TextView) sc.getChildAt(2)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) sc.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void multiChoiceItemClickGivesPosition() {
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        KDMultiChoiceDialog d = KDMultiChoiceDialog.getInstance("Pick", new String[]{"A", "B", "C"});
        final int[] position = {-1};
        d.setListener(new KDMultiChoiceDialog.KDMultiChoiceDialogListener() {
            public void onClick(Dialog dialog, int p) { position[0] = p; }
            public void onClickCancel(Dialog dialog) {}
        });
        d.show(a.getSupportFragmentManager(), "mc");
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout items = (LinearLayout) d.getDialog().findViewById(R.id.kdmcd_ll_items);
        // each item is followed by a separator
        TextView c = (TextView) items.getChildAt(4);
        assertEquals("C", c.getText().toString());
        c.performClick();
        // Child 4 is the third item, so the listener gets position 2, the item index and not the
        // child index.
        assertEquals(2, position[0]);
    }

    @Test
    public void tintsAndGradients() {
        ProgressBar p = new ProgressBar(Robolectric.buildActivity(FragmentActivity.class).setup().get(),
                null, android.R.attr.progressBarStyleHorizontal);
        // Both drawables are plain GradientDrawables, so whatever filter setProgressColor applies
        // can be read back.
        p.setProgressDrawable(new GradientDrawable());
        p.setIndeterminateDrawable(new GradientDrawable());
        KDUiElementsHelper.setProgressColor(p, Color.RED);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), p.getProgressDrawable().getColorFilter());
        // While the bar is not indeterminate, only the progress drawable is tinted and the
        // indeterminate one keeps no filter.
        assertNull(p.getIndeterminateDrawable().getColorFilter());
        p.setIndeterminate(true);
        KDUiElementsHelper.setProgressColor(p, Color.GREEN);
        // After setIndeterminate(true), the same call tints the indeterminate drawable instead.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), p.getIndeterminateDrawable().getColorFilter());

        // fraction 1 gives the start colour, 0 the end one, always opaque
        assertEquals(Color.argb(255, 50, 0, 25), ColorUtils.getRGBGradient(0x80c80064, 0, 0.25f));
        // At fraction 1 only the start colour counts, white adds nothing, and the start's zero
        // alpha still becomes ff.
        assertEquals(0xff102030, ColorUtils.getRGBGradient(0x00102030, Color.WHITE, 1f));
    }
}
