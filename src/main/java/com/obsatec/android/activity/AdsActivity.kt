/*
 * Builds one row per subscription from Subscription.getAll(): a price label and a subscribe button
 * that calls purchase with that subscription's id. The labels are kept by id so updatePrices can
 * rewrite them, first right after the rows are built and again on each SkusUpdateEvent, which the
 * activity receives from onCreate until onDestroy.
 */
package com.obsatec.android.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obsatec.android.R
import com.obsatec.android.utils.Event
import com.obsatec.android.utils.Subscription
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The subscriptions that remove ads: each with its price and a button that buys it.
 */
class AdsActivity : SubsActivity() {

    /**
     * Filled in onCreate before the first updatePrices call; a repeated id keeps only its last
     * row's label.
     */
    private val priceViews = mutableMapOf<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ads)

        val subscriptionsLayout = findViewById<LinearLayout>(R.id.adsSubscriptionsLayout)
        Subscription.getAll().forEach { subscription ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            val priceView = TextView(this).apply {
                setTextColor(ContextCompat.getColor(this@AdsActivity, R.color.text_primary))
                textSize = 18f
            }
            // Width 0 with weight 1 gives the label all the room the button leaves, so the button
            // sits at the row's end.
            row.addView(priceView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val button = Button(this).apply {
                text = getString(R.string.settings_subscribe)
                setOnClickListener { purchase(subscription.id) }
            }
            row.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Without adsSubscriptionsLayout the row is not shown, yet its label is still stored
            // and updated.
            subscriptionsLayout?.addView(row)
            priceViews[subscription.id] = priceView
        }
        updatePrices()

        // EventBus throws when an object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * The products' details (and so their prices) have arrived.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSkusUpdateEvent(event: Event.SkusUpdateEvent) {
        updatePrices()
    }

    private fun updatePrices() {
        // A price that findSubPrice does not have yet (null) shows the no-price text instead.
        Subscription.getAll().forEach { subscription ->
            priceViews[subscription.id]?.text = getString(
                R.string.settings_subscription_price,
                getString(subscription.title),
                findSubPrice(subscription.id) ?: getString(R.string.settings_subscription_no_price)
            )
        }
    }

    companion object {
        @JvmStatic
        fun show(context: Context?) {
            context ?: return
            context.startActivity(Intent(context, AdsActivity::class.java))
        }
    }
}
