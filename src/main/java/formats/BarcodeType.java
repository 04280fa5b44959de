package formats;

import com.google.zxing.BarcodeFormat;

/**
 * Barcode types the app draws, each with its zxing format.
 */
public enum BarcodeType {
    CODE_128(BarcodeFormat.CODE_128);

    private final BarcodeFormat format;

    BarcodeType(BarcodeFormat format) {
        this.format = format;
    }

    public BarcodeFormat getFormat() {
        return format;
    }
}
