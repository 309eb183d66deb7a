/*
 * Finishes a relay quota purchase once the server has answered: a true result acknowledges the
 * purchase with the billing client and thanks the user with the bought size, and the account panel
 * is rebound whether the result is true or false. Its holder nests what it needs: first is the
 * Activity, third the BillingClient, and second another holder whose first is the panel View and
 * third the main activity.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.mirotra.andfiles.R;
import com.mirotra.andfiles.helper.DraveTixMainActivity;

import java.util.function.Consumer;

import common.DeviceIdentity;

public final class PurchaseCompleteListener implements Consumer {
    public final DeviceIdentity holder;
    public final Purchase purchase;

    public PurchaseCompleteListener(DeviceIdentity holder, Purchase purchase) {
        this.holder = holder;
        this.purchase = purchase;
    }

    @Override
    public final void accept(Object result) {
        // The result must be a non-null Boolean; a null would fail on unboxing.
        Boolean success = (Boolean) result;
        DeviceIdentity holder = this.holder;
        if (success.booleanValue()) {
            Purchase purchase = this.purchase;
            String purchaseToken = purchase.getPurchaseToken();
            AcknowledgePurchaseParams request = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseToken).build();
            // IntCallback(2): the acknowledgement's result is not acted on.
            ((BillingClient) holder.third).acknowledgePurchase(request, billingResult -> { });
            Context context = (Activity) holder.first;
            // Only the first product of the purchase is read; for relay_50g the digits 50 give 50
            // × 1000000000 = 50000000000 bytes, which formatShortFileSize turns into a short size
            // string.
            String productId = (String) purchase.getProducts().get(0);
            // The digits of the product id give the quota in gigabytes.
            long bytes = Long.parseLong(productId.replaceAll("\\D", "")) * 1000000000L;
            Toast.makeText(context, context.getString(R.string.relay_upgrade_thanks, new Object[]{Formatter.formatShortFileSize(context, bytes)}), Toast.LENGTH_LONG).show();
        }
        // The relay view is refreshed whether or not the purchase was accepted (refreshRelayView
        // of a richer screen is bindAccountPanel here).
        DeviceIdentity holder2 = (DeviceIdentity) holder.second;
        ((DraveTixMainActivity) holder2.third).bindAccountPanel((View) holder2.first);
    }
}
