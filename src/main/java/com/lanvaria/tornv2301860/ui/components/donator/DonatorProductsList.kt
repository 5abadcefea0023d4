/*
 * Shows the donator sheet content in one vertically scrolling column: a banner, the subscription
 * offers, a line with a link for cancelling a subscription, and the one-off donator packs. A
 * DonatorModel built through a view-model factory supplies three state flows (subscriptions,
 * products and subText). They are collected as Compose state, so any new value recomposes the
 * list. Every item tap takes the same path: the model's onProductClick receives the pack, then the
 * BrowserViewModel hides the bottom modal sheet. The link text carries a URL annotation that the
 * model opens through goToUrl.
 */
package com.lanvaria.tornv2301860.ui.components.donator

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isContainer
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.model.DonatorModel
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.ui.theme.TornColors

/**
 * The experimental Material3 opt-in is needed because this reads
 * LocalMinimumInteractiveComponentEnforcement. The activity must expose applicationContext, billingService
 * and runBillingProcess, which feed the model when it is first created.
 */
@ExperimentalMaterial3Api
@Composable
fun DonatorPackList(activity: GeneralActivity, browserViewModel: BrowserViewModel) {
    // viewModel returns the instance the current ViewModelStoreOwner already holds, if there is
    // one. So the initializer runs only on first creation, and later recompositions reuse the same
    // model and its flows.
    val donatorModel: DonatorModel = viewModel(
        factory = viewModelFactory {
            initializer {
                DonatorModel(
                    activity.applicationContext,
                    activity.billingService,
                    activity,
                    activity::runBillingProcess
                )
            }
        }
    )

    // The collectAsState overload without an initial value exists only for StateFlow, so each of
    // these starts from the flow's current value.
    val subscriptions by donatorModel.subscriptionsList.collectAsState()
    val products by donatorModel.productsList.collectAsState()
    val subText by donatorModel.subText.collectAsState()

    // The whole column scrolls because the item lists below are plain forEach loops rather than
    // lazy lists, so every item is composed even when it is off screen. Marking the column as a
    // traversal group makes screen readers finish its children before moving on to other content.
    Column(
        modifier = Modifier
            .padding(bottom = 15.dp)
            .semantics(properties = {
                this.isTraversalGroup = true
            })
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // A traversalIndex of 0f is the default, so the banner keeps its natural first place among
        // its siblings.
        Row(
            Modifier
                .padding(start = 15.dp, top = 10.dp, end = 15.dp)
                .semantics(properties = {
                    this.isTraversalGroup = true
                    this.traversalIndex = 0f
                }),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A null contentDescription marks the banner as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(id = R.drawable.donator_white_x4),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth()
            )
        }
        Divider(
            Modifier
                .height(1.dp)
                .background(color = Color.Black)
                .padding(vertical = 10.dp, horizontal = 0.dp)
        )
        Text(text = "Subscriptions:",
            modifier = Modifier
                .padding(vertical = 5.dp, horizontal = 15.dp),
            color = Color.Black,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold)

        // An empty subscription list shows a sentence that names the held subscription through
        // subText, in place of any offers.
        if (subscriptions.isNotEmpty()){
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                subscriptions.forEach {
                    // The model is told first and the sheet is hidden right after, in the same
                    // click, so the sheet closes whatever onProductClick goes on to do.
                    DonatorProductItem(item = it, onClick = {
                        donatorModel.onProductClick(it)
                        browserViewModel.hideBottomModalSheet()
                    })
                }
            }
        } else {
            Text(
                text = "You already have $subText subscription",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 0.dp, start = 50.dp, end = 15.dp, bottom = 5.dp)
                    .semantics(mergeDescendants = false, properties = {
                        contentDescription = "You already have $subText subscription"
                    }),
                color = Color.Black,
                fontSize = 14.sp,
            )
        }

        Row(
            Modifier
                .padding(vertical = 5.dp, horizontal = 15.dp)
                .align(Alignment.End),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With minimum touch target enforcement turned off, Material3 does not pad the
            // clickable text up to its minimum touch size, so the row keeps the text's own height.
            CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                val annotatedString = buildAnnotatedString {
                    val text = "You can cancel subscription anytime here"
                    val linkText = "here"
                    val linkTextLength = linkText.length
                    // Worked example: in this 40-character sentence "here" starts at index 36, so
                    // the blue style and the annotation span 36 to 40, with the end exclusive.
                    val linkStart = text.indexOf(linkText)
                    val linkEnd = linkStart + linkTextLength

                    append(text)
                    addStyle(
                        style = SpanStyle(color = TornColors.blue_link),
                        start = linkStart,
                        end = linkEnd
                    )
                    // The annotation is tagged "here" and holds ServerService's privacyPolicyUrl.
                    // Its range is the only part of the text that carries a URL.
                    addStringAnnotation(linkText, ServerService(LocalContext.current).privacyPolicyUrl,linkStart, linkEnd)
                }

                // onClick receives a character offset, and getStringAnnotations(it, it) returns
                // the annotations covering that offset. A tap on the leading words finds none and
                // does nothing, while a hit passes the stored URL to goToUrl.
                ClickableText(
                    text = annotatedString,
                    onClick = {
                        if (it != annotatedString.length - 1)
                            annotatedString
                                .getStringAnnotations(it, it)
                                .firstOrNull()?.let { stringAnnotation ->
                                    donatorModel.goToUrl(stringAnnotation.item)
                                }

                    },
                    modifier = Modifier.semantics(mergeDescendants = false, properties = {
                        this.isContainer = true
                    }))
            }
        }

        Divider(
            Modifier
                .height(1.dp)
                .background(color = Color.Black)
                .padding(vertical = 10.dp, horizontal = 0.dp)
        )
        Text(text = "Donator packs:",
            modifier = Modifier
                .padding(vertical = 10.dp, horizontal = 15.dp),
            color = Color.Black,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold)

        // Unlike subscriptions, the packs have no empty-state text, so an empty list leaves only
        // the heading above.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            products.forEach {
                // This uses the same click path as the subscription items: the model's
                // onProductClick first, then the bottom sheet is hidden.
                DonatorProductItem(item = it, onClick = {
                    donatorModel.onProductClick(it)
                    browserViewModel.hideBottomModalSheet()
                })
            }
        }
    }
}
