package com.ad4screen.sdk.plugins.model;

import java.util.Date;

/**
 * A geofence that the SDK watches, and what it last saw of the device there.
 */
public class Geofence {

    /**
     * Transition types, as the location services report them.
     */
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    /**
     * Compared with the "transition" int of a geofence message. Other values set no last
     * transition.
     */
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    /**
     * Only the id, center and radius are fixed. The database row is keyed by the id.
     */
    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final double mRadius;
    /**
     * Detection fields start at 0, 0.0 or null until a detection or a stored row sets them.
     */
    private int mDetectedCount;
    private double mDeviceLatitude;
    private double mDeviceLongitude;
    private double mDistance;
    /**
     * A4SGeofenceResolver stores this as epoch milliseconds, and null as SQL NULL.
     */
    private Date mDetectedTime;
    private String mLastTransition;

    /**
     * @param id        client id of the geofence
     * @param latitude  latitude of its center
     * @param longitude longitude of its center
     * @param radius    radius in meters
     */
    public Geofence(String id, double latitude, double longitude, double radius) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public String getId() {
        return mId;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getDetectedCount() {
        return mDetectedCount;
    }

    /**
     * Not bounds-checked. The geofence message handler raises it by one per detection.
     */
    public void setDetectedCount(int detectedCount) {
        mDetectedCount = detectedCount;
    }

    public double getDeviceLatitude() {
        return mDeviceLatitude;
    }

    public void setDeviceLatitude(double deviceLatitude) {
        mDeviceLatitude = deviceLatitude;
    }

    public double getDeviceLongitude() {
        return mDeviceLongitude;
    }

    public void setDeviceLongitude(double deviceLongitude) {
        mDeviceLongitude = deviceLongitude;
    }

    /**
     * @return distance in meters from the device to the geofence's center
     */
    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public Date getDetectedTime() {
        return mDetectedTime;
    }

    public void setDetectedTime(Date detectedTime) {
        mDetectedTime = detectedTime;
    }

    /**
     * @return "enter" or "exit", or null when no transition was seen
     */
    public String getLastTransition() {
        return mLastTransition;
    }

    public void setLastTransition(String lastTransition) {
        mLastTransition = lastTransition;
    }
}
