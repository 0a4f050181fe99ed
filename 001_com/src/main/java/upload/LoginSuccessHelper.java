package upload;

/**
 * The listener an event upload configuration (EventConfig) carries for its uploads.
 */
public interface LoginSuccessHelper {
}
