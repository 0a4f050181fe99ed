package barcode.parser;

/**
 * What one segment of BitStreamDecoder produced: whether it finished the data, and the result
 * when it did.
 */
public final class SegmentResult {
    public final DecodeResult result;
    public final boolean finished;

    public SegmentResult(boolean finished) {
        this(null, finished);
    }

    public SegmentResult(DecodeResult result, boolean finished) {
        this.result = result;
        this.finished = finished;
    }

    public DecodeResult getResult() {
        return result;
    }

    public boolean isFinished() {
        return finished;
    }
}
