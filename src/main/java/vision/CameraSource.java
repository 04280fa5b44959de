/*
 * Builder gathers the requested facing, preview size, frame rate, focus mode and flash mode, and
 * build copies them into the source. start opens the matching camera, picks the supported preview
 * size and fps range nearest the request, and registers a preview callback that wraps each NV21
 * frame for the detector. stop releases only the camera, so start can run again afterwards, while
 * release also releases the detector and ends the source's use.
 */
package vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera preview source for a vision detector (camera API 1): opens the camera facing the given
 * way, shows its preview on a SurfaceHolder and hands every preview frame to the detector. Unlike
 * the library's CameraSource it also switches the flash ("off", "torch").
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private final Detector<?> detector;
    private final int facing;
    private final int requestedWidth;
    private final int requestedHeight;
    private final float requestedFps;
    private final String focusMode;
    private String flashMode;
    /**
     * Non-null only between a successful start and stop; start uses it to ignore a second call.
     */
    private Camera camera;
    /**
     * Counts frames across every start and stop; it is never reset.
     */
    private int frameId;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        facing = builder.facing;
        requestedWidth = builder.width;
        requestedHeight = builder.height;
        requestedFps = builder.fps;
        focusMode = builder.focusMode;
        flashMode = builder.flashMode;
    }

    /** The flash mode in use; "off" when none was set. */
    public String getFlashMode() {
        return flashMode == null ? Camera.Parameters.FLASH_MODE_OFF : flashMode;
    }

    /**
     * The mode is remembered for the next start and applied at once if the camera is open. A null
     * mode is stored but not sent to an open camera, so the camera keeps its mode while
     * getFlashMode reports "off".
     */
    public void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null && mode != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    /** Opens the camera and starts the preview on the holder; frames go to the detector. */
    public void start(SurfaceHolder holder) throws IOException {
        // A second start while running returns at once, even when given a different holder.
        if (camera != null) {
            return;
        }
        // cameraId falls back to camera 0 when no camera faces the requested way.
        camera = Camera.open(cameraId());
        if (camera == null) {
            throw new IOException("No camera facing " + facing);
        }
        Camera.Parameters parameters = camera.getParameters();
        // Null when the camera lists no sizes; the camera's default preview size then stays.
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        // An unsupported or unlisted focus mode is skipped rather than set.
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
        }
        // If setParameters, setPreviewDisplay or startPreview throws, started stays false. The
        // finally block then releases the camera and clears the field so that a later start can
        // try again, and the exception still reaches the caller.
        boolean started = false;
        try {
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // The size is read for each frame so that the frame's dimensions match the
                    // NV21 data set in start.
                    Camera.Size preview = cam.getParameters().getPreviewSize();
                    if (data == null || preview == null) {
                        return;
                    }
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), preview.width, preview.height, ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(System.currentTimeMillis())
                            .build());
                }
            });
            camera.startPreview();
            started = true;
        } finally {
            if (!started) {
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }
    }

    public void stop() {
        if (camera != null) {
            // The callback is removed before the preview stops, so no frame reaches the detector
            // after stop.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        detector.release();
    }

    private int cameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Facing values are the CameraInfo constants: 0 is back and 1 is front. The first camera
        // that matches wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Distance is the sum of the width and height gaps. With the 1024x768 default,
                // 1280x720 scores 256+48=304 and 800x600 scores 224+168=392, so 1280x720 wins; on
                // a tie the size listed first stays.
                int diff = Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight);
                if (diff < bestDiff) {
                    best = s;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        // Camera fps ranges are in thousandths, so 30.0 becomes 30000. A range of [30000,30000]
        // scores 0, [24000,30000] scores 6000 and [15000,30000] scores 15000.
        int wanted = (int) (requestedFps * 1000);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] r : ranges) {
                int diff = Math.abs(wanted - r[0]) + Math.abs(wanted - r[1]);
                if (diff < bestDiff) {
                    best = r;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    public static class Builder {
        private final Detector<?> detector;
        /**
         * Defaults to 0, the back-facing camera.
         */
        private int facing;
        private int width = 1024;
        private int height = 768;
        private float fps = 30.0f;
        private String focusMode;
        private String flashMode;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            this.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            this.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
