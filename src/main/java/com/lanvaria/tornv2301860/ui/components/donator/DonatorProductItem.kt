/*
 * Builds one tappable list row for a Play Billing product, showing an icon picked by product id,
 * the product title and a price line. The price is built first and feeds both the visible text and
 * the accessibility description. Subscriptions take their price from the first pricing phase of
 * their first offer, while one-time products use their single offer price. Tapping the row calls
 * onClick.
 */
package com.lanvaria.tornv2301860.ui.components.donator

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ripple
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.theme.TornColors

@Composable
fun DonatorProductItem(item: ProductDetails, onClick: () -> Unit) {
    // A single interaction source is passed to both the indication and clickable modifiers, so one
    // press state drives the ripple for each.
    val interactionSource = remember { MutableInteractionSource() }
    // Removes the "(TORN)" tag from the store title, so "Donator Pack (TORN)" becomes "Donator
    // Pack".
    val name = item.title.replace("(TORN)", "").trim()
    // The elvis at the end covers the whole if/else, so a null from either branch shows
    // "Unavailable".
    var price = if (item.productType == BillingClient.ProductType.SUBS) {
        var period = "year"
        // Only the id "monthly" gets "month"; every other subscription, "annually" included, is
        // labelled "year".
        if (item.productId == "monthly") {
            period = "month"
        }
        // A null at any step of this chain yields null. A formatted price of "$4.99" on "monthly"
        // becomes "$4.99 per month".
        item.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice?.let { "$it per $period" }
    } else {
        item.oneTimePurchaseOfferDetails?.formattedPrice
    } ?: "Unavailable"

    Row(
        modifier = Modifier
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the row a single node announced as a button with its
                // name and price.
                contentDescription = "$name, $price"
                role = Role.Button
            }
            .indication(
                interactionSource = interactionSource,
                indication = ripple()
            )
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = TornColors.colorAccent),
                onClick = onClick
            )
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, top = 3.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Donator Product Image/Logo
        val icon = when (item.productId) {
            "monthly" -> R.drawable.ic_monthly_subscription
            "annually" -> R.drawable.ic_annual_subscription
            else -> R.drawable.ic_donator_pack
        }
        // The 15dp end padding is applied inside the 35dp size, so the icon draws 20dp wide. It
        // has no description of its own, so only the merged row text is announced.
        Image(
            painter = painterResource(id = icon),
            modifier = Modifier
                .size(35.dp)
                .padding(top = 0.dp, start = 0.dp, end = 15.dp, bottom = 0.dp),
            contentDescription = null
        )

        // Product Title
        Text(
            text = name,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 8.dp),
            color = Color.Black,
            fontSize = 14.sp
        )

        // Product Price
        Text(
            text = price,
            modifier = Modifier.padding(vertical = 8.dp),
            fontWeight = FontWeight.Bold,
            color = Color.Black,
            fontSize = 14.sp
        )
    }
}
