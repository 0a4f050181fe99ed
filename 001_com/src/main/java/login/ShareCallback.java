/*
 * Callback that reports whether sharing to a platform succeeded, and the reason.
 */
package login;

public abstract interface ShareCallback {
	public abstract void onShareResult(boolean isSuccess, String platform,
			String reason);
}
