/*
 * Answers connectivity questions: whether a network is active, whether the device has a phone
 * radio, and whether a host name resolves within a time limit. resolveDns starts a background
 * lookup in RemoteDnsCheck and polls the shared dnsOkay flag, which the task sets on success.
 */
package kd.kdApp.kdlib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class KDConnectivityHelper {
    private static final int DNS_SLEEP_WAIT = 250;
    /**
     * Written by the background task and read by the polling thread, hence volatile.
     */
    private volatile boolean dnsOkay=false;

    public static boolean isOnline(Context c) {
        ConnectivityManager cm=
                (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo=cm.getActiveNetworkInfo();

        //noinspection RedundantIfStatement
        if (netInfo!=null && netInfo.isConnectedOrConnecting())
            return true;

        return false;
    }

    public static boolean canCall(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        // True for any phone type other than none, such as GSM or CDMA.
        return tm.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Synchronized because every call on an instance shares dnsOkay. The loop sleeps 250 ms per
     * step until the flag is set or count reaches 4000, so there are at most 16 sleeps, about four
     * seconds. An interrupt ends the wait early.
     */
    public synchronized boolean resolveDns(String hostname) {
        RemoteDnsCheck rdns=new RemoteDnsCheck();
        int         count=0;

        // a result left over from an earlier call must not end the wait early
        dnsOkay=false;
        rdns.execute(hostname);

        try {
            for (; !dnsOkay && count<4000; count+=DNS_SLEEP_WAIT) {
                Thread.sleep(DNS_SLEEP_WAIT);
            }
        }
        catch (InterruptedException e) {
            // no-op
        }

        if (!dnsOkay) {
            Log.d("resolveDns", "cancelling");
            // On timeout the task is cancelled, so the isCancelled check in the task discards a
            // late answer.
            rdns.cancel(true);
            Log.d("resolveDns", "cancelled");
        }

        return(dnsOkay);
    }

    private class RemoteDnsCheck extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                Log.d("RemoteDnsCheck", "starting");
                dnsOkay=false;

                InetAddress addr=InetAddress.getByName(params[0]);

                // A lookup cancelled on timeout must not answer for a later call.
                if (addr!=null && !isCancelled()) {
                    Log.d("RemoteDnsCheck", "got addr");
                    dnsOkay=true;
                }
            }
            catch (UnknownHostException e) {
                Log.d("RemoteDnsCheck", "UnknownHostException");
            }
            return(null);
        }
    }

}
