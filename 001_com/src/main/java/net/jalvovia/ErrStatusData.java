package net.jalvovia;

/**
 * Sent with event 11 when the server answers with an error status.
 */
public class ErrStatusData {

    /**
     * The HTTP status code.
     */
    public int code;

    /**
     * The body of the error response, or the error text when there was none.
     */
    public String msg;
}
