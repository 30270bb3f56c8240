/*
 * Stand-in for the io.palaima.smoothbluetooth library, which no registry serves: a small working
 * replacement over android.bluetooth with only the members that SurfaceViewActivity calls. It
 * finds paired or discovered devices, connects to one over the serial-port RFCOMM service,
 * sends bytes and hands every byte it reads to the listener. Every listener call is made on the
 * main thread.
 */
package io.palaima.smoothbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SmoothBluetooth {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] CRLF = {'\r', '\n'};

    public interface Listener {
        void onBluetoothNotSupported();

        void onBluetoothNotEnabled();

        void onConnecting(Device device);

        void onConnected(Device device);

        void onDisconnected();

        void onConnectionFailed(Device device);

        void onDiscoveryStarted();

        void onDiscoveryFinished();

        void onNoDevicesFound();

        void onDevicesFound(List<Device> deviceList, ConnectionCallback connectionCallback);

        void onDataReceived(int data);
    }

    public interface ConnectionCallback {
        void connectTo(Device device);
    }

    private final Context context;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final ConnectionCallback connectionCallback = this::connect;
    private Listener listener;
    private BroadcastReceiver discoveryReceiver;
    private volatile BluetoothSocket socket;
    private Thread worker;

    public SmoothBluetooth(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void tryConnection() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.onBluetoothNotSupported();
        } else if (!adapter.isEnabled()) {
            listener.onBluetoothNotEnabled();
        } else {
            List<Device> paired = new ArrayList<>();
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                paired.add(new Device(device));
            }
            if (paired.isEmpty()) {
                doDiscovery();
            } else {
                listener.onDevicesFound(paired, connectionCallback);
            }
        }
    }

    public void doDiscovery() {
        endDiscovery();
        final List<Device> found = new ArrayList<>();
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    found.add(new Device((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)));
                    return;
                }
                endDiscovery();
                listener.onDiscoveryFinished();
                if (found.isEmpty()) {
                    listener.onNoDevicesFound();
                } else {
                    listener.onDevicesFound(found, connectionCallback);
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        listener.onDiscoveryStarted();
    }

    private void connect(final Device device) {
        listener.onConnecting(device);
        worker = new Thread(() -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            adapter.cancelDiscovery();
            BluetoothSocket connecting;
            try {
                connecting = adapter.getRemoteDevice(device.getAddress())
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                connecting.connect();
                socket = connecting;
            } catch (IOException e) {
                mainThread.post(() -> listener.onConnectionFailed(device));
                return;
            }
            mainThread.post(() -> listener.onConnected(device));
            try {
                InputStream in = connecting.getInputStream();
                byte[] buffer = new byte[512];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    for (int i = 0; i < n; i++) {
                        final int value = buffer[i] & 0xFF;
                        mainThread.post(() -> listener.onDataReceived(value));
                    }
                }
            } catch (IOException e) {
                // The link broke, or stop() closed it.
            }
            mainThread.post(() -> listener.onDisconnected());
        });
        worker.start();
    }

    public void send(byte[] data, boolean crlf) {
        BluetoothSocket connected = socket;
        if (connected == null) {
            return;
        }
        try {
            OutputStream out = connected.getOutputStream();
            out.write(data);
            if (crlf) {
                out.write(CRLF);
            }
            out.flush();
        } catch (IOException e) {
            // The link broke; the reading thread reports the disconnection.
        }
    }

    public void stop() {
        endDiscovery();
        BluetoothSocket connected = socket;
        socket = null;
        if (connected != null) {
            try {
                connected.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
        if (worker != null) {
            worker.interrupt();
        }
    }

    private void endDiscovery() {
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }
}
