/*
 * Test helpers that simulate BLE beacons under Robolectric. adapter gets the Bluetooth adapter
 * from the system service. device builds a shadow device whose address is derived from its name.
 * hear delivers one scan result for that device to every LE scan callback registered on the
 * adapter's shadow at the moment of the call.
 */
package com.zaldetor.sdk.managers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;

/**
 * Simulated beacons: scan results handed to every LE scan callback through Robolectric's Bluetooth shadows.
 */
public final class Scans {

    public static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static BluetoothDevice device(String name) {
        // The address combines the name's length with the low two bytes of its hash code, so the
        // same name always gives the same address; for "ZB-HALL-1" the fourth byte is 09.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(
                String.format("00:11:22:%02X:%02X:%02X", name.length(), name.hashCode() & 0xff, (name.hashCode() >> 8) & 0xff));
        shadowOf(device).setName(name);
        return device;
    }

    /** The device named name is heard at rssi. */
    public static void hear(Context context, String name, int rssi) {
        BluetoothDevice device = device(name);
        // The loop runs over a copy, so callbacks added or removed while a result is being
        // delivered do not change this round.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter(context)).getLeScanCallbacks())) {
            // The scan record is empty, so only the device, its name and the rssi carry
            // information to the callback.
            callback.onLeScan(device, rssi, new byte[0]);
        }
    }
}
