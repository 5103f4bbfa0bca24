// Stand-in for the Google Play Billing library (com.android.billingclient.api), which is not
// served by Maven Central and needs the Play Store: only the members SubsActivity calls.

package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
