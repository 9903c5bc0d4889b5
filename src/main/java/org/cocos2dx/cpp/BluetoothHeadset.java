package org.cocos2dx.cpp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

/**
 * Tells whether a Bluetooth headset is connected, in the states of Android's HEADSET profile
 * (2, BluetoothProfile.STATE_CONNECTED, while one is).
 */
public class BluetoothHeadset {
    private BluetoothAdapter mAdapter;

    public BluetoothHeadset(Context context, BluetoothProfile.ServiceListener listener) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
    }

    public int getState() {
        if (mAdapter == null) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
        return mAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
    }

    public void close() {
        mAdapter = null;
    }
}
