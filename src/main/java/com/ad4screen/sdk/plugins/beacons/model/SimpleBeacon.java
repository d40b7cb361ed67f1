package com.ad4screen.sdk.plugins.beacons.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Identity is uuid plus major plus minor (see equals/hashCode), so readings of the same beacon
 * with different rssi, name or address compare equal.
 */
public class SimpleBeacon {

    private String mName;
    private String mAddress;
    private String mUuid;
    private int mRssi;
    private int mMajor;
    private int mMinor;
    private int mMeasuredPower;
    private double mDistance;
    private Proximity mProximity;
    private int mTransition;
    private long mTimestamp;
    private int mNoDetectCount;

    // JSON Keys
    private static final String KEY_NAME = "name";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_RSSI = "rssi";
    private static final String KEY_POWER = "measuredPower";
    private static final String KEY_NO_DETECT_COUNT = "noDetectCount";

    // Distance constants
    private static final double DISTANCE_COEFF_1 = 0.42093;
    private static final double DISTANCE_COEFF_2 = 6.9476;
    private static final double DISTANCE_COEFF_3 = 0.54992;

    // Proximities
    private static final double DISTANCE_UNKNOWN = 0;
    private static final double DISTANCE_NEAR = 3.0; // Distance to get a 'NEAR' proximity
    private static final double DISTANCE_IMMEDIATE = 0.5; // Distance to get an 'IMMEDIATE' proximity

    public enum Proximity {
        UNKNOWN, IMMEDIATE, NEAR, FAR
    }

    /**
     * SimpleBeacon constructor
     *
     * @param name        beacon local name
     * @param address     beacon BT mac address
     * @param uuid        beacon uuid
     * @param major       beacon major
     * @param minor       beacon minor
     * @param rssi        beacon rssi
     * @param power       beacon measured power : to be used to compute the beacon distance
     * @param noDetectCount beacon no detect count
     */
    public SimpleBeacon(String name, String address, String uuid, int major, int minor, int rssi, int power,
                        int noDetectCount) {
        mName = name;
        mAddress = address;
        mUuid = uuid;
        mRssi = rssi;
        mMajor = major;
        mMinor = minor;
        mMeasuredPower = power;
        // mRssi and mMeasuredPower must be set before this call, and the distance must exist
        // before computeProximity runs, which is why the fields are set in this order.
        mDistance = computeDistance();
        // Example: 14.5487 becomes 14.55. A distance of -1.0 stays -1.0.
        mDistance = Math.round(mDistance * 100d) / 100d; // Keep 2 decimals
        mProximity = computeProximity();
        // mTransition still holds its default 0 here, so this always stores 0.
        mTransition = getTransition();
        mTimestamp = System.currentTimeMillis();
        mNoDetectCount = noDetectCount;
    }

    /**
     * Compute the enmpirical proximity of the beacon detected
     *
     * Depending on the distance, find if a beacon is inside a radius near the detection device.
     */
    private Proximity computeProximity() {
        // The order of checks matters. A distance below 0 is UNKNOWN, below 0.5 is IMMEDIATE, from
        // 0.5 up to and including 3.0 is NEAR, and anything above is FAR.
        if (mDistance < DISTANCE_UNKNOWN) {
            return Proximity.UNKNOWN;
        } else if (mDistance < DISTANCE_IMMEDIATE) {
            return Proximity.IMMEDIATE;
        } else if (mDistance <= DISTANCE_NEAR) {
            return Proximity.NEAR;
        } else {
            return Proximity.FAR;
        }
    }

    /**
     * Compute the empirical detected beacon distance
     */
    private double computeDistance() {
        // An rssi of 0 means there is no reading. The -1.0 result falls below DISTANCE_UNKNOWN, so
        // the proximity becomes UNKNOWN.
        if (mRssi == 0) {
            return -1.0;
        }
        // Both values are usually negative dBm, so the ratio is positive and grows as the signal
        // weakens. Example: rssi -53 and power -32 give a ratio of about 1.656.
        double ratio = mRssi * 1.0 / mMeasuredPower;
        // Below 1 the signal is stronger than the reference, and ratio^10 gives a small distance.
        // Example: rssi -16 and power -32 give 0.5^10 ≈ 0.001, which rounds to 0.0 and maps to
        // IMMEDIATE.
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            // Example: 0.42093 * 1.656^6.9476 + 0.54992 ≈ 14.55, which maps to FAR.
            return DISTANCE_COEFF_1*Math.pow(ratio,DISTANCE_COEFF_2) + DISTANCE_COEFF_3;
        }
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getMeasuredPower() {
        return mMeasuredPower;
    }

    public int getTransition() {
        return mTransition;
    }

    public String getUuid() {
        return mUuid;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public double getDistance() {
        return mDistance;
    }

    public Proximity getProximity() {
        return mProximity;
    }

    public int getRssi() {
        return mRssi;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getNoDetectCount() {
        return mNoDetectCount;
    }

    /**
     * This is the only field changed after construction. It does not affect equals or hashCode.
     */
    public void setNoDetectCount(int noDetectCount) {
        mNoDetectCount = noDetectCount;
    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, so beacons that compare equal hash equally in
        // sets and maps.
        final int prime = 31;
        int result = 1;
        result = prime * result + mMajor;
        result = prime * result + mMinor;
        result = prime * result + ((mUuid == null) ? 0 : mUuid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SimpleBeacon other = (SimpleBeacon) obj;
        if (mMajor != other.mMajor) {
            return false;
        }
        if (mMinor != other.mMinor) {
            return false;
        }
        if (mUuid == null) {
            if (other.mUuid != null) {
                return false;
            }
        } else if (!mUuid.equals(other.mUuid)) {
            return false;
        }
        return true;
    }

    /**
     * Get JSONObject representing a SimpleBeacon
     *
     * @return JSONObject representing a SimpleBeacon
     *
     * @throws JSONException if JSON object cannot be created
     */
    public JSONObject toJSON() throws JSONException {
        // Only the constructor inputs are written. Distance, proximity, transition and timestamp
        // are recomputed when the beacon is rebuilt by fromJSON.
        JSONObject object = new JSONObject();
        object.put(KEY_NAME, getName());
        object.put(KEY_ADDRESS, getAddress());
        object.put(KEY_UUID, getUuid());
        object.put(KEY_MAJOR, getMajor());
        object.put(KEY_MINOR, getMinor());
        object.put(KEY_RSSI, getRssi());
        object.put(KEY_POWER, getMeasuredPower());
        object.put(KEY_NO_DETECT_COUNT, getNoDetectCount());
        return object;
    }

    /**
     * Create a SimpleBeacon object from a JSON string
     *
     * @param json JSON object of format : {"name":"beacon","address":"00:00:00:00:00:00","uuid":"00000000-0000-0000-0000-000000000000","major":0,"minor":0,"rssi":-53,"measuredPower":-32,"noDetectCount":8}
     * @return SimpleBeacon object
     *
     * @throws JSONException if cannot be created from the JSON
     */
    public static SimpleBeacon fromJSON(String json) throws JSONException {
        // All keys but the name are required, and a missing or mistyped one throws JSONException.
        // The name is missing for a beacon that advertises none, as toJSON leaves a null out. The
        // timestamp of the rebuilt beacon is the time of parsing, not the time of the original
        // detection.
        JSONObject object = new JSONObject(json);

        return new SimpleBeacon(object.optString(KEY_NAME, null),
                                object.getString(KEY_ADDRESS),
                                object.getString(KEY_UUID),
                                object.getInt(KEY_MAJOR),
                                object.getInt(KEY_MINOR),
                                object.getInt(KEY_RSSI),
                                object.getInt(KEY_POWER),
                                object.getInt(KEY_NO_DETECT_COUNT));
    }
}
