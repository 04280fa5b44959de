/*
 * Renders text as a barcode bitmap. zxing encodes the text into a bit matrix of about the
 * requested size. Each set module becomes a black pixel and every other one the background colour.
 * encode takes the zxing format from BarcodeType and uses a white background.
 */
package barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import formats.BarcodeType;

/**
 * Draws barcodes as bitmaps with zxing: black bars on a background colour.
 */
public final class BarcodeGenerator {

    private BarcodeGenerator() {
    }

    /**
     * Black on white.
     */
    public static Bitmap encode(String contents, BarcodeType type, int width, int height) throws WriterException {
        return encodeWithColor(contents, type.getFormat(), width, height, Color.WHITE);
    }

    public static Bitmap encodeWithColor(String contents, BarcodeFormat format, int width, int height, int backgroundColor)
            throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        // The matrix can differ from the requested width and height, so its own size drives the
        // bitmap.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Rows are stored one after another: with w = 200, point (3, 1) lands at index
                // 203.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
