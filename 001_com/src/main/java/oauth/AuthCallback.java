package oauth;

import android.os.Bundle;

/**
 * Result of an OAuthBase authorization: the token response (see AuthToken.fromBundle), an error,
 * or the user closed the page.
 */
public interface AuthCallback {
    void onSuccess(Bundle result);

    void onError();

    void onCancel();
}
