package com.ad4screen.sdk.plugins.beacons.common;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.ad4screen.sdk.plugins.beacons.compatibility.API18;
import com.ad4screen.sdk.plugins.beacons.compatibility.API21;
import com.ad4screen.sdk.plugins.beacons.compatibility.BeaconDetector;
import com.ad4screen.sdk.plugins.beacons.model.SimpleBeacon;

import java.util.List;

@SuppressWarnings("deprecation")
public class Utils
{
    /**
     * Java bytes are signed, so masking with 0xFF turns 0x80..0xFF into 128..255 instead of
     * negative values.
     */
    private static int unsignedByteToInt(byte b)
    {
        return b & 0xFF;
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex chars per byte, so byte i of the record sits at chars 2i and 2i+1; e.g.
     * {0x4c, 0x00} gives "4c00".
     */
    public static final String scanRecordAsHex(byte[] data)
    {
        StringBuilder s = new StringBuilder(2 * data.length);

        for(byte currByte : data)
        {
            // The 0x0f mask drops the sign bits that >> copies in for negative bytes.
            s.append(hexDigits[(currByte >> 4) & 0x0f]).append(hexDigits[currByte & 0x0f]);
        }

        return s.toString();
    }

    /**
     * @param device
     * @param rssi
     * @param scanRecord
     * @return Potential beacon matching iBeacon specifications
     */
    public static SimpleBeacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        // Hex form of the whole record, built once so the UUID can be sliced from it by doubling
        // byte offsets.
        String s = Utils.scanRecordAsHex(scanRecord);

        int startByte = 0;

        // Walks advertising structures of [length][type][data]; length counts the type byte plus
        // data, so the next one starts at startByte + 1 + len.
        while(startByte < scanRecord.length)
        {
            int len = Utils.unsignedByteToInt(scanRecord[startByte]);

            // A zero length ends the structures, so no beacon is reported.
            if(len == 0)
            {
                return null;
            }
            if(startByte + 1 >= scanRecord.length)
            {
                return null;
            }

            int type = Utils.unsignedByteToInt(scanRecord[startByte + 1]);

            // Only type 0xff (manufacturer specific data) is inspected; any other structure is
            // skipped whole.
            if(type != 0xff)
            {
                startByte += (1 + len);
            }
            else
            {
                // We found a company ID specific feature of BLE
                // Check if the ID is 0x004C (Apple)
                if(len != 26)
                {
                    // Not an iBeacon Mfg Specific part
                    return null;
                }
                // Needs bytes up to startByte + 26, the TX power read below, so a 26-byte part
                // must not run past the array.
                if(startByte + len >= scanRecord.length)
                {
                    // Truncated Mfg Specific part
                    return null;
                }
                if ((Utils.unsignedByteToInt(scanRecord[startByte + 2]) != 0x4c) || (Utils.unsignedByteToInt(scanRecord[startByte + 3]) != 0x0))
                {
                    // Company ID not registered as owned by Apple
                    return null;
                }

                // Check for iBeacon advertisement packet prefix
                if((Utils.unsignedByteToInt(scanRecord[startByte + 4]) != 0x02)  || (Utils.unsignedByteToInt(scanRecord[startByte + 5]) != 0x15))
                {
                    // We couldn't find proper iBeacon prefix sequence
                    return null;
                }

                // Everything looks good, extract the IDs from the packet
                // Extract the UUID (16 bytes number)
                String uuid = String.format("%s-%s-%s-%s-%s",
                        s.substring(2 * (startByte + 6), 2 * (startByte + 10)),
                        s.substring(2 * (startByte + 10), 2 * (startByte + 12)),
                        s.substring(2 * (startByte + 12), 2 * (startByte + 14)),
                        s.substring(2 * (startByte + 14), 2 * (startByte + 16)),
                        s.substring(2 * (startByte + 16), 2 * (startByte + 22)));

                // extract Major and Minor as 16 bit integers
                int major = Utils.unsignedByteToInt(scanRecord[startByte + 22]) * 0x100 + Utils.unsignedByteToInt(scanRecord[startByte + 23]);
                int minor = Utils.unsignedByteToInt(scanRecord[startByte + 24]) * 0x100 + Utils.unsignedByteToInt(scanRecord[startByte + 25]);
                // Read signed on purpose, so 0xC5 becomes -59, a dBm value.
                int txPower = scanRecord[startByte + 26];

                // The first manufacturer-specific part decides the outcome; later structures are
                // never read.
                return new SimpleBeacon(device.getName(), device.getAddress(), uuid, major, minor, rssi, txPower, 0);
            }
        }
        return null;
    }

    /**
     * Requires a non-null adapter that is both enabled and in STATE_ON; a missing Bluetooth
     * permission counts as unavailable instead of throwing.
     */
    public static boolean isBluetoothAvailable(BluetoothAdapter adapter)
    {
        try
        {
            return adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON;
        }
        catch(SecurityException e)
        {
            Log.debug("BLUETOOTH permission denied", e);
            return false;
        }
    }

    /**
     * Returns true if the service is declared in the manifest
     * @param context providing PackageManager
     * @param service target
     * @return true or false. Only true if PackageManager reachable.
     */
    public static boolean isServiceDeclared(Context context, Class<? extends Service> service)
    {
        if(context == null)
        {
            return false;
        }

        // The application context is used so the component is resolved against the host app
        // package.
        Context appContext = context.getApplicationContext();
        try
        {
            // getServiceInfo throws when the service is not in the manifest, which lands in the
            // catch.
            ComponentName componentName = new ComponentName(appContext, service);
            appContext.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Returns metadata value in manifest.xml, or null if it can't be loaded
     * @param context from which to retrieve PackageManager
     * @param metadata key to check in manifest
     * @return null if not loadable. The value as a String otherwise
     */
    public static String loadServiceMetadata(Context context, String metadata, Class<? extends Service> service)
    {
        if(context == null)
        {
            return null;
        }

        Context appContext = context.getApplicationContext();
        try
        {
            ComponentName componentName = new ComponentName(appContext, service);
            ServiceInfo serviceInfo = appContext.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
            if(serviceInfo.metaData == null)
            {
                return null;
            }
            else if(!serviceInfo.metaData.containsKey(metadata))
            {
                return null;
            }
            else
            {
                // Bundle values may be of any type; they are returned as their toString() form,
                // e.g. an integer 5 becomes "5".
                return serviceInfo.metaData.get(metadata).toString();
            }
        }
        catch(Exception e)
        {
            Log.internal("Could not load service metadata", e);
            return null;
        }
    }

    public static BeaconDetector getBeaconDetector(A4S.Callback<List<SimpleBeacon>> callback)
    {
        // Below Lollipop only the LeScanCallback API exists; from Lollipop on the
        // BluetoothLeScanner API is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new API18.BeaconDetectorAPI18(callback);
        } else {
            return new API21.BeaconDetectorAPI21(callback);
        }
    }
}
