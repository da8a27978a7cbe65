/* Stand-in for Play Billing 1.x: told when the stand-in BillingClient connects. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
