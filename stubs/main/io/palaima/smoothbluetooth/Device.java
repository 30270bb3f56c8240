/*
 * Stand-in for the Device class of the io.palaima.smoothbluetooth library, which no registry
 * serves: a remote Bluetooth device as SmoothBluetooth lists it, read from its BluetoothDevice.
 */
package io.palaima.smoothbluetooth;

import android.bluetooth.BluetoothDevice;

public class Device {
    private final String name;
    private final String address;
    private final boolean paired;

    Device(BluetoothDevice device) {
        name = device.getName();
        address = device.getAddress();
        paired = device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isPaired() {
        return paired;
    }
}
