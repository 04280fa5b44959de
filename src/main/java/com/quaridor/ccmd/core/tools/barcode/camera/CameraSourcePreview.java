/*
 * Starts a CameraSource only after a source has been passed to start() and the SurfaceView's
 * surface exists. start(), onLayout and surfaceCreated all call startIfReady(), so whichever of
 * these comes last starts the camera. stop() halts the source but keeps the reference, while
 * release() frees it and drops the reference.
 */
package com.quaridor.ccmd.core.tools.barcode.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import vision.CameraSource;

import java.io.IOException;

/**
 * Shows the camera image of a CameraSource on a SurfaceView. The camera is
 * started once both the camera source and the surface are ready.
 */
public class CameraSourcePreview extends ViewGroup {
    private Context context;
    private SurfaceView surfaceView;
    /**
     * Means a start is pending, not merely that a source is held: start() sets it and
     * startIfReady() resets it once the source has started.
     */
    private boolean hasCameraSource;
    private boolean surfaceReady;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        hasCameraSource = false;
        surfaceReady = false;

        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    private void startIfReady() throws IOException {
        if (hasCameraSource && surfaceReady) {
            cameraSource.start(surfaceView.getHolder());
            // Reset only after start succeeds; if start throws, the flag stays set and the next
            // layout or surface callback tries again.
            hasCameraSource = false;
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    public void start(CameraSource cameraSource) throws IOException {
        // With null, the source held until now is stopped before the reference is replaced by null
        // below.
        if (cameraSource == null) {
            stop();
        }

        this.cameraSource = cameraSource;

        if (this.cameraSource != null) {
            hasCameraSource = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        final int width = right - left;
        final int height = bottom - top;

        // Each child fills this view, so bounds 0 to 600 wide and 0 to 500 high lay the
        // SurfaceView out at 600 by 500.
        for (int i = 0; i < getChildCount(); ++i) {
            getChildAt(i).layout(0, 0, width, height);
        }
        // Layout can be the last event before both conditions hold, so it also tries to start.
        // onLayout cannot throw IOException, so failures, including a missing camera permission,
        // are logged instead.
        try {
            startIfReady();
        } catch (SecurityException se) {
            Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceReady = true;

            try {
                startIfReady();
            } catch (SecurityException se) {
                Log.e("CameraSourcePreview", "Do not have permission to start the camera", se);
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // Only the flag is cleared; the camera source is not stopped here.
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
