package http;

/**
 * Keeps the request that is waiting for the fee page, so it can be sent again once the page
 * returns.
 */
public class RequestManager {

    private static final RequestManager INSTANCE = new RequestManager();

    private volatile Object request;

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any request kept before.
     */
    public void setRequest(Object request) {
        this.request = request;
    }
}
