package signin;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

/**
 * Stand-in for the sign-in-with-Google credential option (its library is not served here; a
 * sign-in service is not rebuilt): a Credential Manager option that carries the server client id.
 * No provider on this machine answers it, so a request with it fails cleanly.
 */
public final class SignInOption extends GetCustomCredentialOption {
    public SignInOption(String serverClientId) {
        super("signin.SIGN_IN_WITH_GOOGLE", bundle(serverClientId), bundle(serverClientId), false);
    }

    private static Bundle bundle(String serverClientId) {
        Bundle data = new Bundle();
        data.putString("serverClientId", serverClientId);
        return data;
    }
}
