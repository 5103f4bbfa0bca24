// Stand-in for the Google Play Billing library (com.android.billingclient.api), which is not
// served by Maven Central and needs the Play Store: only the members SubsActivity calls.

package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
