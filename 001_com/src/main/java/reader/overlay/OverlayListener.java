package reader.overlay;

/**
 * Set on an OverlayImageView, an image view laid over the page, by whoever shows it.
 */
public interface OverlayListener {
}
