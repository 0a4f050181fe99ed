package net.jalvovia;

/**
 * Gets a request's failures first; returning true takes the failure over, so the request reports
 * nothing itself.
 */
public interface ErrorHandler {

    boolean handleError(HttpRequest request, Throwable error);
}
