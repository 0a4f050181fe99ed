/*
 * Callback with no arguments, invoked when an operation completes.
 */
package login;

public abstract interface CompleteCallback {
	public abstract void onComplete();
}
