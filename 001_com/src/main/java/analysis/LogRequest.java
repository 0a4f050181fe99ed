package analysis;

import network.HttpClient;

/**
 * Blocking form post to the log service, retried up to the given number of times.
 */
public class LogRequest extends HttpClient {

    public LogRequest(int maxRetry) {
        super(maxRetry);
    }
}
