/*
 * Wraps a Google Play services location client and the system LocationManager, reporting to one
 * observer. connect() starts the client, and the result comes back through onConnected or
 * onConnectionFailed. After that, getCurrentLocation checks the providers and reads the fused
 * provider's last known fix.
 */
package kd.kdApp.kdlib;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class KDLocationsServices implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    private Context context;
    private KDLocationServiceObserver lObs;
    private LocationManager locationManager;
    /**
     * Set once the providers warning has reached an observer, so that warning is given at most
     * once per instance.
     */
    private boolean alertProvidersFired;

    public KDLocationsServices(Context context) {
        this.context = context;
        this.locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.alertProvidersFired = false;
        this.apiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }


    @Override
    public void onLocationChanged(Location loc) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With no observer set, the failure is dropped.
        if (this.lObs != null) this.lObs.onConnectionFailed();
    }

    public void connect() {
        this.apiClient.connect();
    }

    public void disconect() {
        this.apiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Built on each connection with high accuracy priority, before the observer is told the
        // client is ready.
        this.locationRequest = LocationRequest.create();
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (this.lObs != null) this.lObs.onConnected();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    public void setLocationServicesObserver(KDLocationServiceObserver o) {
        this.lObs = o;
    }

    /**
     * Warns only when both the GPS and the network providers are off. The flag is set only inside
     * the observer branch, so with no observer yet the check keeps running on later calls.
     */
    public void providersControl() {
        if (
                !this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    &&
                !this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    &&
                !this.alertProvidersFired
           ) {
            if (this.lObs != null) {
                this.lObs.onProvidersControlsFailed();
                this.alertProvidersFired = true;
            }
        }
    }

    /**
     * Needs a connected client, so call it after onConnected. The fused API can give null when it
     * has no cached fix.
     */
    public Location getCurrentLocation() {
        providersControl();
        return LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
    }
}
