/*
 * Base activity that connects to Google Play Billing for subscriptions and caches the results in
 * `GlobalStorage`. `onCreate` builds a `BillingClient` with this activity as purchase listener;
 * once setup finishes, it refreshes owned subscriptions and product details. `checkSubs` stores
 * the purchased record's JSON under `SUB_RECORD_JSON`, and `getSkuDetails` stores product details
 * under `SKU_DETAILS`, each posting an event. `isSubActive`, `findSubPrice` and `findOldToken`
 * read those entries back. `purchase` launches the billing flow, and `onPurchasesUpdated`
 * acknowledges purchased items and re-runs `checkSubs` through a `DeferredRunnable`.
 */
package com.obsatec.android.activity

import android.os.Bundle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.obsatec.android.utils.DeferredRunnable
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.GlobalStorage
import com.calvotor.common_lib.utils.extensions.Json
import com.obsatec.android.utils.Subscription
import com.obsatec.android.utils.Utils

open class SubsActivity : AppActivity(), PurchasesUpdatedListener {
    /**
     * Null until `onCreate`; every billing call goes through `?.`, so calls made earlier do
     * nothing.
     */
    private var bp: BillingClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bp = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        bp?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Both queries run whatever response code the setup result carries.
                checkSubs()
                getSkuDetails()
            }
        })
    }

    fun checkSubs() {
        Utils.log("checkSubs")
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.SkuType.SUBS).build()
        bp?.queryPurchasesAsync(params) { billingResult, purchases ->
            for (p in purchases) {
                Utils.log("purchase: [${p.products}]")
            }
            // Only `PURCHASED` entries count, so a subscription that is still pending is handled
            // as no subscription.
            val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            // Removing the record is what makes `isSubActive` report false and `findOldToken`
            // return null.
            if (purchased.isEmpty()) {
                GlobalStorage.getInstance(this@SubsActivity)?.remove(GlobalStorage.SUB_RECORD_JSON)
                Event.postSticky(Event.SubUpdateEvent::class.java)
                GlobalStorage.getInstance(this@SubsActivity)?.remove(GlobalStorage.SUB_RECORD_JSON)
                Event.postSticky(Event.SubUpdateEvent::class.java)
            } else {
                // Every purchased subscription writes the same key, so with several purchases the
                // last one in the list is the record kept; one sticky event is posted per
                // purchase.
                for (p in purchased) {
                    GlobalStorage.getInstance(this)?.let {
                        it.set(GlobalStorage.SUB_RECORD_JSON, Json.create(p.originalJson))
                        it.set(GlobalStorage.IS_SHOW_FEEDBACK, true)
                    }
                    try {
                        Utils.log("SUBSCRIBE: ${p.products}")
                    } catch (ignore: Throwable) {
                    }
                    Event.postSticky(Event.SubUpdateEvent::class.java)
                }
            }
        }
    }

    /**
     * Returns false when storage is unavailable as well as when no record is stored.
     */
    fun isSubActive(): Boolean {
        return GlobalStorage.getInstance(this)?.has(GlobalStorage.SUB_RECORD_JSON) == true
    }

    fun getSkuDetails() {
        // Builds one subs-type product query per entry returned by `Subscription.getAll`.
        val products = Subscription.getAll().map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it.id)
                .setProductType(BillingClient.SkuType.SUBS).build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
        bp?.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            GlobalStorage.getInstance(this)?.set(GlobalStorage.SKU_DETAILS, productDetailsList)
            Event.post(Event.SkusUpdateEvent::class.java)
        }
    }

    fun purchase(productId: String) {
        try {
            val productParams = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.SkuType.SUBS).build()
            val params =
                QueryProductDetailsParams.newBuilder().setProductList(listOf(productParams))
                    .build()
            bp?.queryProductDetailsAsync(
                params
            ) { billingResult, productDetailsList ->
                val listParams = mutableListOf<BillingFlowParams.ProductDetailsParams>()
                // Products without offer details are skipped by `continue`, and only the first
                // offer's token is used for each product.
                for (offer: ProductDetails in productDetailsList) {
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setOfferToken(offer.subscriptionOfferDetails?.firstOrNull()?.offerToken
                            ?: continue)
                        .setProductDetails(offer)
                        .build().let {
                            listParams.add(it)
                        }
                }

                val builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listParams)
                // When an earlier purchase token is stored, the flow is set up as a change of that
                // existing subscription rather than a fresh purchase.
                findOldToken()?.let {
                    builder.setSubscriptionUpdateParams(it)
                }
                bp?.launchBillingFlow(this@SubsActivity, builder.build())
            }
        } catch (ignore: Throwable) {}
    }

    private fun findOldToken(): BillingFlowParams.SubscriptionUpdateParams? {
        val gs = GlobalStorage.getInstance(this) ?: return null
        val json = gs.getJson(GlobalStorage.SUB_RECORD_JSON)
        // The token comes from the `purchaseToken` field of the purchase JSON that `checkSubs`
        // saved; a null or empty token means no update parameters are used.
        val token = Json.getString(json, "purchaseToken")
        return if (token.isNullOrEmpty()) null else BillingFlowParams.SubscriptionUpdateParams
            .newBuilder().setOldPurchaseToken(token)
            .build()
    }

    /**
     * Acknowledges a purchase by its token; `onPurchasesUpdated` calls it for each item in the
     * `PURCHASED` state.
     */
    private fun acknowledge(purchaseToken: String) {
        val ap = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        bp?.acknowledgePurchase(ap) {
            when (it.responseCode) {
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {

                }

                BillingClient.BillingResponseCode.OK -> {

                }

                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {

                }

                else -> {

                }
            }
        }
    }

    protected fun findSubPrice(id: String): String? {
        val gs = GlobalStorage.getInstance(this) ?: return null
        try {
            // Each element is cast to `ProductDetails` below; a cast failure or any other
            // throwable is swallowed, and null is returned.
            val details = (gs.get(GlobalStorage.SKU_DETAILS) as? List<*>) ?: return null
            for (d in details) {
                d as ProductDetails
                if (id != d.productId) continue
                // Takes the first pricing phase of the first offer, so when an offer begins with
                // an introductory phase, that phase's formatted price is returned.
                return d.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            }
        } catch (ignore: Throwable) {
        }
        return null
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // A null purchase list is simply skipped; the subscription re-check below is still
        // created.
        purchases?.forEach { purchase ->
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    val purchaseToken = purchase.purchaseToken
                    acknowledge(purchaseToken)
                }

                Purchase.PurchaseState.PENDING -> {

                }

                Purchase.PurchaseState.UNSPECIFIED_STATE -> {

                }
            }
        }

        // The object is created without being stored; its `run` re-queries subscriptions so the
        // stored record follows the purchase change.
        object : DeferredRunnable(200) {
            override fun run() {
                checkSubs()
            }
        }
    }
}
