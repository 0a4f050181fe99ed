/*
 * Starts a login through one of the platforms listed in Platform.
 */
package login;

public abstract interface LoginProvider {
	public abstract void login(Platform platform);

	public static enum Platform {
		qq, sina, torbedor, weixin, sms;

		private Platform() {
		}
	}
}
