package com.quaridor.ccmd.core.tools.barcode;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 *  Creates BarcodeTracker instances.  This class provides a MultiProcessor.Factory
 *  implementation to be used with a MultiProcessor, creating one tracker for each
 *  detected barcode.
 */

class BarcodeProcessorFactory implements MultiProcessor.Factory<Barcode> {
    private Context context;
    public BarcodeProcessorFactory(Context context) {
        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode item) {
        BarcodeTracker tracker = new BarcodeTracker(context);
        return tracker;

    }
}
