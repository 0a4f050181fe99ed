package net.loader;

/**
 * Receives an HttpLoader result on the main thread.
 */
public interface UIHttpListener {

    /**
     * How the result was obtained.
     */
    class Response {

        public boolean fromCache;

        /**
         * The HTTP status, 0 when it came from the cache or no answer arrived.
         */
        public int statusCode;
    }

    /**
     * @param type Strings or Bytes with the body as data, or Error with the error text
     */
    void onUIHttpEvent(String requestUrl, String cachePath, DataType type, Object data, Response response);
}
