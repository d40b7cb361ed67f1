package com.ad4screen.sdk.plugins.beacons;

import com.ad4screen.sdk.plugins.model.Beacon;

/**
 * Binder interface of A4SBeaconService: apps register and unregister the beacons they listen for.
 */
interface IBeaconService {
    long getVersion();

    void add(String packageName, in Beacon[] beacons);

    void remove(String packageName, in String[] uuids);
}
