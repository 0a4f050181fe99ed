/*
 * Callback that receives an error message and a numeric error code.
 */
package login;

public abstract interface ErrorCallback {
	public abstract void onError(String errorInfo, int errorCode);
}
