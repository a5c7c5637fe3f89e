/*
 * Checks the kdlib network helpers against the server and Robolectric's connectivity shadow.
 * isOnline is read for three cases: the default network, a Wi-Fi network that is still connecting
 * (online), and a disconnected one (offline). The OkHttp client must send a login POST to
 * onSuccess with JSON that echoes the registered email. A GET for an unknown user must reach
 * onFailure with the 404 response.
 */
package kd.kdApp.kdlib.network;

import static kd.lanoosphere.wallofselfies.StandInServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.okhttp.Response;

import kd.lanoosphere.wallofselfies.data.WoSDatas;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class KDNetworkTest {

    @BeforeClass
    public static void server() {
        url();
    }

    @Test
    public void connectivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(KDConnectivityHelper.isOnline(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertTrue(KDConnectivityHelper.isOnline(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(KDConnectivityHelper.isOnline(app));
        assertTrue(new KDConnectivityHelper().resolveDns("localhost"));
    }

    @Test
    public void okHttpSuccessAndErrorStatus() throws Exception {
        String email = register("okh", "pw").getJSONObject("user").getString("email");
        // got[0] keeps the last success body and got[1] the last failure response, and one
        // callback serves both requests.
        final Object[] got = new Object[2];
        KDLibOKHttpClient.KDOKHttpCallback cb = new KDLibOKHttpClient.KDOKHttpCallback() {
            public void onSuccess(byte[] data) { got[0] = new String(data); }
            public void onFailure(Response response, Throwable e) { got[1] = response; }
        };
        // Login sends the SHA-256 of the password rather than the plain text, with the email the
        // registration reply gave.
        JSONObject login = new JSONObject().put("email", email).put("password", WoShHelper.toSHA256("pw")).put("lang", "EN");
        KDLibOKHttpClient.with(RuntimeEnvironment.getApplication()).post(WoSDatas.urlLogin, login.toString(), cb);
        // The reply comes back through the callback, so the test polls until the body is stored.
        waitUntil(() -> got[0] != null);
        assertEquals(email, new JSONObject((String) got[0]).getJSONObject("user").getString("email"));
        KDLibOKHttpClient.with(RuntimeEnvironment.getApplication()).get(WoSDatas.urlUsers + "/none", cb);
        waitUntil(() -> got[1] != null);
        // The 404 goes to onFailure with its response instead of onSuccess, so got[0] still holds
        // the login body.
        assertEquals(404, ((Response) got[1]).code());
    }
}
