package app.task;

import android.content.Context;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Map;

import agent.admin.SyncProtocol;

public final class PurchaseSubmitTask implements Runnable {
    public final FirebaseUser user;
    public final String productId;
    public final String purchaseToken;
    public final PurchaseCompleteListener callback;
    public final Context context;

    public PurchaseSubmitTask(FirebaseUser user, String productId, String purchaseToken, PurchaseCompleteListener callback, Context context) {
        this.user = user;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void run() {
        FirebaseUser user = this.user;
        String productId = this.productId;
        String purchaseToken = this.purchaseToken;
        PurchaseCompleteListener callback = this.callback;
        Map<String, Object> data;
        try {
            // The extra fields begin with a comma because postJson splices them directly after the
            // idToken member inside the JSON object.
            data = RelayAccounts.postJson(RelayAccounts.getIdToken(user), "/account/purchase", ",\"productId\":" + SyncProtocol.quoteJson(productId) + ",\"purchaseToken\":" + SyncProtocol.quoteJson(purchaseToken));
        } catch (Exception e) {
            Log.i("DraveTixRelayAccount", "purchase submit failed: " + e.getMessage());
            // Any failure, including token timeout, reports false on the main thread so the
            // listener always runs exactly once.
            // DispatchTask(callback, 0), inlined: DispatchTask.kt is not in this build.
            RelayAccounts.MAIN_HANDLER.post(() -> callback.accept(false));
            return;
        }
        Map<String, Object> reply = data;
        // RelayTask(user, context, data, callback, 1), inlined: RelayTask is not in this build. It
        // applies the returned quota only if the same user is still signed in, then calls the
        // listener on the main thread.
        RelayAccounts.MAIN_HANDLER.post(() -> {
            FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
            boolean accepted = current != null && current.getUid().equals(user.getUid());
            if (accepted) {
                String url = WebServiceHelper.getWebServicePrefs(context).getString("relay_account_url", "");
                long quota = SyncProtocol.getLongOr(reply, "quotaBytes", 0L);
                WebServiceHelper.getWebServicePrefs(context).edit().putString("relay_account_url", url).putLong("relay_quota_bytes", quota).apply();
            }
            callback.accept(accepted);
        });
    }
}
