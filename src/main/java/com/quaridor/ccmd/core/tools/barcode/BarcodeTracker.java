package com.quaridor.ccmd.core.tools.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * The BarcodeTracker for presenting the detected barcode to client .
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private BarcodeUpdateListener listener;

    BarcodeTracker(Context activity) {
        if (activity instanceof BarcodeTracker.BarcodeUpdateListener) {
            this.listener = (BarcodeUpdateListener) activity;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    /**
     * Event handler for when a barcode has first been discovered in the camera feed.
     */
    @Override
    public void onNewItem(int id, Barcode barcode) {
        listener.onBarcodeDetected(barcode);
    }

    /**
     * Updates of an already detected barcode are ignored.
     */
    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
       // no impl
    }

    /**
     * A barcode that is no longer detected is ignored.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
      //no impl
    }

    /**
     * No impl needed.
     */
    @Override
    public void onDone() {
        //no impl needed
    }

    /**
     * Default callback interface to pass Barcode data to the hosting activity.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }
}
