package com.torbedor.iReader.networkDiagnose.item;

/**
 * A failed diagnosis step, with how long it ran before failing.
 */
public class DiagnoseException extends Exception {

    public final long time;

    public DiagnoseException(String message, long time) {
        super(message);
        this.time = time;
    }

    public DiagnoseException(Throwable cause, long time) {
        super(cause);
        this.time = time;
    }

    /**
     * Milliseconds from the start of the step to the failure.
     */
    public long getTime() {
        return time;
    }
}
