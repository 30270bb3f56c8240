package com.welmetro.danieler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class SurfaceViewActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host,
     * activity and scope.
     */
    private final Start host = new Start();

    @After
    public void closeScreen() {
        // Skips tests that never opened the screen and those that already closed it, such as
        // closingTheScreenStopsBluetooth, since a second close would try to destroy the activity
        // twice.
        if (host.activity != null && !host.activity.isDestroyed()) {
            host.close();
        }
    }

    // ---- the screen and its drawing thread ----

    @Test
    public void screenOpensAndDrawsGridAcrossTheSurface() throws Exception {
        host.open();
        host.run(300, () -> false);
        Bitmap screen = host.display.snapshot();
        int w = screen.getWidth();
        int h = screen.getHeight();
        // A pixel just off the centre falls between grid lines, so it shows the black background.
        assertEquals(Color.BLACK, screen.getPixel(w / 2 + 3, h / 2 + 3));
        // Each rectangle is three pixels wide across a line's expected place, so a one-pixel shift
        // in rounding still finds the line; this one crosses the vertical centre line at a quarter
        // of the height.
        assertTrue(lineIn(screen, w / 2 - 1, h / 4, w / 2 + 1, h / 4));
        // Crosses the horizontal centre line a quarter of the way across.
        assertTrue(lineIn(screen, w / 4, h / 2 - 1, w / 4, h / 2 + 1));
        // Looks down the full height of the columns around 225/250 of the width; on a
        // 250-pixel-wide surface that is x = 224 to 226.
        assertTrue(lineIn(screen, 225 * w / 250 - 1, 0, 225 * w / 250 + 1, h - 1));
        assertTrue(countOf(screen, Color.BLUE) > 20);
        // Before any connection the connect, trigger-mode and single buttons are red, and the
        // latter two are disabled.
        assertEquals(Color.RED, colorOf(R.id.button3));
        assertEquals(Color.RED, colorOf(R.id.button4));
        assertEquals(Color.RED, colorOf(R.id.button));
        assertFalse(host.activity.findViewById(R.id.button4).isEnabled());
        assertFalse(host.activity.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void destroyedSurfaceEndsDrawingThreadAndNewSurfaceDrawsAgain() throws Exception {
        // Records an exception that any thread ends with, such as the drawing thread failing on a
        // destroyed surface; the handler is reset in finally so it does not outlive this test.
        Throwable[] uncaught = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try {
            host.open();
            host.run(200, () -> false);
            host.destroySurface();
            // createSurface builds a new Display, so the snapshot below can only show frames drawn
            // after the surface came back.
            host.createSurface();
            host.run(300, () -> false);
            Bitmap screen = host.display.snapshot();
            assertTrue(lineIn(screen, screen.getWidth() / 2 - 1, 0, screen.getWidth() / 2 + 1, 0));
            assertNull(uncaught[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }

    // ---- Bluetooth: connect, capture, quit ----

    @Test
    public void connectListsPairedScopeAndStartsRequestLoop() throws Exception {
        connect();
        Button connect = host.activity.findViewById(R.id.button3);
        assertEquals("ON", connect.getText().toString());
        assertEquals(Color.GREEN, colorOf(R.id.button3));
        assertEquals(Color.GREEN, colorOf(R.id.button4));
        assertTrue(host.activity.findViewById(R.id.button4).isEnabled());
        // The bytes are, in order, timebase, edge, trigger high 8 bits, trigger low 4 bits and
        // mode; 0x7F and 0x0F join to 0x7FF = 2047, the Scope's count for 0 V.
        assertArrayEquals(new byte[]{0, 0, 0x7F, 0x0F, 0}, host.scope.requests().get(0));
    }

    @Test
    public void eachCaptureRequestsTheNextAndTheSineIsDrawn() throws Exception {
        connect();
        // Three requests mean the activity answered at least two captures with a new request.
        assertTrue(host.run(2000, () -> host.scope.requests().size() >= 3));
        int[] rows = traceRows(0);
        int h = host.display.snapshot().getHeight();
        // The sine's top and bottom rows stay inside the middle three quarters of the screen,
        // while the trace still spans more than a quarter of the height.
        assertTrue(rows[0] > h / 8 && rows[1] < h * 7 / 8);
        assertTrue(height(rows) > h / 4);
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        host.open();
        // Bluetooth is switched off after open, so the click reaches the not-enabled branch of
        // tryConnection.
        shadowOf(host.adapter).setEnabled(false);
        host.activity.findViewById(R.id.button3).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(SurfaceViewActivity.ENABLE_BT_REQUEST, request.requestCode);
    }

    @Test
    public void noBluetoothClosesTheScreen() {
        // With Bluetooth unsupported, Robolectric's default adapter is null, so tryConnection
        // reports Bluetooth as not supported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.open();
        host.activity.findViewById(R.id.button3).performClick();
        assertEquals("Bluetooth not found", ShadowToast.getTextOfLatestToast());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void nothingPairedSearchesAndListsWhatIsFound() throws Exception {
        // pairScope is not called, so no device is bonded and the click starts discovery.
        host.open();
        host.activity.findViewById(R.id.button3).performClick();
        assertEquals("Searching", ShadowToast.getTextOfLatestToast());
        assertTrue(host.adapter.isDiscovering());
        BluetoothDevice found = host.adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(found).setName("PROBE");
        // The broadcasts come in the order the platform sends them during discovery: one device
        // found, then discovery finished.
        host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // With done already true, run makes one 5 ms pass and one looper idle, which delivers the
        // queued broadcasts.
        host.run(0, () -> true);
        assertEquals("PROBE AA:BB:CC:DD:EE:FF", chooser().getItemAtPosition(0));

        // A second search that finishes with no ACTION_FOUND reports that nothing was found.
        host.activity.findViewById(R.id.button3).performClick();
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.run(0, () -> true);
        assertEquals("No device found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedConnectionToPairedScopeSearchesAgain() throws Exception {
        host.pairScope();
        host.open();
        // The host's socket is the one the app connects through, so closing it first makes the
        // connection fail; the failure toast and a new discovery follow.
        host.socket.close();
        host.activity.findViewById(R.id.button3).performClick();
        chooseFirst();
        assertTrue(host.run(2000, () -> host.adapter.isDiscovering()));
        // showedToast looks at every toast so far, while the latest toast must be the one for the
        // new search.
        assertTrue(ShadowToast.showedToast("Failed to connect to SCOPE"));
        assertEquals("Searching", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectWhileOnStopsAndExitsWithStatusZero() throws Exception {
        connect();
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException carrying the status. The empty permission
        // checks allow everything else, including putting the previous manager back.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }
        });
        try {
            // The exception raised by exit propagates out of the click handler, so the exit is
            // checked without ending the test JVM.
            SecurityException exit = assertThrows(SecurityException.class,
                    () -> host.activity.findViewById(R.id.button3).performClick());
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // By the time exit is attempted, the link is already closed.
        assertFalse(host.socket.isConnected());
        // java.util.Timer throws IllegalStateException when asked to schedule on a cancelled
        // timer, so this proves the activity cancelled its timer.
        assertThrows(IllegalStateException.class, () -> host.activity.timer.schedule(noTask(), 0));
    }

    @Test
    public void closingTheScreenStopsBluetooth() throws Exception {
        connect();
        // Closing destroys the activity, which must close the Bluetooth socket.
        host.close();
        assertFalse(host.socket.isConnected());
    }

    // ---- scope controls ----

    @Test
    public void triggerLevelSetsLabelAndRequestBytes() throws Exception {
        connect();
        SeekBar level = host.activity.findViewById(R.id.seekBar);
        TextView label = host.activity.findViewById(R.id.textView4);
        // The slider runs from 0 to 100 over -16.50 V to 16.50 V, the 33 V span that the Scope
        // maps onto 4095 counts.
        level.setProgress(0);
        assertEquals("Trig =-16.50v", label.getText().toString());
        level.setProgress(100);
        assertEquals("Trig =16.50v", label.getText().toString());
        int sent = host.scope.requests().size();
        // Waits for two more requests, so at least one of them was built after the slider moved.
        assertTrue(host.run(2000, () -> host.scope.requests().size() > sent + 1));
        byte[] request = lastRequest();
        // At full level the trigger bytes are 0xFF and 0x0F, which join to 0xFFF = 4095, the top
        // count.
        assertEquals((byte) 0xFF, request[2]);
        assertEquals(0x0F, request[3]);
    }

    @Test
    public void offsetMovesTheTrace() throws Exception {
        connect();
        // Offset 0 gives the baseline; offset 20 must lower the trace's top row by more than 10
        // pixels.
        int top = traceRows(0)[0];
        assertTrue(traceRows(20)[0] > top + 10);
        // At offset 50 no red pixel remains in the scanned rows.
        assertEquals(0, traceRows(50)[2]);
    }

    @Test
    public void triggerModeStepsThroughEdgesAndSingleMode() throws Exception {
        connect();
        Button mode = host.activity.findViewById(R.id.button4);
        Button test = host.activity.findViewById(R.id.button);
        // Each click moves one step through this cycle; the expected edge and mode values are read
        // from the activity's command arrays at index 0.
        String[] labels = {"↑ TRIG", "↓ TRIG", "↑ SING", "↓ SING", "N TRIG"};
        int[][] edgeAndMode = {{1, 1}, {0, 1}, {1, 2}, {0, 2}, {0, 0}};
        for (int i = 0; i < labels.length; i++) {
            mode.performClick();
            assertEquals(labels[i], mode.getText().toString());
            assertEquals(edgeAndMode[i][0], host.activity.edgeCommand[0]);
            assertEquals(edgeAndMode[i][1], host.activity.modeCommand[0]);
            if (i == 0) {
                // After the first click, waits until a request carries edge 1 in byte 1 and mode 1
                // in byte 4.
                assertTrue(host.run(2000, () -> lastRequest()[1] == 1 && lastRequest()[4] == 1));
            }
            // In the first single mode the single button is enabled and green, and the request
            // loop halts: after a 100 ms settle, no request arrives in the next 200 ms.
            if (i == 2) {
                assertTrue(test.isEnabled());
                assertEquals(Color.GREEN, colorOf(R.id.button));
                host.run(100, () -> false);
                int sent = host.scope.requests().size();
                host.run(200, () -> false);
                assertEquals(sent, host.scope.requests().size());
            }
        }
        // Back in N TRIG (edge 0, mode 0) the single button is red and disabled again, and
        // requests resume.
        assertFalse(test.isEnabled());
        assertEquals(Color.RED, colorOf(R.id.button));
        int sent = host.scope.requests().size();
        assertTrue(host.run(2000, () -> host.scope.requests().size() > sent + 1));
    }

    @Test
    public void singleCaptureSendsOneRequestAndRedraws() throws Exception {
        connect();
        Button mode = host.activity.findViewById(R.id.button4);
        // Three clicks reach ↑ SING, where captures happen only on demand.
        for (int i = 0; i < 3; i++) {
            mode.performClick();
        }
        host.run(500, () -> false);
        // Zeroing the held samples leaves no red trace, so a trace after the click can only come
        // from the new answer.
        Arrays.fill(host.activity.received, 0);
        assertEquals(0, traceRows(0)[2]);
        int sent = host.scope.requests().size();
        host.activity.findViewById(R.id.button).performClick();
        host.run(300, () -> false);
        // One click sends exactly one request.
        assertEquals(sent + 1, host.scope.requests().size());
        assertTrue(traceRows(0)[2] > 0);
    }

    @Test
    public void horizontalSwipesWalkTheTimebaseLadder() throws Exception {
        connect();
        String[] left = {"t=95us", "t=60us", "t=60us"};
        for (String label : left) {
            // A left swipe (x falling from 200 to 50) steps the timebase down; 60us is the bottom,
            // so the third swipe leaves it there.
            swipe(200, 100, 50, 100);
            assertEquals(label, drawnLabel(true));
        }
        // Right swipes climb from 60us to 9ms, which is the top, so the last swipe repeats it.
        String[] right = {"t=95us", "t=200us", "t=350us", "t=550us", "t=1ms", "t=2ms", "t=3.5ms", "t=9ms", "t=9ms"};
        for (String label : right) {
            swipe(50, 100, 200, 100);
            assertEquals(label, drawnLabel(true));
        }
        // At the top the timebase byte is 50, so the Scope samples every 8 + 7 × 50 = 358
        // microseconds.
        assertTrue(host.run(2000, () -> lastRequest()[0] == 50));
    }

    @Test
    public void verticalSwipesStepVoltsPerDivisionAndScaleTheTrace() throws Exception {
        connect();
        // Trace height at the starting volts-per-division setting, which lies below 1V because the
        // first upward swipe reaches 1V.
        int full = height(traceRows(0));
        String[] up = {"v=1V", "v=2V", "v=3V", "v=3V"};
        for (String label : up) {
            // An upward swipe (y falling from 200 to 50) raises volts per division; 3V is the top.
            swipe(100, 200, 100, 50);
            assertEquals(label, drawnLabel(false));
        }
        // Two downward swipes go from 3V back to 1V, where the same sine must be drawn less than
        // 70% as tall as at the start.
        swipe(100, 50, 100, 200);
        swipe(100, 50, 100, 200);
        assertEquals("v=1V", drawnLabel(false));
        assertTrue(height(traceRows(0)) < full * 0.7);
    }

    @Test
    public void tapHoldsSamplingAndSavesTheGraph() throws Exception {
        host.pairScope();
        host.open();
        // A tap (down and up at one point) before connecting opens no dialog.
        swipe(100, 100, 100, 100);
        assertNull(ShadowDialog.getLatestDialog());

        connect();
        // Once connected, a tap opens the save dialog and holds sampling, checked as no new
        // request after a 100 ms settle.
        swipe(100, 100, 100, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        host.run(100, () -> false);
        int sent = host.scope.requests().size();
        host.run(200, () -> false);
        assertEquals(sent, host.scope.requests().size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(0, () -> true);
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1; the date parts are not zero-padded and run
        // straight into graph_1.png.
        String name = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH) + "graph_1.png";
        assertEquals(name + " saved , click to resume sampling", ShadowToast.getTextOfLatestToast());
        byte[] png = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        Bitmap shown = host.display.snapshot();
        int w = shown.getWidth();
        // The saved file has the display's height and shows the vertical centre line at its top
        // row.
        assertEquals(shown.getHeight(), saved.getHeight());
        assertTrue(lineIn(saved, w / 2 - 1, 0, w / 2 + 1, 0));

        // After saving, a tap resumes sampling.
        swipe(100, 100, 100, 100);
        assertTrue(host.run(2000, () -> host.scope.requests().size() > sent + 1));

        swipe(100, 100, 100, 100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run(0, () -> true);
        assertEquals("Click to resume sampling", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private void connect() throws Exception {
        // Tests that already paired the scope and opened the screen go straight to the click.
        if (host.scope == null) {
            host.pairScope();
            host.open();
        }
        host.activity.findViewById(R.id.button3).performClick();
        // The paired Scope is listed by its name and address.
        assertEquals("SCOPE " + Start.SCOPE_ADDRESS, chooser().getItemAtPosition(0));
        chooseFirst();
        Button connect = host.activity.findViewById(R.id.button3);
        // Connected means the button reads ON and the Scope has seen at least one request.
        assertTrue(host.run(2000, () -> "ON".contentEquals(connect.getText()) && !host.scope.requests().isEmpty()));
    }

    private ListView chooser() {
        // The chooser is taken from the latest dialog, so call this only while the device list is
        // the newest dialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void chooseFirst() {
        ListView list = chooser();
        // Clicks row 0 as a user would.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private byte[] lastRequest() {
        return host.scope.requests().get(host.scope.requests().size() - 1);
    }

    private void swipe(float fromX, float fromY, float toX, float toY) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Only these two events are sent, 50 ms apart, with no moves between them.
        host.surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        host.surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, toY, 0));
        // One looper pass delivers whatever the touch posted.
        host.run(0, () -> true);
    }

    private String drawnLabel(boolean time) throws InterruptedException {
        // Waits for frames so the label fields reflect the swipe; the fields are read directly
        // rather than from the screen.
        host.run(100, () -> false);
        return time ? host.activity.divtempo : host.activity.divtensione;
    }

    /** Sets the offset slider, waits for new frames and gives the trace's top row, bottom row and red pixel count. */
    private int[] traceRows(int offset) throws InterruptedException {
        ((SeekBar) host.activity.findViewById(R.id.seekBar2)).setProgress(offset);
        host.run(300, () -> false);
        Bitmap screen = host.display.snapshot();
        // The top row starts at the height and the bottom row at -1, so the first red pixel
        // replaces both; if there is no red pixel, the count stays 0.
        int[] rows = {screen.getHeight(), -1, 0};
        // The bottom three rows are not scanned.
        for (int y = 0; y < screen.getHeight() - 3; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // Only pixels exactly equal to opaque Color.RED count.
                if (screen.getPixel(x, y) == Color.RED) {
                    rows[0] = Math.min(rows[0], y);
                    rows[1] = Math.max(rows[1], y);
                    rows[2]++;
                }
            }
        }
        return rows;
    }

    private static int height(int[] rows) {
        // For a trace with no red pixels this gives -1 minus the height, a negative number.
        return rows[1] - rows[0];
    }

    private int colorOf(int button) {
        // Works only for buttons whose background is a ColorDrawable; any other background throws
        // ClassCastException.
        return ((ColorDrawable) host.activity.findViewById(button).getBackground()).getColor();
    }

    /** Whether a white or grey line pixel lies in the rectangle from (x0, y0) to (x1, y1). */
    private static boolean lineIn(Bitmap screen, int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int p = screen.getPixel(x, y);
                // A pixel counts when all three channels exceed 0x80, so white and light grey pass
                // while pure red, green, blue and black do not; 0xFF808080 fails because 0x80 is
                // not above 0x80.
                if (Math.min(Color.red(p), Math.min(Color.green(p), Color.blue(p))) > 0x80) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int countOf(Bitmap screen, int color) {
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // Counts exact ARGB matches only.
                n += screen.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private static TimerTask noTask() {
        // A task that does nothing, used only to probe whether the timer still accepts work.
        return new TimerTask() {
            @Override
            public void run() {
            }
        };
    }
}
