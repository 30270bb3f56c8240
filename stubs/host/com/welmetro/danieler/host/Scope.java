/*
 * Stand-in for the Bluetooth oscilloscope, a device these machines lack. It reads the app's
 * 5-byte requests (timebase, edge, trigger high 8 bits, trigger low 4 bits, mode) and answers
 * each with 250 12-bit samples, high byte first: a 1 kHz sine of +-1 V around 0 V (2047 counts;
 * 4095 counts span 33 V), one sample every (8 + 7 x timebase) microseconds.
 */
package com.welmetro.danieler.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scope extends Thread {
    private final InputStream requests;
    private final OutputStream answers;
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    public Scope(InputStream requests, OutputStream answers) {
        super("scope");
        setDaemon(true);
        this.requests = requests;
        this.answers = answers;
    }

    /** The requests received so far, oldest first. */
    public List<byte[]> requests() {
        return received;
    }

    @Override
    public void run() {
        try {
            byte[] request = new byte[5];
            while (true) {
                for (int n = 0; n < request.length; ) {
                    int read = requests.read(request, n, request.length - n);
                    if (read < 0) {
                        return;
                    }
                    n += read;
                }
                received.add(request.clone());
                answers.write(answer(request[0]));
                answers.flush();
            }
        } catch (IOException e) {
            // The link is closed, or the host ended the scope.
        } finally {
            try {
                answers.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    static byte[] answer(int timebase) {
        byte[] samples = new byte[500];
        double period = (8 + 7 * timebase) * 1e-6;
        for (int i = 0; i < 250; i++) {
            int value = (int) Math.round(2047 + 4095 / 33.0 * Math.sin(2 * Math.PI * 1000 * i * period));
            samples[2 * i] = (byte) (value >> 8);
            samples[2 * i + 1] = (byte) value;
        }
        return samples;
    }
}
