/*
 * Checks how KDLocationsServices reports to its observer. A failed connect is reported once and
 * onConnected never comes. A providers check stays silent while GPS is on, even with the network
 * provider off. With both providers off, two checks in a row raise the providers-failed count to
 * one, not two.
 */
package kd.kdApp.kdlib;

import static kd.lanoosphere.wallofselfies.StandInServer.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KDLocationsServicesTest {

    @Test
    public void failedConnectionAndProvidersAlertOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The counters are indexed by kind: 0 for connected, 1 for connection failed, 2 for
        // providers failed.
        final int[] told = new int[3];
        KDLocationsServices ls = new KDLocationsServices(app);
        ls.setLocationServicesObserver(new KDLocationServiceObserver() {
            public void onConnected() { told[0]++; }
            public void onConnectionFailed() { told[1]++; }
            public void onProvidersControlsFailed() { told[2]++; }
        });
        // Play services are not on this device
        ls.connect();
        // waitUntil polls until the failure is counted, and only then is it checked that
        // onConnected was not called.
        waitUntil(() -> told[1] == 1);
        assertEquals(0, told[0]);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ls.providersControl();
        assertEquals(0, told[2]);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // These are two checks with both providers off, and the assertion below expects a single
        // alert from them.
        ls.providersControl();
        ls.providersControl();
        assertEquals(1, told[2]);
    }
}
