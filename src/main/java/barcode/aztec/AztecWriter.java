/*
 * Encodes text as an Aztec symbol with ZXing's Encoder and draws it into a BitMatrix at least as
 * large as the requested size. Both encode overloads end in encodeAztec, which rejects any format
 * other than AZTEC. encodeAztec then hands the symbol to renderMatrix, which scales and centers
 * it.
 */
package barcode.aztec;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;

import com.google.zxing.common.BitMatrix;

/**
 * Renders an Aztec code as a BitMatrix.
 */
public final class AztecWriter implements Writer {

  /**
   * Charset used to turn contents into bytes when the hints give no CHARACTER_SET.
   */
  private static final Charset DEFAULT_CHARSET = Charset.forName("ISO-8859-1");

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                          Map<EncodeHintType,?> hints) {
    // Hint defaults are ISO-8859-1 text, 33 percent error correction and 0 layers, which ZXing's
    // encoder takes as choosing the smallest size that fits. An unknown charset name makes
    // Charset.forName throw.
    String encoding = hints == null ? null : (String) hints.get(EncodeHintType.CHARACTER_SET);
    Number eci = hints == null ? null : (Number) hints.get(EncodeHintType.ERROR_CORRECTION);
    Number layers = hints == null ? null : (Number) hints.get(EncodeHintType.AZTEC_LAYERS);
    Charset charset = encoding == null ? DEFAULT_CHARSET : Charset.forName(encoding);
    return encodeAztec(contents, format, width, height, charset,
                       eci == null ? 33 : eci.intValue(),
                       layers == null ? 0 : layers.intValue());
  }

  private static BitMatrix encodeAztec(String contents, BarcodeFormat format,
                                       int width, int height, Charset charset, int eccPercent, int layers) {
    if (format != BarcodeFormat.AZTEC) {
      throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
    }
    AztecCode aztec = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
    return renderMatrix(aztec, width, height);
  }

  /**
   * Scales every module by one integer factor and centers the symbol; the output is never smaller
   * than the symbol itself. For a 15x15 symbol and a 100x80 target, the scale is min(6, 5) = 5,
   * leaving a 75x75 symbol offset by 12 and 2. A 0x0 target gives the bare symbol at scale 1.
   */
  private static BitMatrix renderMatrix(AztecCode code, int targetWidth, int targetHeight) {
    BitMatrix source = code.getMatrix();
    if (source == null) {
      throw new IllegalStateException();
    }
    int sourceWidth = source.getWidth();
    int sourceHeight = source.getHeight();
    int finalWidth = Math.max(targetWidth, sourceWidth);
    int finalHeight = Math.max(targetHeight, sourceHeight);
    int scale = Math.min(finalWidth / sourceWidth, finalHeight / sourceHeight);
    int xOffset = (finalWidth - sourceWidth * scale) / 2;
    int yOffset = (finalHeight - sourceHeight * scale) / 2;
    BitMatrix output = new BitMatrix(finalWidth, finalHeight);
    for (int inputY = 0, outputY = yOffset; inputY < sourceHeight; inputY++, outputY += scale) {
      for (int inputX = 0, outputX = xOffset; inputX < sourceWidth; inputX++, outputX += scale) {
        if (source.get(inputX, inputY)) {
          // Each set module fills a scale-by-scale square; leftover space stays unset as margin.
          output.setRegion(outputX, outputY, scale, scale);
        }
      }
    }
    return output;
  }

}
