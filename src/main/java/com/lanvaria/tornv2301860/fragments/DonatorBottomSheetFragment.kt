/*
 * Shows a bottom sheet listing purchasable items held by a BillingService and starts a purchase
 * when one is tapped. onCreateView reads subscription fields from the JSON given to the
 * constructor and decides whether subscriptions_list shows buyable subscriptions or a one-line
 * notice. On every path that returns, products_list is wired to the product listener. Both click
 * listeners check connectivity, then the device clock through isUserSystemTimeValid, and either
 * pass the tapped item to runBillingProcess or show the clock alert. Each adapter indexes the same
 * list the matching listener reads, so a tapped position maps straight to the item sent to
 * billing.
 */
package com.lanvaria.tornv2301860.fragments

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.android.billingclient.api.ProductDetails
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lyft.kronos.AndroidClockFactory
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.BillingService
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.Utils
import java.util.Calendar
import kotlin.math.abs
import org.json.JSONObject

/**
 * The JSON must contain isSubscriber, status, type, timestamp and server_timestamp, because
 * getString throws JSONException when a key is missing.
 */
class DonatorBottomSheetFragment(private val billingService: BillingService, private val userSubData : JSONObject): BottomSheetDialogFragment() {
    private var apiService: APIService? = null
    companion object {
        private const val TAG = "DonatorBottomSheetFragm"
    }

    /**
     * Position indexes productsDetailsList because products_list is only ever backed by an adapter
     * over that same list; the list must be non-null when tapped.
     */
    private val onProductClickListener = AdapterView.OnItemClickListener { parent, view1, position, id ->
        if (NetworkUtil.isConnected(requireContext())) {
            if (isUserSystemTimeValid()) {
                billingService.runBillingProcess(requireActivity(), billingService.productsDetailsList!![position])
            } else {
                showSystemTimeAlert()
            }
        } else {
            Utils.showToast(context, getString(R.string.no_internet_connection))
        }
    }

    /**
     * Same flow as the product listener, but it indexes subscriptionsDetailsList to match the
     * adapter set on subscriptions_list.
     */
    private val onSubscriptionClickListener = AdapterView.OnItemClickListener { parent, view1, position, id ->
        if (NetworkUtil.isConnected(requireContext())) {
            if (isUserSystemTimeValid()) {
                billingService.runBillingProcess(requireActivity(), billingService.subscriptionsDetailsList!![position])
            } else {
                showSystemTimeAlert()
            }
        } else {
            Utils.showToast(context, getString(R.string.no_internet_connection))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        apiService = APIService(requireContext())
        val view = inflater.inflate(R.layout.donator_bottom_sheet, container, false)

        // subscriptions_list is looked up without !!, so each later assignment to it uses a safe
        // call and is skipped if the view is absent; products_list is required.
        val listViewSubscriptions = view.findViewById<ListView>(R.id.subscriptions_list)
        val listViewProducts = view.findViewById<ListView>(R.id.products_list)!!

        // Both adapters are built before the status branches, so a null detail list throws here
        // even when that adapter is never attached.
        val subscriptionAdapter = SubscriptionAdapter(billingService.subscriptionsDetailsList!!)
        val productsAdapter = SubscriptionAdapter(billingService.productsDetailsList!!)

        val isSubscriber = userSubData.getString("isSubscriber")
        val status = userSubData.getString("status")
        val subscriptionType = userSubData.getString("type")
        val expiryTime = userSubData.getString("timestamp")
        val serverTime = userSubData.getString("server_timestamp")

        // For example, "annually" gives "You already have an annual subscription", and any unknown
        // type gives "a subscription".
        val subscriberText = when (subscriptionType) {
            "monthly" -> "a monthly"
            "annually" -> "an annual"
            else -> "a"
        }

        val listAdapter = ListAdapter(listOf("You already have $subscriberText subscription"))

        // parseBoolean is true only for "true" in any letter case; any other text goes on to the
        // status branches.
        if (java.lang.Boolean.parseBoolean(isSubscriber)) {
            listViewSubscriptions?.adapter = listAdapter
            listViewSubscriptions?.onItemClickListener = null
        } else if (status != null) {
            // An empty status offers subscriptions. Status values other than the three handled
            // here leave subscriptions_list without an adapter from this method.
            when (status) {
                "" -> {
                    listViewSubscriptions?.adapter = subscriptionAdapter
                    listViewSubscriptions?.onItemClickListener = onSubscriptionClickListener
                }
                "Cancelled" -> {
                    // A cancelled subscription can be bought again once it has run out
                    if (!expiryTime.isNullOrEmpty() && serverTime.toInt() >= expiryTime.toInt()) {
                        // Both timestamps go through toInt, so they must be whole numbers that fit
                        // in an Int. Example: expiry 900 and server 1000 gives 1000 >= 900, so
                        // subscriptions are offered again.
                        listViewSubscriptions?.adapter = subscriptionAdapter
                        listViewSubscriptions?.onItemClickListener = onSubscriptionClickListener
                        listViewProducts.adapter = productsAdapter
                        listViewProducts.onItemClickListener = onProductClickListener
                        // The early return skips the shared product wiring at the end, which the
                        // two lines above have already done.
                        return view
                    }

                    // A cancelled subscription that has not yet expired shows the notice, with
                    // clicks turned off.
                    listViewSubscriptions?.adapter = listAdapter
                    listViewSubscriptions?.onItemClickListener = null
                }
                "Completed" -> {
                    // Only the listener is cleared here; this method assigns no adapter for this
                    // case.
                    listViewSubscriptions?.onItemClickListener = null;
                }
            }
        }

        // Reached on every path except the early return, so products stay purchasable even for
        // subscribers.
        listViewProducts.adapter = productsAdapter
        listViewProducts.onItemClickListener = onProductClickListener
        return view
    }

    /**
     * Returns true whenever AUTO_TIME is not "0", which includes a missing setting. Only in manual
     * mode is the device clock compared with the Kronos clock, in whole seconds.
     */
    private fun isUserSystemTimeValid(): Boolean {
        val isManualTimeMode = Settings.System.getString(context?.contentResolver, Settings.Global.AUTO_TIME) == "0"

        if (isManualTimeMode) {
            val unixTime = Calendar.getInstance().timeInMillis / 1000
            // actualTime is null only when the fragment has no context, and the !! below then
            // throws.
            val actualTime = context?.let { AndroidClockFactory.createKronosClock(it).getCurrentTimeMs() / 1000 }

            // Both second counts are narrowed to Int before subtracting. Example: device 10,000
            // and Kronos 9,600 gives diff 400, which is over 300 and so rejected; a device value
            // of 9,750 gives 250 and passes.
            val diff = unixTime.toInt() - actualTime!!.toInt()

            Log.d(TAG, "isUserSystemTimeValid: diff: $diff")
            Log.d(TAG, "isUserSystemTimeValid: abs(diff): ${abs(diff)}")

            // A manually set clock may differ from the actual time by at most 300 seconds
            if (abs(diff) > 300) {
                return false
            }
        }

        return true
    }

    private fun showSystemTimeAlert() {
        // The neutral button opens the system date settings and the negative one only dismisses;
        // neither retries the purchase.
        MaterialAlertDialogBuilder(requireContext(), R.style.Torn_Voting_Popup)
            .setTitle(R.string.system_time_title)
            .setMessage(R.string.system_time_message)
            .setNeutralButton(R.string.system_time_positive) { _, _ ->
                val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                startActivity(intent)
            }
            .setNegativeButton(R.string.system_time_negative) { _, _ ->
            }
            .show()
    }

    /**
     * Used for both subscriptions and one-time products. Row positions equal indexes in the given
     * list, which the click listeners rely on.
     */
    class SubscriptionAdapter(private val skuDetails: List<ProductDetails>?) : BaseAdapter() {

        override fun getCount(): Int {
            return skuDetails!!.size
        }

        override fun getItem(position: Int): Any {
            return skuDetails!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // This local shadows the field with the single item at this position.
            val skuDetails = skuDetails!![position]

            // Reuses a recycled row if one is given; otherwise it inflates a new row without
            // attaching it, since ListView attaches rows itself.
            val view = convertView ?: run {
                val inflater = LayoutInflater.from(parent.context)
                inflater.inflate(R.layout.donator_bottom_sheet_item, parent, false)
            }

            view.findViewById<TextView>(R.id.donator_product_name)!!.apply {
                // Removes every literal "(TORN)" from the title, leaving any surrounding spaces in
                // place.
                text = skuDetails.title.replace("(TORN)", "")
            }

            view.findViewById<TextView>(R.id.donator_product_price)!!.apply {
                // One-time products show their own price. Otherwise the first pricing phase of the
                // first subscription offer is shown, and the text is null if neither exists.
                text = skuDetails.oneTimePurchaseOfferDetails?.formattedPrice
                    ?: skuDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
            }

            val donatorProductIcon = view.findViewById<ImageView>(R.id.donator_product_icon)!!

            // The icon is reset on every bind, so a recycled row never keeps a stale icon. Any id
            // other than "monthly" or "annually" gets the pack icon.
            if (skuDetails.productId == "monthly") {
                donatorProductIcon.setImageResource(R.drawable.ic_monthly_subscription)
            } else if (skuDetails.productId == "annually") {
                donatorProductIcon.setImageResource(R.drawable.ic_annual_subscription)
            } else {
                donatorProductIcon.setImageResource(R.drawable.ic_donator_pack)
            }

            return view
        }
    }

    /**
     * Shows plain strings in the same row layout as the products; here it carries only the
     * already-subscribed notice, with no click listener.
     */
    class ListAdapter(private val list: List<String>) : BaseAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: run {
                val inflater = LayoutInflater.from(parent.context)
                inflater.inflate(R.layout.donator_bottom_sheet_item, parent, false)
            }

            // Only the name is set. The price and icon views keep whatever the layout or a
            // recycled row already holds.
            view.findViewById<TextView>(R.id.donator_product_name)!!.apply {
                text = list[position]
            }

            return view
        }
    }
}
