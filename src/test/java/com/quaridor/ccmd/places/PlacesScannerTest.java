package com.quaridor.ccmd.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.coremark.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

/** SCANLOYALTYCARD: the barcode scanner reads the card and fills the field that asked. */
@RunWith(RobolectricTestRunner.class)
public class PlacesScannerTest {

    /** An NV21 camera frame showing the number as a CODE 128 barcode. */
    static byte[] frame(String number, int width, int height) throws Exception {
        // The barcode is 80 pixels narrower than the frame and a third of its height, so blank
        // margin surrounds it on every side.
        BitMatrix code = new MultiFormatWriter().encode(number, BarcodeFormat.CODE_128, width - 80, height / 3);
        // NV21 is a full-size luminance plane followed by interleaved chroma at half size, hence
        // width * height * 3 / 2 bytes; filling with 128 makes the chroma neutral, so the image
        // has no colour.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Centring example: a 640x480 preview with a 560x160 matrix gives left 40 and top 160.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left;
                int cy = y - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Only the first width * height bytes, the luminance plane, are written: barcode
                // modules become 0, all else 255.
                nv21[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return nv21;
    }

    @Test
    public void aScannedLoyaltyCardFillsTheCardNumberFieldOfThePage() throws Exception {
        shadowOf(Places.app()).grantPermissions(Manifest.permission.CAMERA);
        CcmdActivity a = Places.signedInInAtlanta();
        Places.open(a, "Link a store card");
        Places.waitForData(a, "RetailerDetailsData.1000.retailerId");

        Places.click(a, "Scan card");
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // Started activities that are not the capture activity are skipped.
        while (scan != null && !scan.intent.getComponent().getClassName().equals(BarcodeCaptureActivity.class.getName())) {
            scan = shadowOf(a).getNextStartedActivityForResult();
        }
        assertEquals(2002, scan.requestCode);
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).setup().get();
        // the preview's surface comes up, and the camera with it
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback gets surfaceCreated by
        // hand with the fake holder.
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        Camera camera = DeviceStandIns.CameraDevice.opened;
        assertNotNull(camera);
        scanner.findViewById(R.id.flash_toggle_button).performClick();
        assertEquals("torch", camera.getParameters().getFlashMode());

        // The frame is built at the camera's own preview size so its length fits that size's NV21
        // layout.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame("6035700055554444", size.width, size.height));

        // Decoding the frame finishes the capture activity; its result code and intent are then
        // delivered to the page, which fills the card number and shows the matched program.
        assertTrue(scanner.isFinishing());
        shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Places.waitFor(a, () -> "6035700055554444".equals(Places.text(a, "CardNumberInput")));
        Places.waitFor(a, () -> "Coremark Rewards".equals(Places.text(a, "PlacesMatchLabel")));
    }
}
