/*
 * Drives the subscription rows of AdsActivity under Robolectric through the static state of
 * BillingClient. Each test clears that state and GlobalStorage, opens the activity and clicks buy
 * buttons. It then checks the billing flow params, the purchases, the stored record and the sticky
 * SubUpdateEvent.
 */
package com.android.billingclient.api

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.obsatec.android.R
import com.obsatec.android.activity.AdsActivity
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.GlobalStorage
import com.obsatec.android.utils.GlobalStorage.Companion.IS_SHOW_FEEDBACK
import com.obsatec.android.utils.GlobalStorage.Companion.SKU_DETAILS
import com.obsatec.android.utils.GlobalStorage.Companion.SUB_RECORD_JSON
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Subscription screens (AdsActivity over SubsActivity) against the billing stand-in. */
@RunWith(RobolectricTestRunner::class)
class SubsActivityTest {
    /**
     * gs reads storage through the activity, so it only works after open(). store() goes through
     * the application, which reset() and the test setup need.
     */
    private val gs get() = GlobalStorage.getInstance(a)!!
    private fun store() = GlobalStorage.getInstance(RuntimeEnvironment.getApplication())!!
    private lateinit var a: AdsActivity

    /**
     * Static billing fields, sticky events and stored keys outlive a test, so a purchase or price
     * left by one test would change the next one's screen.
     */
    @Before
    fun reset() {
        BillingClient.paid = false
        BillingClient.purchases.clear()
        BillingClient.prices.clear()
        BillingClient.lastBillingFlowParams = null
        EventBus.getDefault().removeAllStickyEvents()
        store().removeAll { true }
    }

    private fun open() {
        a = Robolectric.buildActivity(AdsActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Each child of adsSubscriptionsLayout is one product row, in SKU_DETAILS order (0 monthly, 1
     * yearly). Child 0 is its label and child 1 its buy button.
     */
    private fun row(i: Int) = a.findViewById<LinearLayout>(R.id.adsSubscriptionsLayout).getChildAt(i) as LinearLayout

    private fun buy(i: Int) {
        (row(i).getChildAt(1) as Button).performClick()
        idle()
    }

    private fun token() = gs.getJson(SUB_RECORD_JSON)?.getString("purchaseToken")

    @Test
    fun openingChecksPurchasesAndLoadsPrices() {
        BillingClient.prices["subscription_year"] = "9.50 EUR"
        store().set(SUB_RECORD_JSON, "{}")
        // With only this purchase present, opening must delete the "{}" record, leave the
        // subscription inactive and still post a sticky SubUpdateEvent.
        BillingClient.purchases.add(Purchase("""{"purchaseToken":"p","purchaseState":4}""", ""))
        open()
        assertFalse(a.isSubActive())
        assertFalse(gs.has(SUB_RECORD_JSON))
        assertNotNull(EventBus.getDefault().getStickyEvent(Event.SubUpdateEvent::class.java))
        assertEquals(listOf("subscription_month", "subscription_year"),
            (gs.get(SKU_DETAILS) as List<*>).map { (it as ProductDetails).productId })
        // Month has no entry in prices, so its row shows 0.99 USD, while the year row shows the
        // 9.50 EUR set above.
        assertEquals("Monthly subscription: 0.99 USD", (row(0).getChildAt(0) as TextView).text.toString())
        assertEquals("Yearly subscription: 9.50 EUR", (row(1).getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun buyingUnpaidActivatesNothing() {
        open()
        buy(1)
        val p = BillingClient.lastBillingFlowParams!!
        assertEquals(listOf("subscription_year"), p.productDetailsParamsList.map { it.productDetails.productId })
        // With paid false, the flow starts but no purchase is created. The offer token is the
        // product id after "offer-", and no update params are sent because nothing is owned yet.
        assertEquals("offer-subscription_year", p.productDetailsParamsList[0].offerToken)
        assertNull(p.subscriptionUpdateParams)
        assertFalse(a.isSubActive())
        assertTrue(BillingClient.purchases.isEmpty())
    }

    @Test
    fun paidPurchaseIsAcknowledgedStoredAndUpdated() {
        BillingClient.paid = true
        open()
        buy(0)
        val first = BillingClient.purchases.single()
        assertTrue(first.isAcknowledged)
        assertTrue(a.isSubActive())
        assertEquals(first.purchaseToken, token())
        assertEquals(listOf("subscription_month"), first.products)
        assertEquals(true, gs.get(IS_SHOW_FEEDBACK))
        buy(1)
        // Buying yearly while subscribed to monthly passes the monthly token as oldPurchaseToken.
        // Afterwards purchases holds only the yearly one, whose token replaces the stored one.
        assertEquals(first.purchaseToken, BillingClient.lastBillingFlowParams!!.subscriptionUpdateParams.oldPurchaseToken)
        val second = BillingClient.purchases.single()
        assertEquals(listOf("subscription_year"), second.products)
        assertEquals(second.purchaseToken, token())
        assertTrue(second.isAcknowledged)
    }
}
