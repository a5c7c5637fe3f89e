package kd.kdApp.kdlib;

/**
 * Told by KDLocationsServices how the location client is doing.
 */
public interface KDLocationServiceObserver {
    void onConnected();
    void onConnectionFailed();
    void onProvidersControlsFailed();
}
