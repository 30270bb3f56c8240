package com.welmetro.danieler;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welmetro.danieler.host.Display;
import com.welmetro.danieler.host.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a phone would. Robolectric has no launcher, so this plays the phone's part:
 * Bluetooth on with the stand-in scope paired, SurfaceViewActivity opened, the display handed to
 * its surface, and a second of running; target/screen.png gets what the display shows.
 * The tests reuse its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String SCOPE_ADDRESS = "00:11:22:33:44:55";

    ActivityController<SurfaceViewActivity> controller;
    SurfaceViewActivity activity;
    SurfaceView surface;
    Display display;
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothSocket socket;
    Scope scope;

    @Test
    public void start() throws Exception {
        pairScope();
        open();
        run(1000, () -> false);
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            display.snapshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        close();
    }

    /** Turns Bluetooth on, opens the screen and shows its surface on the display. */
    void open() {
        shadowOf(adapter).setEnabled(true);
        controller = Robolectric.buildActivity(SurfaceViewActivity.class).setup();
        activity = controller.get();
        surface = activity.findViewById(R.id.surfaceView);
        createSurface();
    }

    /** Pairs the stand-in scope and joins it to the socket the app connects through. */
    void pairScope() throws Exception {
        BluetoothDevice device = adapter.getRemoteDevice(SCOPE_ADDRESS);
        shadowOf(device).setName("SCOPE");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        scope = new Scope(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        scope.start();
    }

    void createSurface() {
        display = new Display(surface.getWidth(), surface.getHeight());
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(display);
            callback.surfaceChanged(display, PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        }
    }

    void destroySurface() {
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(display);
        }
    }

    /** Runs the main looper until done holds or the given milliseconds of real time pass. */
    boolean run(long millis, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }

    /** Ends the run as the phone would: the surface goes, then the screen closes. */
    void close() {
        destroySurface();
        controller.pause().stop().destroy();
        if (scope != null) {
            scope.interrupt();
        }
    }
}
