// Stand-in for the Google Play Billing library (com.android.billingclient.api), which is not
// served by Maven Central and needs the Play Store: only the members SubsActivity calls.

package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
