package app.task;

import android.app.Activity;
import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.mirotra.andfiles.R;
import com.mirotra.andfiles.helper.DraveTixMainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

import billing.DisplayCallback;

import common.DeviceIdentity;
import common.IntCallback;

import purchase.PurchaseRequest;

public final class PurchaseCompleteListener implements Consumer {
    public final DeviceIdentity holder;
    public final Purchase purchase;

    public PurchaseCompleteListener(DeviceIdentity holder, Purchase purchase) {
        this.holder = holder;
        this.purchase = purchase;
    }

    @Override
    public final void accept(Object result) {
        Boolean success = (Boolean) result;
        DeviceIdentity holder = this.holder;
        if (success.booleanValue()) {
            Purchase purchase = this.purchase;
            JSONObject json = purchase.c;
            // Falls back from "token" to "purchaseToken"; optString returns an empty string rather
            // than null when both are absent.
            String purchaseToken = json.optString("token", json.optString("purchaseToken"));
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            PurchaseRequest request = new PurchaseRequest();
            request.purchaseToken = purchaseToken;
            IntCallback callback = new IntCallback(2);
            ((DisplayCallback) holder.third).acknowledge(callback, request);
            Context context = (Activity) holder.first;
            // Only the first product of the purchase is used for the quota message.
            String productId = (String) purchase.a().get(0);
            // The digits of the product id give the quota in gigabytes.
            long bytes = Long.parseLong(productId.replaceAll("\\D", "")) * 1000000000L;
            Toast.makeText(context, context.getString(R.string.relay_upgrade_thanks, new Object[]{Formatter.formatShortFileSize(context, bytes)}), Toast.LENGTH_LONG).show();
        }
        // The relay view is refreshed whether or not the purchase was accepted.
        DeviceIdentity holder2 = (DeviceIdentity) holder.second;
        ((DraveTixMainActivity) holder2.third).refreshRelayView((View) holder2.first);
    }
}
