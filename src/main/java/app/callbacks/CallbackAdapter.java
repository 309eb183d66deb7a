package app.callbacks;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.mirotra.andfiles.helper.R;

/**
 * Kind 1: the main screen's sign-in result from Credential Manager. A credential runs the task
 * (TaskRunner 10: the account panel is bound again); a failure is logged by its class and shown as
 * the sign-in-failed toast (as BindingTask's failure listener does).
 */
public final class CallbackAdapter implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    public final int kind;
    public final Context context;
    public final Runnable task;

    public CallbackAdapter(int kind, Context context, Runnable task) {
        this.kind = kind;
        this.context = context;
        this.task = task;
    }

    @Override
    public void onResult(GetCredentialResponse response) {
        task.run();
    }

    @Override
    public void onError(GetCredentialException error) {
        Log.i("DraveTixRelayAccount", "sign-in failed: " + error.getClass().getSimpleName());
        Toast.makeText(context, R.string.sign_in_failed, Toast.LENGTH_SHORT).show();
    }
}
