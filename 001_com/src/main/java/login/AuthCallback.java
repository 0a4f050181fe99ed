/*
 * Callback that receives an access token and an open id after authentication.
 */
package login;

public abstract interface AuthCallback {
	public abstract void onAuthResult(String accessToken, String openId);
}
