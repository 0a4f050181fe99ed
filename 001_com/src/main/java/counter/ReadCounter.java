package counter;

/**
 * The outcome of opening a book: 0 when it opened, otherwise the error code and the engine's
 * message.
 */
public class ReadCounter {
    public int errorCode;
    public String errorMessage;
}
