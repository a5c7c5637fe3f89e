/*
 * Runs each kdlib widget and helper once inside a set-up FragmentActivity and prints what it
 * reports, keeping every printed line in heard. Clicks on child views drive the segmented control
 * and the multi-choice dialog. The HTTP client fetches category 1's selfies, then connectivity,
 * location services, the progress tint and a colour gradient are read in turn. The HTTP and
 * location results come back through callbacks, so the run waits on heard or on the observer's
 * list before going on.
 */
package kd.kdApp.kdlib;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.Response;

import kd.kdApp.kdlib.network.KDConnectivityHelper;
import kd.kdApp.kdlib.network.KDLibOKHttpClient;
import kd.kdApp.kdlib.uiElements.KDMultiChoiceDialog;
import kd.kdApp.kdlib.uiElements.KDSegmentedControl;
import kd.kdApp.kdlib.uiElements.circleProgressView.ColorUtils;
import kd.lanoosphere.wallofselfies.StandInServer;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A short example of the kdlib classes that have no caller in the app: each is used once on real
 * input and what it gives back is printed. Not a test (no *Test name); README's "Start" command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class KdlibExample {

    /**
     * Every printed line is kept in order, and the HTTP wait reads the last entry to know that a
     * callback has run.
     */
    private final List<String> heard = new ArrayList<String>();

    @Test
    public void example() throws Exception {
        // url() is called only for its effect, before the HTTP request further down.
        StandInServer.url();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // The control is built from attributes as an XML layout would give them: segment names
        // from an array resource, a selected colour and a 6dp corner radius.
        final KDSegmentedControl sc = new KDSegmentedControl(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.element_names, "@array/kd_example_segments")
                .addAttribute(R.attr.color_selected, "#ff3366cc")
                .addAttribute(R.attr.sc_radius, "6dp")
                .build());
        sc.setSegementedControlListener(new KDSegmentedControl.KDSegmentedControlListener() {
            @Override
            public void onCurrentElementChanged() {
                print("segmented control: listener says current element is " + sc.getCurrentElement()
                        + " (" + ((TextView) sc.getChildAt(sc.getCurrentElement())).getText() + ")");
            }
        });
        print("segmented control: " + sc.getChildCount() + " segments, current " + sc.getCurrentElement());
        // Clicking the third segment (index 2) should make the listener print current element 2
        // and that segment's text.
        sc.getChildAt(2).performClick();

        KDMultiChoiceDialog mcd = KDMultiChoiceDialog.getInstance("Share with", new String[]{"Friends", "Family", "Everyone"});
        mcd.setListener(new KDMultiChoiceDialog.KDMultiChoiceDialogListener() {
            @Override
            public void onClick(Dialog d, int position) {
                print("multi-choice dialog: listener got position " + position);
            }

            @Override
            public void onClickCancel(Dialog dialog) {
                print("multi-choice dialog: cancel");
            }
        });
        mcd.show(activity.getSupportFragmentManager(), "choice");
        // Runs the pending show transaction now, so getDialog() below returns the shown dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        LinearLayout items = (LinearLayout) mcd.getDialog().findViewById(R.id.kdmcd_ll_items);
        // items and separators alternate: child 2 is the second item
        print("multi-choice dialog: tapping \"" + ((TextView) items.getChildAt(2)).getText() + "\"");
        // Child 2 is the second item, so the listener should print position 1, the item index and
        // not the child index.
        items.getChildAt(2).performClick();

        // Either branch prints a line starting with "okhttp", and that prefix is what the wait
        // below looks for.
        KDLibOKHttpClient.with(activity).get(WoSDatas.urlSelfies + "?category_id=1", new KDLibOKHttpClient.KDOKHttpCallback() {
            @Override
            public void onSuccess(byte[] data) {
                print("okhttp get: success, " + data.length + " bytes: " + new String(data));
            }

            @Override
            public void onFailure(Response response, Throwable e) {
                print("okhttp get: failure, " + (response != null ? "status " + response.code() : e));
            }
        });
        StandInServer.waitUntil(() -> heard.get(heard.size() - 1).startsWith("okhttp"));

        print("connectivity: isOnline = " + KDConnectivityHelper.isOnline(activity));
        // resolveDns returns a boolean, printed as true or false.
        print("connectivity: resolveDns(\"localhost\") = " + new KDConnectivityHelper().resolveDns("localhost"));

        final List<String> location = new ArrayList<String>();
        KDLocationsServices ls = new KDLocationsServices(activity);
        ls.setLocationServicesObserver(new KDLocationServiceObserver() {
            @Override
            public void onConnected() {
                location.add("onConnected");
            }

            @Override
            public void onConnectionFailed() {
                location.add("onConnectionFailed");
            }

            @Override
            public void onProvidersControlsFailed() {
                location.add("onProvidersControlsFailed");
            }
        });
        ls.connect();
        ls.providersControl();
        // The wait ends on either connect outcome, so a providers failure is in the printed list
        // only if it was reported by then.
        StandInServer.waitUntil(() -> location.contains("onConnected") || location.contains("onConnectionFailed"));
        print("location observer heard (connect, providers check): " + location);

        ProgressBar pb = new ProgressBar(activity);
        KDUiElementsHelper.setProgressColor(pb, Color.RED);
        // PorterDuffColorFilter equality compares colour and mode, so true means the indeterminate
        // drawable's current frame carries a red SRC_IN tint.
        print("progress bar: indeterminate " + pb.isIndeterminate() + ", tinted red = "
                + new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN).equals(pb.getIndeterminateDrawable().getCurrent().getColorFilter()));

        // At 0.25 the start colour weighs a quarter, so this is about a quarter red and three
        // quarters blue, fully opaque, and the hex string starts with ff.
        print("gradient colour: red to blue at 0.25 = #"
                + Integer.toHexString(ColorUtils.getRGBGradient(Color.RED, Color.BLUE, 0.25f)));
    }

    private void print(String line) {
        heard.add(line);
        System.out.println("[kdlib] " + line);
    }
}
