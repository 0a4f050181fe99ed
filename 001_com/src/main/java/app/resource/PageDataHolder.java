package app.resource;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serves the resources inside an open book (images, styles, fonts, audio) to the page view over
 * the local resource server.
 */
public interface PageDataHolder {

    /**
     * Writes the full HTTP reply (status line, headers and body) for the resource that url's
     * "path" query parameter names, and closes the stream. A byteStart below 0 asks for the whole
     * resource; otherwise the bytes from byteStart up to byteEnd (exclusive) are sent.
     */
    boolean writeResource(OutputStream stream, String url, int byteStart, int byteEnd) throws IOException;

    /** True while the book is open and its resources can be read. */
    boolean isOpen();

    /** True when writeResource can send byte ranges. */
    boolean supportsRange();
}
