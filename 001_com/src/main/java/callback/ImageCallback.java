package callback;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Error correction of a generated QR image (see image.ImageProcessor): the higher the level, the
 * more of the code may be covered (for example by a logo) and still be read.
 */
public enum ImageCallback {
    L(ErrorCorrectionLevel.L),
    M(ErrorCorrectionLevel.M),
    Q(ErrorCorrectionLevel.Q),
    H(ErrorCorrectionLevel.H);

    public final ErrorCorrectionLevel level;

    ImageCallback(ErrorCorrectionLevel level) {
        this.level = level;
    }
}
