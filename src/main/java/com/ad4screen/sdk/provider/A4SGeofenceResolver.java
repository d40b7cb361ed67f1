/*
 * Stores geofences in one SQLite table keyed by client id and maps rows to and from Geofence
 * objects. Writes go through updateGeofences, which inserts or replaces each row inside a single
 * transaction; reads go through query, which both lookups share and which rebuilds each Geofence
 * from the ten columns by position.
 */
package com.ad4screen.sdk.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ad4screen.sdk.plugins.model.Geofence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The geofences that the SDK watches, in the app's SQLite database.
 */
public class A4SGeofenceResolver extends SQLiteOpenHelper {

    private static final String DATABASE = "com.ad4screen.sdk.geofences.db";
    private static final int VERSION = 1;
    private static final String TABLE = "geofences";
    /**
     * Order must match SCHEMA and the positions that query reads, 0 for client_id through 9 for
     * last_transition; inserting or moving a name shifts every index.
     */
    private static final String[] COLUMNS = {"client_id", "latitude", "longitude", "radius", "detected_count",
            "device_latitude", "device_longitude", "distance", "detected_time", "last_transition"};
    private static final String SCHEMA = "CREATE TABLE " + TABLE + " (client_id TEXT PRIMARY KEY, latitude REAL, "
            + "longitude REAL, radius REAL, detected_count INTEGER, device_latitude REAL, device_longitude REAL, "
            + "distance REAL, detected_time INTEGER, last_transition TEXT)";

    public A4SGeofenceResolver(Context context) {
        super(context, DATABASE, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version of the schema exists
    }

    /**
     * @return the stored geofence of this client id, or null when there is none
     */
    public Geofence getGeofenceByClientId(String id) {
        // client_id is the primary key, so the list holds at most one row; an unknown id gives an
        // empty list and so null.
        List<Geofence> geofences = query(COLUMNS[0] + " = ?", new String[] {id});
        return geofences.isEmpty() ? null : geofences.get(0);
    }

    public List<Geofence> getGeofences() {
        return query(null, null);
    }

    /**
     * Writes these geofences, adding those that are not stored yet.
     */
    public void updateGeofences(List<Geofence> geofences) {
        SQLiteDatabase db = getWritableDatabase();
        // The whole list is written in one transaction: if any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of this
        // call.
        db.beginTransaction();
        try {
            for (Geofence geofence : geofences) {
                ContentValues values = new ContentValues();
                values.put(COLUMNS[0], geofence.getId());
                values.put(COLUMNS[1], geofence.getLatitude());
                values.put(COLUMNS[2], geofence.getLongitude());
                values.put(COLUMNS[3], geofence.getRadius());
                values.put(COLUMNS[4], geofence.getDetectedCount());
                values.put(COLUMNS[5], geofence.getDeviceLatitude());
                values.put(COLUMNS[6], geofence.getDeviceLongitude());
                values.put(COLUMNS[7], geofence.getDistance());
                // Time is kept as epoch milliseconds, and a missing time as SQL NULL rather than
                // 0, so query can give back null.
                values.put(COLUMNS[8], geofence.getDetectedTime() == null ? null : geofence.getDetectedTime().getTime());
                values.put(COLUMNS[9], geofence.getLastTransition());
                // CONFLICT_REPLACE turns the insert into an upsert on client_id: an existing row
                // is replaced whole, and stored geofences left out of the list stay as they were.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private List<Geofence> query(String selection, String[] selectionArgs) {
        List<Geofence> geofences = new ArrayList<Geofence>();
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Geofence geofence = new Geofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getDouble(3));
                geofence.setDetectedCount(cursor.getInt(4));
                geofence.setDeviceLatitude(cursor.getDouble(5));
                geofence.setDeviceLongitude(cursor.getDouble(6));
                geofence.setDistance(cursor.getDouble(7));
                // Checks for NULL first, since getLong on a NULL cell cannot give null and would
                // turn a never-detected geofence into one with a time.
                geofence.setDetectedTime(cursor.isNull(8) ? null : new Date(cursor.getLong(8)));
                geofence.setLastTransition(cursor.getString(9));
                geofences.add(geofence);
            }
        } finally {
            // Closed in finally so the cursor is released even when building a Geofence throws.
            cursor.close();
        }
        return geofences;
    }
}
