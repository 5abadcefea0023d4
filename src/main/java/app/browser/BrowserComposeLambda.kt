/*
 * Turns an untyped payload and an integer kind into a composable lambda. Each branch casts the
 * payload to the type it expects and wraps it in a small piece of UI. Kinds 0 to 6 have their own
 * branches, and any other kind draws a Glance image. In every branch except the last, a payload of
 * the wrong type fails with a ClassCastException when the lambda is built. In the last branch, the
 * inner value is only cast when the lambda is composed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ContentScale
import androidx.glance.layout.size
import app.browser2.CallbackLambda
import app.components.ButtonContents
import app.event.ComposableLambdas
import app.core.SubscriptionLinks
import app.handlers.ClickAction
import app.theme.TornColors
import com.lanvaria.tornv2301860.database.dao.LambdaDispatcher
import com.lanvaria.tornv2301860.model.DonatorModel

/**
 * Ignores description and key and always builds the kind 1 sign-in row from the painter.
 */
internal fun BrowserComposeLambda(painter: Painter, description: String, key: Long): @Composable () -> Unit =
    BrowserComposeLambda(painter, 1)

internal fun BrowserComposeLambda(payload: Any, kind: Int): @Composable () -> Unit = when (kind) {
    0 -> {
        // The url is read inside the lambda, so each composition renders whatever URL the fragment
        // holds at that moment.
        val tabFragment = payload as BrowserTabFragment
        val content: @Composable () -> Unit = {
            tabFragment.renderContent(tabFragment.url)
        }
        content
    }
    1 -> {
        val painter = payload as Painter
        val content: @Composable () -> Unit = {
            Row(
                modifier = Modifier.padding(vertical = 2.dp).height(47.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Color.Unspecified applies no tint, so the painter keeps its own colors.
                Icon(painter = painter, contentDescription = "SignInButton", tint = Color.Unspecified)
                Spacer(Modifier.width(8.dp))
                // The 40dp end padding is taken out of the text's width, so the centered label
                // sits left of the row's right edge.
                Text(
                    text = "Sign in with Google",
                    modifier = Modifier.padding(end = 40.dp).fillMaxWidth(),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        content
    }
    2 -> {
        val body = payload as @Composable () -> Unit
        // The weight modifier is borrowed from RowScopeInstance so it can be built here. It only
        // takes effect when the Box is composed as a direct child of a Row.
        val content: @Composable () -> Unit = {
            Box(modifier = with(RowScopeInstance) { Modifier.weight(1f) }.padding(start = 0.dp, end = 0.dp)) {
                body()
            }
        }
        content
    }
    3 -> {
        val body = payload as @Composable () -> Unit
        // The layoutId lets a parent layout find this child by the id "Container".
        // propagateMinConstraints passes the Box's minimum size on to the body.
        val content: @Composable () -> Unit = {
            Box(modifier = Modifier.layoutId("Container"), propagateMinConstraints = true) {
                body()
            }
        }
        content
    }
    4 -> {
        val model = payload as DonatorModel
        // The click handler is remembered with text and model as keys, so it is rebuilt only when
        // either changes. The semantics block is remembered once.
        val content: @Composable () -> Unit = {
            val text = buildAnnotatedString {
                // "here" starts at index 36 of this 40-character sentence.
                val start = "You can cancel subscription anytime here".indexOf("here")
                // Adding 4, the length of "here", gives an end of 40, so the link style covers
                // exactly the last word.
                val end = start + 4
                append("You can cancel subscription anytime here")
                addStyle(SpanStyle(color = TornColors.linkColor), start, end)
                // This is read inside the builder, which runs during composition, so the
                // composition local is available.
                val context = LocalContext.current
                // The annotation spans the same 36..40 range as the style and carries the
                // manage-subscription URL under the tag "here".
                addStringAnnotation("here", SubscriptionLinks(context).manageSubscriptionUrl(), start, end)
            }
            val semanticsProperties = remember { LambdaDispatcher(20) as SemanticsPropertyReceiver.() -> Unit }
            val onClick = remember(text, model) { CallbackLambda(5, text, model) as (Int) -> Unit }
            ClickableText(
                text = text,
                modifier = Modifier.semantics(mergeDescendants = false, properties = semanticsProperties),
                onClick = onClick,
            )
        }
        content
    }
    5 -> {
        val onClick = payload as () -> Unit
        // remember keyed on onClick keeps the same ClickAction wrapper across recompositions until
        // a new callback is passed.
        val content: @Composable () -> Unit = {
            val clickAction = remember(onClick) { ClickAction(5, onClick) as () -> Unit }
            IconButton(onClick = clickAction, content = ButtonContents.iconContent)
        }
        content
    }
    6 -> {
        val hostState = payload as SnackbarHostState
        val content: @Composable () -> Unit = {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                SnackbarHost(hostState = hostState, snackbar = ComposableLambdas.snackbar)
            }
        }
        content
    }
    else -> {
        // The value is cast to Int only when the lambda is composed and is used as a drawable
        // resource id for a 15dp cropped image.
        val indexed = payload as IndexedValue<*>
        val content: @Composable () -> Unit = {
            Image(
                provider = ImageProvider(indexed.value as Int),
                contentDescription = "contentDescription",
                modifier = GlanceModifier.size(15.dp),
                contentScale = ContentScale.Crop,
            )
        }
        content
    }
}
