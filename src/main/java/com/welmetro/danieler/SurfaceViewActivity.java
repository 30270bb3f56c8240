/*
 * Runs a Bluetooth oscilloscope screen: it connects through SmoothBluetooth, sends five one-byte
 * settings (timebase, edge, trigger high, trigger low, mode) as a capture request, collects 500
 * returned values, and draws them as a 250-point trace on a SurfaceView. A java.util.Timer ticking
 * every 10 ms posts to the UI thread and sends a request only while set is 0; onDataReceived sets
 * it back to 0 after the 500th value, which lets the next tick send the next request. A drawing
 * thread started in surfaceCreated redraws the grid, labels and trace continuously from received,
 * and copies each frame into bitmap so a tap can save it as PNG. Swipes change the timebase and
 * vertical scale, the seek bars set trigger level and vertical offset, and the trigger button
 * cycles through auto, single and normal modes.
 */
package com.welmetro.danieler;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import io.palaima.smoothbluetooth.Device;
import io.palaima.smoothbluetooth.SmoothBluetooth;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable so the activity itself is the body of the drawing thread; that thread reads
 * fields such as received, k, mul and transazione that the UI-side handlers write.
 */
public class SurfaceViewActivity extends AppCompatActivity implements Runnable {
    /**
     * Request code sent with the enable-Bluetooth intent so its result can be told apart from
     * other activity results.
     */
    public static final int ENABLE_BT_REQUEST = 1;
    /**
     * Becomes 1 in onConnected; while it is 0, taps on the surface do nothing.
     */
    public int connesso = 0;
    /**
     * Role of the connect button: at 0 a press tries a connection, at 1 (set on connect) a press
     * stops Bluetooth and ends the process.
     */
    public int offon = 0;
    public int single = 0;
    /**
     * 0 means live sampling, so a tap holds the display and offers to save; 1 means held, so the
     * next tap resumes.
     */
    public int controllodialog = 0;  //controllo a che servono per controllare se è gia stato chiamato il dialog
    /**
     * Horizontal stretch of the trace, 1, 2 or 3; values above 1 are only reached while
     * timebaseCommand[0] is 0 and give the 95us and 60us labels.
     */
    public float mul = 1;


    //   ----------             FORM VARIABLE          -----------------------
    // vettori per la sequenza dei byte da trasmettere
    public byte[] timebaseCommand;
    /**
     * Each command is a one-element array because send takes a byte[]; every send site sends the
     * five in the order timebase, edge, trigger high, trigger low, mode.
     */
    public byte[] edgeCommand;
    public byte[] triggerHighCommand;
    public byte[] triggerLowCommand;
    /**
     * The trigger button shows mode 0 as N TRIG, 1 as TRIG and 2 as SING; in mode 2 no timer sends
     * requests and the test button does instead.
     */
    public byte[] modeCommand;
    //  variabile start trasmission , var per arrglio grafico , vettori ecc...
    public float density;
    // touch coordinates (down and up)
    public float mouvex, mouvey, mvx, mvy;
    /**
     * Labels drawn in the top-left corner, rebuilt on every frame from timebaseCommand[0] with mul
     * and from k.
     */
    public String divtempo;
    public String divtensione;

    //oggetti divesi (bottoni textbar ecc...)
    private SurfaceHolder holder;
    private TextView triglev;
    private TextView offset;
    private SurfaceView surface;
    private SeekBar triggerSeek;
    private SeekBar offsetSeek;
    private Button btnConnect;
    private Button trig;
    private Button test;
    // Path for the graphics
    public Path path;

    /**
     * Pixels per grid unit on each axis, set by draw from the surface size; they are zero until
     * the first frame, so an offset chosen before then comes out as zero.
     */
    public float dx, dy;// image divisons
    //variabile grafiche
    public PathEffect effects;
    private Thread thread;
    public int indarray;

    /**
     * 1 while a request is out and its 500 values are not all in; 0 lets the next timer tick send
     * a new request.
     */
    public int set;
    private boolean locker = true;
    private boolean stopThread = true;
    /**
     * volatile because the UI thread clears it in surfaceDestroyed while the drawing thread loops
     * on it.
     */
    private volatile boolean running = false;
    /**
     * Vertical offset in pixels from offsetSeek; draw divides it by k2 and subtracts it from every
     * trace y.
     */
    public float transazione = 0;
    /**
     * Polling timer; each start assigns a new Timer here, and cancel acts on whichever one the
     * field holds.
     */
    public Timer timer;
    public Timer timer1;

    public double fx1 = 0;
    public double fy1 = 0;
    /**
     * Vertical scale step, 1 to 4, changed by vertical swipes; draw maps it to the label and to
     * the k1 and k2 factors.
     */
    public double k = 1;
    public double fy2 = 0;
    /**
     * The activity itself, kept so the save dialog built inside the touch listener gets an
     * activity context.
     */
    final Context context = this;
    /**
     * Number put into the next saved file name; it grows only after a file is written without
     * error.
     */
    public int indgrafico = 1;
    /**
     * Set to 1 by the first tick of a polling timer and used to decide whether there is a timer to
     * cancel.
     */
    public int controltimer = 0;

    private SmoothBluetooth mSmoothBluetooth;
    public Bitmap bitmap;
    /**
     * received holds the 500 raw values of one capture in arrival order; samples holds the 250
     * values that draw builds from them.
     */
    public int[] received;
    public int[] samples;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surface_view);


        // Starts with no request outstanding, so the first timer tick after connecting sends one.
        set = 0;
        received = new int[500];
        samples = new int[250];
        indarray = 0;
        int hh;
        for (hh = 0; hh < 500; hh++) {
            received[hh] = 0;
        }
        for (hh = 0; hh < 250; hh++) {
            samples[hh] = 0;
        }


        // All five commands start at 0; the trigger bytes are replaced further down with the
        // values for the centered slider.
        timebaseCommand = new byte[1];
        edgeCommand = new byte[1];
        triggerHighCommand = new byte[1];
        triggerLowCommand = new byte[1];
        modeCommand = new byte[1];

        timebaseCommand[0] = 0; //0 200  us   // 1 350 us   // 2  us 550  // 5 1ms // 10 2ms //20 3.5ms //50 9ms
        edgeCommand[0] = 0;
        triggerHighCommand[0] = 0;
        triggerLowCommand[0] = 0;
        modeCommand[0] = 0;

        // The listener field is assigned while the activity object is constructed, before
        // onCreate, so it is ready here.
        mSmoothBluetooth = new SmoothBluetooth(this);
        mSmoothBluetooth.setListener(mListener);


        triglev = findViewById(R.id.textView4);
        offset = findViewById(R.id.textView);
        triggerSeek = findViewById(R.id.seekBar);
        offsetSeek = findViewById(R.id.seekBar2);

        // surfaceCreated replaces this thread with a new one and starts it for each surface.
        thread = new Thread(this);

        // The change listeners are attached later, so these calls do not reach onProgressChanged;
        // the trigger bytes are instead set directly below.
        offsetSeek.setProgress(50);
        triggerSeek.setProgress(50);


        // Progress 50 gives 4095*50/100 = 2047; 2047 >> 4 = 127 = 0x7F and 2047 & 0x0F = 15 =
        // 0x0F, the same bytes the trigger listener would produce.
        triggerHighCommand[0] = 0x7F;
        triggerLowCommand[0] = 0x0F;
        test = findViewById(R.id.button);

        btnConnect = findViewById(R.id.button3);
        surface = findViewById(R.id.surfaceView);
        trig = findViewById(R.id.button4);
        // Both buttons start disabled and red; onConnected enables the trigger button, and the
        // test button is enabled only in the single modes.
        trig.setEnabled(false);
        test.setEnabled(false);
        test.setBackgroundColor(Color.RED);
        trig.setBackgroundColor(Color.RED);
        btnConnect.setBackgroundColor(Color.RED);
        // imposto per il surface view il seguente listner che ci permette di vedere qual'è il mio stato ovvero se è attivo o in stand by

        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Kept for the drawing thread, which locks this holder's canvas each frame.
                holder = surfaceHolder;
                // The drawing thread starts only once the surface exists, because run() reads
                // holder immediately. Each new surface gets a new thread.
                running = true;
                thread = new Thread(SurfaceViewActivity.this);
                thread.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                // running is cleared first so the loop in run() ends, then the thread is joined;
                // join is retried until it returns without an exception, so nothing draws on the
                // surface after this callback returns.
                boolean retry = true;
                running = false;
                while (retry) {
                    try {
                        thread.join();
                        retry = false;
                    } catch (Exception e) {
                    }
                }
            }
        });

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:


                        break;
                }
            }
        };
         // gestico il fatto che se modifico la il grafico quando questo è in hold devo rettificare anche il grafico stesso
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only down and up are handled; a gesture is judged from where it started and
                // where it ended, not the path between.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates, so distances are in pixels whatever the view's
                        // position.
                        mouvex = event.getRawX();
                        mouvey = event.getRawY();

                        break;

                    case MotionEvent.ACTION_UP:
                        mvx = event.getRawX();
                        mvy = event.getRawY();
                        float totx, toty;
                        totx = mouvex - mvx;
                        toty = mouvey - mvy;

                        // Moves whose horizontal and vertical lengths differ by less than 50 px
                        // count as taps; e.g. 30 px across and 10 px down differ by 20, a tap,
                        // while 200 across and 20 down is a horizontal swipe.
                        totx = Math.abs(totx);
                        toty = Math.abs(toty);
                        if (Math.abs(totx - toty) < 50) {
                            if (controllodialog == 0)// graph on
                            {
                                // When connected, a tap in live mode stops the polling timer, so
                                // no new requests are sent and the screen keeps showing the last
                                // capture, then asks whether to save it.
                                if (connesso != 0) {
                                    // Cancels only if a timer has ticked, and clears the flag so a
                                    // later tap does not cancel the same timer again.
                                    if (controltimer == 1) {
                                        timer.cancel();
                                        controltimer = 0;
                                    }
                                    controllodialog = 1; // alzo il flag
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE: { // yes save the graph
                                                    try {
                                                        Calendar c = Calendar.getInstance();


                                                        int mYear = c.get(Calendar.YEAR);

                                                        int mMonth = c.get(Calendar.MONTH);

                                                        int mDay = c.get(Calendar.DAY_OF_MONTH);


                                                        // Name is year-month-day with no zero padding, then
                                                        // graph_ and the counter, e.g. counter 3 gives a
                                                        // name ending in graph_3.png; Calendar.MONTH counts
                                                        // from 0, hence the +1.
                                                        String dateRappDB = Integer.toString(mYear) + "-" + Integer.toString(mMonth + 1) + "-" + Integer.toString(mDay);
                                                        String nome = dateRappDB + "graph_" + Integer.toString(indgrafico) + ".png";


                                                        // Written to the root of external storage; any
                                                        // exception here, including a null bitmap before the
                                                        // first frame, lands in the catch and shows Graph
                                                        // not saved.
                                                        String filename = Environment.getExternalStorageDirectory().toString();
                                                        File f = new File(filename, nome);

                                                        // If the file already exists createNewFile just
                                                        // returns false, and the stream below truncates and
                                                        // overwrites it.
                                                        f.createNewFile();
                                                        System.out.println("file created " + f.toString());


                                                        FileOutputStream out = new FileOutputStream(f);
                                                        // bitmap is the copy of the last frame made by draw,
                                                        // so the file matches what was on screen.
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                                        out.close();
                                                        // The number is used up only by a saved file.
                                                        indgrafico++;
                                                        nome = nome + " saved";
                                                        // In single mode there is no timer to resume, so the
                                                        // hint is left out.
                                                        if (modeCommand[0] != 2)
                                                            nome = nome + " , click to resume sampling";
                                                        Toast.makeText(SurfaceViewActivity.this, nome, Toast.LENGTH_SHORT).show();


                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        Toast.makeText(SurfaceViewActivity.this, "Graph not saved", Toast.LENGTH_SHORT).show();
                                                    }
                                                    break;
                                                }
                                                // No leaves the display held; the next tap resumes
                                                // sampling.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    if (modeCommand[0] != 2)
                                                        Toast.makeText(SurfaceViewActivity.this, "Click to resume sampling", Toast.LENGTH_SHORT).show();

                                                    break;
                                            }

                                        }

                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage("Would you like save graph?").setPositiveButton("Yes", dialogClickListener)
                                            .setNegativeButton("No", dialogClickListener).show();


                                    controllodialog = 1;
                                }
                            } else {
                                // attivo il grafico
                                if (connesso != 0) {
                                    // A tap while held clears the hold flag and the capture state,
                                    // so the next request fills received from index 0.
                                    controllodialog = 0;
                                    set = 0;
                                    indarray = 0;  //azzero il contatore dell'indice dell'array
                                        // In single mode (2) no timer is started; there each
                                        // request comes from the test button.
                                        if (modeCommand[0] != 2) {
                                            timer = new Timer();
                                            // Fires at once and then every 10 ms; the body runs on
                                            // the UI thread, and only a tick that finds set at 0
                                            // sends the five commands, so at most one request is
                                            // outstanding.
                                            timer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            controltimer = 1;
                                                            if (set == 0) {
                                                                set = 1;
                                                                indarray = 0;
                                                                mSmoothBluetooth.send(timebaseCommand, false);
                                                                mSmoothBluetooth.send(edgeCommand, false);
                                                                mSmoothBluetooth.send(triggerHighCommand, false);
                                                                mSmoothBluetooth.send(triggerLowCommand, false);
                                                                mSmoothBluetooth.send(modeCommand, false);

                                                            }
                                                        }
                                                    });
                                                }
                                            }, 0, 10);
                                        }
                                    }
                                }
                        } else if (totx >= toty) {
                            // Horizontal swipe steps along one ladder: mul 3, 2, 1 at code 0, then
                            // codes 1, 2, 5, 10, 20, 50. A right swipe moves one step toward code
                            // 50 (longer time per division), a left swipe one step back toward mul
                            // 3; the ends do not wrap.
                            int m = timebaseCommand[0];
                            if (mvx > mouvex) {
                                // E.g. at m=0 and mul=3, three right swipes give mul 2, then mul
                                // 1, then m=1; mul is back to 1 before m leaves 0.
                                if (mul == 3 && m == 0) {
                                    mul = 2;
                                } else if (mul == 2 && m == 0) {
                                    mul = 1;
                                } else if (m == 0) {
                                    m = 1;
                                } else if (m == 1) {
                                    m = 2;
                                } else if (m == 2) {
                                    m = 5;
                                } else if (m == 5) {
                                    m = 10;
                                } else if (m == 10) {
                                    m = 20;
                                } else if (m == 20) {
                                    m = 50;
                                }
                            } else {

                                if (m == 50) {
                                    m = 20;
                                } else if (m == 20) {
                                    m = 10;
                                } else if (m == 10) {
                                    m = 5;
                                } else if (m == 5) {
                                    m = 2;
                                } else if (m == 2) {
                                    m = 1;
                                } else if (m == 1) {
                                    m = 0;
                                } else if (m == 0 && mul == 1) {
                                    mul = 2;
                                } else if (mul == 2 && m == 0) {
                                    mul = 3;
                                }

                            }
                            // The new code goes out with the next request, and draw uses it for
                            // the label on its next frame.
                            timebaseCommand[0] = (byte) m;
                        } else {

                            // qui si rettifica la tensione
                            if (mvy < mouvey) {
                                if (k == 1) {
                                    k = 2;
                                } else if (k == 2) {
                                    k = 3;
                                } else if (k == 3) {
                                    k = 4;
                                }
                            } else {
                                if (k == 4) {
                                    k = 3;
                                } else if (k == 3) {
                                    k = 2;
                                } else if (k == 2) {
                                    k = 1;
                                }
                            }


                        }
                        break;
                }

                // Returning true keeps the rest of the gesture coming to this listener, so
                // ACTION_UP arrives.
                return true;
            }


        });


// -----------------  EVENTI PER LA GESTIONE DEI BOTTONI E DEI PULSANTI ------------------

        triggerSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps progress 0..100 to a 12-bit level 0..4095 and splits it: bits 11 to 4 go in
            // triggerHighCommand, bits 3 to 0 in triggerLowCommand. E.g. progress 75 gives 3071 =
            // 0xBFF, so the high byte carries the bit pattern 0xBF and the low byte 0x0F.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                int trig, temp;

                // 50 is equal to 0 volt
                trig = (4095 * progresValue) / 100;
                temp = (trig >> 4);
                triggerHighCommand[0] = (byte) temp;
                triggerLowCommand[0] = (byte) (trig & 0x0F);

                trig = triggerHighCommand[0];
                trig = (trig << 4) + triggerLowCommand[0];
                String cva;

                float valore;
                // The shown level runs linearly from -16.5 V at 0 to +16.5 V at 100; e.g. 25 shows
                // -8.25 V, and 50 gives 0 by either path.
                if (progresValue == 50) {
                    valore = 0;
                } else {
                    valore = -16.5f + (33.0f * progresValue) / 100.0f;
                }
                cva = String.format("%.2f", valore);
                triglev.setText("Trig =" + cva + "v");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        offsetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress 50 means no offset; any other position gives -(progress + 700) * dy, e.g.
            // progress 60 with dy 4 gives -3040 px, which draw divides by k2 and subtracts from
            // each y.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                if (progresValue == 50) {
                    transazione = 0;
                } else {
                    transazione = -progresValue * dy;
                    transazione = transazione - 700 * dy;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        trig.setOnClickListener(new View.OnClickListener() {
            // Cycles (modeCommand, edgeCommand) through (0,0), then (1,1) ↑TRIG, (1,0) ↓TRIG,
            // (2,1) ↑SING, (2,0) ↓SING and back to (0,0) N TRIG; the checks run in order, and each
            // state reached this way matches one branch.
            @Override
            public void onClick(View arg0) {
                trig.setBackgroundColor(Color.GREEN);
                // auto up (EDGEMODE)
                if (modeCommand[0] == 0 && edgeCommand[0] == 0) {
                    modeCommand[0] = 1;
                    edgeCommand[0] = 1;

                    trig.setText("↑ TRIG");
                }

                // auto down (EDGEMODE)
                else if (edgeCommand[0] == 1 && modeCommand[0] == 1) {
                    modeCommand[0] = 1;
                    edgeCommand[0] = 0;

                    trig.setText("↓ TRIG");
                }

                // single up
                else if (edgeCommand[0] == 0 && modeCommand[0] == 1) {
                    modeCommand[0] = 2;
                    edgeCommand[0] = 1;
                    // Entering single mode stops the timed requests; from here each capture is
                    // requested with the test button.
                    if (controltimer == 1) {
                        timer.cancel();
                    }
                    test.setEnabled(true);
                    trig.setText("↑ SING");
                    test.setBackgroundColor(Color.GREEN);
                }
                // single down
                else if (edgeCommand[0] == 1 && modeCommand[0] == 2) {
                    test.setEnabled(true);
                    modeCommand[0] = 2;
                    edgeCommand[0] = 0;

                    test.setBackgroundColor(Color.GREEN);
                    trig.setText("↓ SING");

                }

                // normal mode
                else if (edgeCommand[0] == 0 && modeCommand[0] == 2) {
                    modeCommand[0] = 0;
                    edgeCommand[0] = 0;
                    test.setEnabled(false);
                    test.setBackgroundColor(Color.RED);

                    // Leaving single mode for normal starts a fresh 10 ms polling timer, like the
                    // one started on connect.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    controltimer = 1;
                                    if (set == 0) {
                                        set = 1;
                                        indarray = 0;
                                        mSmoothBluetooth.send(timebaseCommand, false);
                                        mSmoothBluetooth.send(edgeCommand, false);
                                        mSmoothBluetooth.send(triggerHighCommand, false);
                                        mSmoothBluetooth.send(triggerLowCommand, false);
                                        mSmoothBluetooth.send(modeCommand, false);

                                    }
                                }
                            });
                        }
                    }, 0, 10);
                    trig.setText("N TRIG");
                }
            }
        });

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (offon == 0) {
                    mSmoothBluetooth.tryConnection();
                } else {
                    // Cancels polling, stops Bluetooth and then ends the whole process with
                    // System.exit, not only this activity.
                    if (controltimer == 1) {
                        timer.cancel();
                    }
                    mSmoothBluetooth.stop();
                    System.exit(0);
                }
            }
        });

        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Single-shot request: clears the hold flag and capture state, then sends the five
                // commands once; set was just set to 0, so the check always passes.
                controllodialog = 0;
                set = 0;
                indarray = 0;  //azzero il contatore dell'indice dell'array
                if (set == 0) {
                    set = 1;
                    indarray = 0;
                    mSmoothBluetooth.send(timebaseCommand, false);
                    mSmoothBluetooth.send(edgeCommand, false);
                    mSmoothBluetooth.send(triggerHighCommand, false);
                    mSmoothBluetooth.send(triggerLowCommand, false);
                    mSmoothBluetooth.send(modeCommand, false);

                }

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // timer is null if polling was never started.
        if (timer != null) {
            timer.cancel();
        }
        mSmoothBluetooth.stop();
    }

    /**
     * Callbacks from SmoothBluetooth: connection outcomes drive the buttons and flags, and
     * onDataReceived fills the capture buffer.
     */
    private SmoothBluetooth.Listener mListener = new SmoothBluetooth.Listener() {
        @Override // se il bluettoh non è supportato
        public void onBluetoothNotSupported() {

            // Without Bluetooth the screen has nothing to show, so the activity closes.
            Toast.makeText(SurfaceViewActivity.this, "Bluetooth not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        @Override // se il bluetooth non è abillitato
        public void onBluetoothNotEnabled() {
            // The system asks the user to turn Bluetooth on. The result comes back with
            // ENABLE_BT_REQUEST.
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, ENABLE_BT_REQUEST);
        }

        @Override // tentativo di connessio
        public void onConnecting(Device device) {
        }

        @Override // appena connesso
        public void onConnected(Device device) {

            //se non sto ricevendo nè scrivendo allora ,posso inizare a fare richiesta
            if (set == 0) {

                // Starts the same 10 ms polling as the resume path; the flags and colors below
                // mark the connected state.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                controltimer = 1;
                                if (set == 0) {
                                    set = 1;
                                    indarray = 0;
                                    mSmoothBluetooth.send(timebaseCommand, false);
                                    mSmoothBluetooth.send(edgeCommand, false);
                                    mSmoothBluetooth.send(triggerHighCommand, false);
                                    mSmoothBluetooth.send(triggerLowCommand, false);
                                    mSmoothBluetooth.send(modeCommand, false);

                                }
                            }
                        });
                    }
                }, 0, 10);


                // Enables the trigger button, and offon switches the connect button to its stop
                // role.
                trig.setEnabled(true);


                connesso = 1;
                btnConnect.setText("ON");
                btnConnect.setBackgroundColor(Color.GREEN);
                trig.setBackgroundColor(Color.GREEN);
                offon = 1;
            }
        }

        @Override // appena viene disconnesso
        public void onDisconnected() {

        }


        @Override // se non si riesce a connettere ad un dispositivo specif
        public void onConnectionFailed(Device device) {
            // For a device that is already paired, discovery is started so another device can be
            // chosen through onDevicesFound.
            Toast.makeText(SurfaceViewActivity.this, "Failed to connect to " + device.getName(), Toast.LENGTH_SHORT).show();
            if (device.isPaired()) {
                mSmoothBluetooth.doDiscovery();
            }
        }

        @Override  // inizio a cercare dispositivi bluetooth
        public void onDiscoveryStarted() {
            Toast.makeText(SurfaceViewActivity.this, "Searching", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDiscoveryFinished() {

        }

        @Override
        public void onNoDevicesFound() {
            Toast.makeText(SurfaceViewActivity.this, "No device found", Toast.LENGTH_SHORT).show();

        }

        @Override // lista scelta di un dispositivo
        public void onDevicesFound(final List<Device> deviceList, final SmoothBluetooth.ConnectionCallback connectionCallback) {
            // Labels are built in deviceList order, so the position the user taps in the dialog is
            // the index of the matching device.
            List<String> mystr = new ArrayList<>();
            int y = 0;
            int contatore = deviceList.size();
            while (y < contatore) {
                Device device = deviceList.get(y);

                String deviceLabel = device.getName() + " " + device.getAddress();
                mystr.add(deviceLabel);
                y++;

            }

            final ArrayAdapter<String> mResponsesAdapter = new ArrayAdapter<>(SurfaceViewActivity.this, android.R.layout.simple_list_item_1, mystr);
            new AlertDialog.Builder(SurfaceViewActivity.this)
                    .setTitle("Device")
                    .setAdapter(mResponsesAdapter,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {

                                    // Connects through the callback handed over with the list.
                                    connectionCallback.connectTo(deviceList.get(which));

                                }
                            })
                    .create().show();

        }

        @Override // collects 500 received values, then redraws
        public void onDataReceived(int datas) {

            // Stores values at indexes 0 to 499; when the 500th arrives the index wraps to 0 and
            // set is cleared, so the next timer tick requests a new capture.
            if (indarray < 500) {
                received[indarray] = datas;
                indarray++;
            }
            if(indarray==500){
                indarray=0;

                // The drawing thread redraws continuously, so the new buffer shows on its next
                // frame.
                surface.postInvalidate();
                set=0;

            }

        }
    };

// FINE GESTIONE DEL BLUETOOTH



    @Override
    protected void onPause() {
        super.onPause();
        // pause only clears locker; the drawing thread is stopped by surfaceDestroyed.
        pause();
    }

    private void pause() {
        locker = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        resume();
    }

    private void resume() {
        locker = true;
    }

    // metodo per agiornare il canvas / graphics
    @Override
    public void run() {
        // Redraws continuously for as long as running is true, locking the canvas only while the
        // surface is valid. Each frame reads received as it stands at that moment.
        while (running) {
            // The validity check and the null check on lockCanvas skip frames while the surface is
            // not ready; the loop does not sleep, so it redraws as fast as it can.
            if (holder.getSurface().isValid()) {
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    draw(canvas);
                    holder.unlockCanvasAndPost(canvas);

                }
            }
        }
    }

    //---   PROCEDUR PER LA PARTE GRAFICA  ------
    private void draw(Canvas canvas) {// disegna nello screen

        // creo il relativo bitmap
        Canvas canvasbit = new Canvas();
        // A new RGB_565 bitmap of the surface's size gets the same drawing as the screen each
        // frame and replaces bitmap at the end.
        Bitmap myBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.RGB_565);
        canvasbit.setBitmap(myBitmap);

        // The 250-unit grid spans the whole surface.
        dx = canvas.getWidth() / 250f;//spostamento x
        dy = canvas.getHeight() / 250f;//spostamento y

        // The axes cross at unit 125, the center; e.g. a 1000 x 500 surface gives dx 4 and dy 2,
        // so the center is at (500, 250).
        canvasbit.drawColor(Color.BLACK);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawLine(0, 125 * dy, 250 * dx, 125 * dy, paint);
        canvasbit.drawLine(0, 125 * dy, 250 * dx, 125 * dy, paint);
        canvas.drawLine(125 * dx, 0, 125 * dx, 250 * dy, paint);
        canvasbit.drawLine(125 * dx, 0, 125 * dx, 250 * dy, paint);

        // dashed grid
        effects = new DashPathEffect(new float[]{1, 4, 1, 4}, 0);
        paint.setPathEffect(effects);
        // A line every 25 units from 0 to 250 inclusive, 11 per direction and 10 divisions, dashed
        // 1 px on and 4 px off.
        for (int ty = 0; ty <= 250; ty = ty + 25) {
            canvas.drawLine(0, ty * dy, 250 * dx, ty * dy, paint);
            canvasbit.drawLine(0, ty * dy, 250 * dx, ty * dy, paint);
        }
        for (int ty = 0; ty <= 250; ty = ty + 25) {
            canvas.drawLine(ty * dx, 0, ty * dx, 250 * dy, paint);
            canvasbit.drawLine(ty * dx, 0, ty * dx, 250 * dy, paint);
        }

        // k 1 to 4 select the labels v=0.5V, v=1V, v=2V and v=3V.
        if (k == 1)
            divtensione = "v=0.5V";
        else if (k == 2) {
            divtensione = "v=1V";
        } else if (k == 3) {
            divtensione = "v=2V";
        } else if (k == 4) {
            divtensione = "v=3V";
        }


        // mul 3 and 2 give the two finer timebase labels, and they only apply while timebaseCommand[0] is
        // 0. That matches the ladder in the swipe handler.
        if (timebaseCommand[0] == 0 && mul == 3)
            divtempo = "t=60us";
        else if (timebaseCommand[0] == 0 && mul == 2)
            divtempo = "t=95us";
        else if (timebaseCommand[0] == 0)
            divtempo = "t=200us";
        else if (timebaseCommand[0] == 1)
            divtempo = "t=350us";
        else if (timebaseCommand[0] == 2)
            divtempo = "t=550us";
        else if (timebaseCommand[0] == 5)
            divtempo = "t=1ms";
        else if (timebaseCommand[0] == 10)
            divtempo ="t=2ms";
        else if (timebaseCommand[0] == 20)
            divtempo = "t=3.5ms";
        else if (timebaseCommand[0] == 50)
            divtempo = "t=9ms";
        // Labels are blue, 5 units in and 20 and 45 units down; the text size is in pixels, so it
        // does not scale with the grid.
        Paint paint1 = new Paint();
        paint1.setTextSize(20);
        paint1.setColor(Color.BLUE);
        canvas.drawText(divtensione, 5 * dx, 20 * dy, paint1);
        canvasbit.drawText(divtensione, 5 * dx, 20 * dy, paint1);
        canvas.drawText(divtempo, 5 * dx, 45 * dy, paint1);
        canvasbit.drawText(divtempo, 5 * dx, 45 * dy, paint1);
        // The same paint then draws the trace in red, 3 px wide.
        paint1.setColor(Color.RED);
        // imposto il colore del grafico
        paint1.setStrokeWidth(3);
        int ff, gg;
        // cont counts the samples written and ends at 250, the length of samples.
        int cont=0;

            // combine each high/low byte pair into one sample
            for (gg = 0; gg < 500; gg = gg + 2) {
                // Each sample arrives as two received values, high byte first, so the 500 raw
                // values become 250 samples. For example, received[0]=0x0F and received[1]=0xFF
                // give 0x0FFF = 4095.
                samples[cont] = received[gg + 1] + (received[gg] << 8);
                cont++;
            }




        // Joins each sample to the one before it: 249 segments for 250 samples.
        for (ff = 1; ff < 250; ff++) {
            double k1 = k;
            double k2 = k;
            // k1 divides the vertical scale and k2 divides the offset: (1, 1), (2, 2.42), (4, 8.2)
            // and (6, 40) for k 1 to 4.
            if (k == 1) {
                k1 = 1;
                k2 = 1;
            } else if (k == 2) {
                k1 = 2;
                k2 = 2.42;
            } else if (k == 3) {
                k1 = 4;
                k2 = 8.2;
            } else if (k == 4) {
                k1 = 6;
                k2 = 40;
            }

            // y in grid units: a sample of 0 sits at 250, the bottom, and each unit of sample
            // raises the trace 6.6/k1/16 units, e.g. 256 at k=1 gives 250 - 105.6 = 144.4.
            fy1 = 250 - ((6.6 / k1) * samples[ff - 1]) / 16.0f;
            fy2 = 250 - ((6.6 / k1) * samples[ff]) / 16.0f;
            // The x step is stretched by mul, and the vertical offset from offsetSeek is divided
            // by k2, so the same slider position shifts the trace less at higher k.
            canvas.drawLine((ff - 1) * dx * mul, (float) (fy1 * dy) - transazione / (float) k2, ff * dx * mul, (float) fy2 * dy - transazione / (float) k2, paint1);
            canvasbit.drawLine((ff - 1) * dx * mul, (float) (fy1 * dy) - transazione / (float) k2, ff * dx * mul, (float) fy2 * dy - transazione / (float) k2, paint1);
        }

        // Publishes the finished frame for the save dialog; until the first frame is drawn, bitmap
        // is null.
        bitmap = myBitmap;

    }


}
