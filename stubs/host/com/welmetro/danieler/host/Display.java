/*
 * Stand-in for the phone's display, which Robolectric lacks: a SurfaceHolder over a Bitmap whose
 * Surface is always valid. lockCanvas draws into the bitmap; snapshot copies what it shows.
 */
package com.welmetro.danieler.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.locks.ReentrantLock;

public class Display implements SurfaceHolder {
    private final Bitmap screen;
    private final ReentrantLock lock = new ReentrantLock(true);
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            // Always true here; a real Surface reports false once released.
            return true;
        }
    };

    public Display(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap snapshot() {
        lock.lock();
        try {
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Canvas lockCanvas() {
        lock.lock();
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        lock.unlock();
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    /**
     * Ignored here, while a SurfaceView's holder keeps each callback and calls it; Start invokes
     * the activity's callbacks itself.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
