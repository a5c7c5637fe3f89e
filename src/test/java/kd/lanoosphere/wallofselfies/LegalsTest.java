/*
 * Checks that the Legals activity loads WoSDatas.urlLegals into its WebView on setup and that the
 * toolbar back button finishes it.
 */
package kd.lanoosphere.wallofselfies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalsTest {

    @Test
    public void loadsTheLegalsPageAndGoesBack() {
        Legals a = Robolectric.buildActivity(Legals.class).setup().get();
        assertEquals(WoSDatas.urlLegals, shadowOf((WebView) a.findViewById(R.id.wv_legals)).getLastLoadedUrl());
        // The activity stays built after the click, so isFinishing() is the visible sign that
        // finish() was called.
        a.findViewById(R.id.ib_tb_back).performClick();
        assertTrue(a.isFinishing());
    }
}
