package http;

import net.jalvovia.HttpEventListener;

/**
 * HttpEventListener under the name part of the code implements; it receives the same events.
 */
public interface HttpListener extends HttpEventListener {
}
