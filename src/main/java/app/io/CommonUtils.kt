/*
 * Groups helpers reached through the companion object: HTTP header building and checking, Bundle
 * and theme-attribute lookups, text spans for Compose text units, unsigned-long conversions,
 * message comparison and copying, guarded reflection, and several Compose screens. Header data
 * passes through trimming in createHeaders or addHeader, but only createHeaders runs
 * checkHeaderName and checkHeaderValue on each pair before wrapping the array. The four reflection
 * helpers first ask CrashShield whether this class is disabled and return null if so; otherwise
 * unexpected throwables go to CrashShield.handle. ScrollableContent depends on rememberHolder to
 * create and dispose its ContentHolder. The three JvmField caches are the only mutable shared
 * state here, and nothing shown assigns them.
 */
package app.io

import actions.BrowserAction
import basics.HolderEffect
import content.DefaultContent
import controls.Controls
import crash.CrashShield
import dragdrop.DropTarget
import drawing.DrawCache
import factory.MessageFactory
import graphics.GraphicsBuffer
import graphics.GraphicsCache
import handlers.ConsentToggle
import handlers.WorkKey
import headers.HeadersBuilder
import helpers.Helpers
import holder.ContentHolder
import holder.HolderLayout
import http.HttpHeaders
import lists.LazyListCore
import locale.AppLocaleList
import locale.LocaleSource
import logging.Logger
import messaging.Message
import node.Nodes
import senders.Sender
import serial.MessageSerializer
import session.SessionManager
import theme.AppColors
import tracing.TraceTask
import tracing.TracedOperation
import tracing.Tracer
import util.HeaderUtils

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.Spannable
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LocaleSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewParent

import androidx.annotation.AttrRes
import androidx.annotation.RequiresApi
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.J_2
import androidx.work.impl.model.WorkSpec

import com.google.crypto.tink.shaded.protobuf.T_2
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity

import java.io.Closeable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Executor

import kotlin.math.roundToInt

/**
 * Subclasses supply the three abstract members at the bottom; everything else is static through
 * the companion and needs no instance.
 */
abstract class CommonUtils {
    companion object {

        /**
         * Exposed as a plain static field for Java callers; it stays null until some other code
         * assigns it.
         */
        @JvmField
        var graphicsCache: GraphicsCache? = null

        @JvmField
        var graphicsBuffer: GraphicsBuffer? = null

        @JvmField
        var drawCache: DrawCache? = null

        @JvmStatic
        fun createHeaders(vararg inputs: String): HttpHeaders {
            // Works on a copy, so later changes to the caller's vararg array cannot alter the
            // headers that are built.
            val namesAndValues: Array<String> = inputs.copyOf()
            // Names and values alternate, so an odd count means a name without a value and throws
            // IllegalArgumentException.
            require(namesAndValues.size % 2 == 0) { "Expected alternating header names and values" }

            // Make a defensive copy and check each string.
            run {
                val temp: Array<String> = namesAndValues.copyOf()
                val indices = temp.indices
                for (i in indices) {
                    require(temp[i] != null) { "Headers cannot be null" }
                    // Trimming happens before validation, so surrounding spaces never fail the
                    // checks; for example ("Accept", " text/html ") becomes ["Accept",
                    // "text/html"].
                    temp[i] = namesAndValues[i].trim()
                }
                // Even indices are names and odd indices are their values; the value's name is
                // passed along so error messages can say which header failed.
                for (i in 0 until namesAndValues.size step 2) {
                    val name: String = temp[i]
                    val value: String = temp[i + 1]
                    checkHeaderName(name)
                    checkHeaderValue(value, name)
                }
                // The trimmed copy is wrapped, not the caller's original strings.
                return HttpHeaders(temp)
            }
        }

        @JvmStatic
        fun checkHeaderName(name: String) {
            require(name.isNotEmpty()) { "name is empty" }
            val length: Int = name.length
            for (i in 0 until length) {
                val c: Char = name[i]
                require(c in '!'..'~') {
                    "Unexpected char 0x${
                        c.code.toString(16).let { if (it.length < 2) "0$it" else it }
                    } at $i in header name: $name"
                }
            }
        }

        @JvmStatic
        fun checkHeaderValue(value: String, name: String) {
            val length: Int = value.length
            var i = 0
            while (i < length) {
                val c: Char = value[i]
                val isValid: Boolean = c == '\t' || c in ' '..'~'
                require(isValid) {
                    "Unexpected char 0x${
                        c.code.toString(16).let { if (it.length < 2) "0$it" else it }
                    } at $i in $name value${if (HeaderUtils.isSensitiveHeader(name)) "" else ": $value"}"
                }
                i++
            }
        }

        @JvmStatic
        fun putBundle(bundle: Bundle, value: Bundle, key: String) {
            bundle.putBundle(key, value)
        }

        @JvmStatic
        fun putString(key: String, value: String, bundle: Bundle) {
            bundle.putString(key, value)
        }

        @JvmStatic
        fun putStringArrayList(bundle: Bundle, key: String, value: List<String>) {
            // Bundle only stores ArrayList, so any other List is copied into a new one; an
            // ArrayList is stored as is.
            bundle.putStringArrayList(key, if (value is ArrayList<String>) value else ArrayList(value))
        }

        @JvmStatic
        fun Context.resolveThemeAttribute(@AttrRes attribute: Int): TypedValue? {
            val typedValue = TypedValue()
            // The true flag makes the theme follow attribute references to their final value.
            val wasResolved: Boolean = theme.resolveAttribute(attribute, typedValue, true)
            // Returns null when the attribute is not defined in the current theme, so callers can
            // tell missing apart from set.
            return typedValue.takeIf { wasResolved }
        }

        @JvmStatic
        fun Context.getThemeBoolean(
            @AttrRes attribute: Int,
            default: Boolean
        ): Boolean = resolveThemeAttribute(attribute)?.let {
            // Falls back to the default both when the attribute is missing and when it resolves to
            // something other than a boolean.
            if (it.type == TypedValue.TYPE_INT_BOOLEAN) it.data != 0 else default
        } ?: default

        @JvmStatic
        fun TextUnit.toPixels(fontScale: Float, density: Density): Float = when {
            type == TextUnitType.Sp -> if (density.fontScale > 1.05) {
                value /
                        with(density) { fontScale.toSp() }.value *
                        fontScale
            } else {
                density.run { this@toPixels.toPx() }
            }

            // Em is relative, so it is scaled by the given fontScale; Unspecified units give NaN.
            type == TextUnitType.Em -> value * fontScale
            else -> Float.NaN
        }

        @JvmStatic
        fun Context.requireThemeAttribute(
            @AttrRes attribute: Int,
            libraryName: String
        ): TypedValue = resolveThemeAttribute(attribute) ?: throw IllegalArgumentException(
            String.format(
                "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can "
                        + "either set the attribute in your theme or update your theme to inherit from "
                        + "Theme.MaterialComponents (or a descendant).",
                libraryName,
                resources.getResourceName(attribute)
            )
        )

        @JvmStatic
        fun Spannable.setColorSpan(color: Color, start: Int, end: Int) {
            // Color.Unspecified adds no span, so the text keeps whatever colour it already
            // inherits.
            if (color.isSpecified) {
                setSpan(ForegroundColorSpan(color.toArgb()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        @JvmStatic
        fun Spannable.setFontSizeSpan(
            fontSize: TextUnit,
            density: Density,
            start: Int,
            end: Int
        ) {
            // Sp becomes an absolute pixel size, rounded to an int with the dip flag off; Em
            // becomes a multiplier of the surrounding size; any other unit adds no span.
            when {
                fontSize.type == TextUnitType.Sp -> setSpan(
                    AbsoluteSizeSpan(density.run { fontSize.toPx() }.roundToInt(), false),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                fontSize.type == TextUnitType.Em -> setSpan(
                    RelativeSizeSpan(fontSize.value),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        @JvmStatic
        fun Spannable.setLocaleSpan(
            localeList: AppLocaleList?,
            start: Int,
            end: Int
        ) {
            // A null locale list leaves the text without a locale span.
            localeList?.let {
                // From API 24 the span can hold every locale in the list; older platforms take a
                // single locale.
                val span = if (Build.VERSION.SDK_INT >= 24) {
                    Api24Impl.createLocaleSpan(it)
                } else {
                    val builtInLocaleList = when {
                        // An empty list falls back to the primary locale of the current platform
                        // setting, so older devices always get some locale.
                        it.localeList.isEmpty() -> LocaleSource.platform.current().primary()
                        else -> {
                            it.primary()
                        }
                    }
                    LocaleSpan(builtInLocaleList.platformLocale)
                }
                setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        @RequiresApi(24)
        private object Api24Impl {
            fun createLocaleSpan(localeList: AppLocaleList): LocaleSpan {
                val platformLocaleList = android.os.LocaleList(
                    *localeList.localeList
                        .map { it.platformLocale }
                        .toTypedArray()
                )
                return LocaleSpan(platformLocaleList)
            }
        }

        /**
         * 2^11, that is 2048, the factor that moves the upper 53 bits back into place.
         */
        private const val Float64UlpLimitHigh = (1L shl 11).toDouble()

        @JvmStatic
        fun Long.unsignedLongToDouble(): Double =
            Float64UlpLimitHigh * this.ushr(11) + (this.and(0x7ffL))

        @JvmStatic
        fun unsignedLongToString(radix: Int, value: Long): String {
            // Non-negative values already read the same signed and unsigned, so the library
            // conversion is enough.
            if (value >= 0L) {
                return value.toString(radix)
            }
            // The top bit is set: halve the value first so the division stays unsigned.
            var quotient = (value ushr 1) / radix shl 1
            // Example with value -1 (2^64 − 1) and radix 10: quotient starts at
            // 1844674407370955160, the remainder is 15, which is too large, so it becomes 5 and
            // the quotient 1844674407370955161, giving "18446744073709551615".
            var remainder = value - quotient * radix
            if (remainder >= radix) {
                remainder -= radix
                quotient += 1L
            }
            // The remainder is below radix after the correction, so it always adds exactly one
            // digit.
            return quotient.toString(radix) + remainder.toString(radix)
        }

        @Composable
        @JvmStatic
        fun renderConsentList(appViewModel: AppViewModel) {
            // Collecting as state makes the column recompose whenever the consent map emits a new
            // value.
            val cookieConsent = appViewModel.cookieConsent.collectAsState()
            Column(
                Modifier.background(AppColors.surface, RectangleShape).padding(bottom = 10.dp)
            ) {
                // One row per map entry, in the map's iteration order, with the key as the label
                // and the value as the checkbox state.
                for (entry in cookieConsent.value.entries) {
                    Row(
                        Modifier.fillMaxWidth().padding(15.dp, 0.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            entry.key,
                            Modifier.weight(1f),
                            style = TextStyle(color = AppColors.onSurface, fontSize = 14.sp)
                        )
                        Checkbox(
                            checked = entry.value,
                            onCheckedChange = remember(appViewModel, entry) {
                                ConsentToggle(13, appViewModel, entry)
                            },
                            enabled = false,
                            colors = CheckboxDefaults.colors(
                                checkedColor = AppColors.accent,
                                disabledCheckedColor = AppColors.accentMuted
                            )
                        )
                    }
                }
            }
        }

        @Composable
        @JvmStatic
        fun SettingsContent(
            modifier: Modifier,
            state: LazyListState = rememberLazyListState(),
            contentPadding: PaddingValues = PaddingValues(0.dp),
            verticalArrangement: Arrangement.Vertical = Arrangement.Top,
            horizontalAlignment: Alignment.Horizontal,
            flingBehavior: FlingBehavior = ScrollableDefaults.flingBehavior(),
            userScrollEnabled: Boolean = true,
            overscrollEffect: OverscrollEffect? = rememberOverscrollEffect(),
            content: LazyListScope.() -> Unit
        ) {
            // Passes every parameter straight through; only modifier, horizontalAlignment and
            // content lack defaults.
            LazyListCore.lazyList(
                modifier,
                state,
                contentPadding,
                flingBehavior,
                userScrollEnabled,
                overscrollEffect,
                horizontalAlignment,
                verticalArrangement,
                content
            )
        }

        @Composable
        @JvmStatic
        fun ScrollableContent(
            modifier: Modifier,
            local: ProvidableCompositionLocal<ContentHolder>,
            content: @Composable () -> Unit
        ) {
            // Starts as null and is handed to HolderLayout, which receives the same state object
            // on each recomposition.
            val target = remember { mutableStateOf<Any?>(null) }
            val holder = rememberHolder(DefaultContent.emptyContent)
            // Descendants that read this local get the same holder that HolderLayout lays out.
            CompositionLocalProvider(local provides holder) {
                HolderLayout(modifier, target, content, holder)
            }
        }

        @Composable
        @JvmStatic
        fun OptionsDialog(
            context: Context,
            viewModel: BrowserViewModel,
            activity: GeneralActivity
        ) {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Samsung zoom issue",
                    Modifier.padding(bottom = 15.dp).align(Alignment.CenterHorizontally),
                    color = AppColors.title,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge
                )
                // A 1dp filled Spacer serves as a full-width divider line below the heading.
                Spacer(Modifier.height(1.dp).fillMaxWidth().background(AppColors.divider, RectangleShape))

                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                    val string = context.getString(2131952000)
                    Text(
                        string,
                        Modifier.padding(vertical = 10.dp),
                        color = AppColors.body,
                        fontSize = 15.sp,
                        lineHeight = 20.sp
                    )
                    Spacer(Modifier.height(1.dp).fillMaxWidth().background(AppColors.divider, RectangleShape))
                    val firstOption = stringResource(2131952001)
                    val secondOption = stringResource(2131952002)
                    // Bolds the label prefix inside each option paragraph while the rest keeps the
                    // normal weight.
                    Text(
                        AnnotatedString(firstOption, findSubstringRanges(firstOption, "Option 1:")),
                        Modifier.padding(vertical = 10.dp),
                        color = AppColors.body,
                        fontSize = 15.sp,
                        lineHeight = 20.sp
                    )
                    Text(
                        AnnotatedString(secondOption, findSubstringRanges(secondOption, "Option 2:")),
                        color = AppColors.body,
                        fontSize = 15.sp,
                        lineHeight = 20.sp
                    )
                }

                Row(Modifier.padding(20.dp, 0.dp)) {
                    // Both button columns have weight 1, so the two buttons share the row width
                    // equally around the 10dp gap.
                    Column(Modifier.weight(1f)) {
                        // Remembered per view model so the same click handler is reused across
                        // recompositions.
                        Helpers.actionButton("Hide", onClick = remember(viewModel) { BrowserAction(viewModel, 3) })
                    }

                    Spacer(Modifier.width(10.dp))

                    Column(Modifier.weight(1f)) {
                        Controls.textButton("Don't show again", remember(viewModel) { BrowserAction(viewModel, 4) })
                    }
                }
            }
        }

        @Composable
        @JvmStatic
        fun HistoryItem(item: String) {
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The fixed 20dp square keeps every history row's icon the same size no matter
                    // the drawable's own size.
                    Icon(
                        painterResource(2131231084),
                        "history",
                        Modifier.height(20.dp).width(20.dp),
                        tint = AppColors.icon
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        item,
                        color = AppColors.secondaryText,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
        }

        /**
         * Checks whether [offset] (packed x/y floats) lies inside the bounds of [target] in root coordinates.
         */
        @JvmStatic
        fun containsOffset(target: DropTarget, offset: Long): Boolean {
            // A detached node or coordinator has no valid position, so the check reports false
            // rather than testing stale bounds.
            if (target.node.isAttached) {
                val coordinator = Nodes.requireLayoutNode(target).nodes.outerCoordinator
                if (coordinator.tail.isAttached) {
                    // Positions and sizes are packed into one Long: the high 32 bits hold x or
                    // width and the low 32 bits hold y or height; positions are float bits, sizes
                    // are ints.
                    val position = coordinator.localToRoot(0L)
                    val left = Float.fromBits((position shr 32).toInt())
                    val top = Float.fromBits((position and 0xffffffffL).toInt())
                    val size = target.size
                    val bottom = (size and 0xffffffffL).toInt() + top
                    val x = Float.fromBits((offset shr 32).toInt())
                    // Edges are inclusive: with left 10, top 20 and size 100 × 50, the point (110,
                    // 70) counts as inside.
                    if (left <= x && x <= (size shr 32).toInt() + left) {
                        val y = Float.fromBits((offset and 0xffffffffL).toInt())
                        if (top <= y && y <= bottom) return true
                    }
                }
            }
            return false
        }

        @Composable
        @JvmStatic
        fun rememberHolder(content: @Composable () -> Unit): ContentHolder {
            // A new holder is created only when the content lambda changes identity.
            val holder = remember(content) { ContentHolder(content) }
            // The effect is keyed on the holder, so it is disposed and restarted whenever
            // rememberHolder swaps in a new holder.
            DisposableEffect(holder, remember(holder) { HolderEffect(holder, 16) })
            return holder
        }

        @JvmStatic
        fun isSameSession(message: Message?, sender: Sender?): Boolean {
            if (sender != null) {
                val userId = sender.user.userId
                if (userId != null && userId.length != 0 && message != null) {
                    val messageSender = message.sender
                    if (messageSender != null && userId == messageSender.user.userId) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun parseMessage(messageText: String?, customType: String?, bytes: ByteArray): Message? {
            val serializer = Message.serializer
            // Unparseable bytes give a null json, which ends in a null result without logging.
            val json = MessageSerializer.parseJson(bytes)
            val message = (if (json != null) serializer.fromJson(json) else null) as Message?
            if (message != null) {
                // Logs the parsed text and type next to the requested overrides before any are
                // applied.
                Logger.debug(
                    "message: " + message.getMessageText() + "/" + messageText +
                            ", customType: " + message.getCustomType() + "/" + customType
                )
                // A null argument keeps the parsed value; only non-null arguments replace it.
                if (messageText != null) {
                    message.setMessageText(messageText)
                }
                if (customType != null) {
                    message.customType = customType
                }
                return message
            }
            return null
        }

        @JvmStatic
        fun copyMessage(msg: Message): Message? {
            // The copy is built for the current session's channel and user, not the original's,
            // while payload, recipients and metadata come from the source message.
            val session = SessionManager.getContext(true)
            val copy = MessageFactory.create(
                session.channel,
                session.currentUser(),
                msg.getPayload(),
                msg.recipients,
                msg.metadata
            )
            if (copy != null) {
                // Extras are merged after creation, so the factory does not need to know about
                // them.
                copy.extras.putAll(msg.extras)
                return copy
            }
            return null
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (closeException: Throwable) {
                    cause.addSuppressed(closeException)
                }
            }
        }

        @JvmStatic
        fun addHeader(builder: HeadersBuilder, name: String, value: String) {
            // Appends straight into the builder's list in name-then-value order; the value is
            // trimmed but the name is not, and neither is checked, so callers own validation.
            val namesAndValues = builder.namesAndValues
            namesAndValues.add(name)
            namesAndValues.add(value.trim())
        }

        @JvmStatic
        fun widgetKey(appWidgetId: Int): String {
            return T_2.j(appWidgetId, "appWidget-")
        }

        @JvmStatic
        fun getWidgetSizes(bundle: Bundle): List<DpSize> {
            val minHeight = bundle.getInt("appWidgetMinHeight", 0)
            val maxWidth = bundle.getInt("appWidgetMaxWidth", 0)
            val landscapeSize = if (minHeight != 0 && maxWidth != 0) {
                DpSize(maxWidth.dp, minHeight.dp)
            } else {
                null
            }
            val maxHeight = bundle.getInt("appWidgetMaxHeight", 0)
            val minWidth = bundle.getInt("appWidgetMinWidth", 0)
            var portraitSize: DpSize? = null
            if (maxHeight != 0 && minWidth != 0) {
                portraitSize = DpSize(minWidth.dp, maxHeight.dp)
            }
            // Landscape comes first when present; for minWidth 100, maxWidth 200, minHeight 80,
            // maxHeight 160 the result is [200×80 dp, 100×160 dp], and with no keys it is empty.
            return arrayOf(landscapeSize, portraitSize).filterNotNull()
        }

        @JvmStatic
        fun WorkSpec.toWorkKey(): WorkKey {
            return WorkKey(a, t)
        }

        @JvmStatic
        fun findClass(className: String): Class<*>? {
            // When CrashShield reports this class disabled, every lookup returns null without
            // touching reflection.
            if (CrashShield.isDisabled(CommonUtils::class.java)) {
                return null
            }
            try {
                // Class.forName also initializes the class, so errors thrown by its static
                // initialization land in the Throwable branch.
                return Class.forName(className)
            } catch (e: ClassNotFoundException) {
                // The class is not available; fall through to null.
            } catch (e: Throwable) {
                CrashShield.handle(e, CommonUtils::class.java)
            }
            return null
        }

        @JvmStatic
        fun getDeclaredMethodOrNull(clazz: Class<*>, first: String, vararg args: Class<*>): Method? {
            // getDeclaredMethod finds methods of any visibility declared on this class itself but
            // not inherited ones; a missing method gives null without reporting.
            return if (CrashShield.isDisabled(CommonUtils::class.java)) null else try {
                try {
                    clazz.getDeclaredMethod(first, *args)
                } catch (e1: NoSuchMethodException) {
                    null
                }
            } catch (e1: Throwable) {
                CrashShield.handle(e1, CommonUtils::class.java)
                null
            }
        }

        @JvmStatic
        fun getMethodOrNull(clazz: Class<*>, first: String, vararg args: Class<*>): Method? {
            // getMethod finds only public methods, including inherited ones, which differs from
            // getDeclaredMethodOrNull.
            return if (CrashShield.isDisabled(CommonUtils::class.java)) null else try {
                clazz.getMethod(first, *args)
            } catch (e1: NoSuchMethodException) {
                null
            } catch (e1: Throwable) {
                CrashShield.handle(e1, CommonUtils::class.java)
                null
            }
        }

        @JvmStatic
        fun View.addLabelToExistingElement(): ViewParent? {
            // Falls back to a ViewParent kept in a view tag when the view is not attached to a
            // parent; it gives null if neither exists.
            return parent ?: (getTag(2131362551) as? ViewParent)
        }

        @JvmStatic
        fun extractBits(value: Int, shift: Int): Int {
            // Returns a 5-bit field, 0 to 31, starting at shift; value 352 with shift 5 gives 11.
            return (value shr shift) and 0x1f
        }

        @JvmStatic
        fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? {
            if (CrashShield.isDisabled(CommonUtils::class.java)) {
                return null
            }
            return try {
                // A non-null receiver must be an instance of clazz; a failed cast is a
                // ClassCastException, caught by the outer handler and reported. A null receiver is
                // passed through for static methods.
                val target = if (obj != null) clazz.cast(obj) else obj
                try {
                    method.invoke(target, *args)
                } catch (e: IllegalAccessException) {
                    null
                } catch (e: InvocationTargetException) {
                    null
                }
            } catch (e: Throwable) {
                CrashShield.handle(e, CommonUtils::class.java)
                null
            }
        }

        @JvmStatic
        fun traceFuture(
            tracer: Tracer,
            label: String,
            executor: Executor,
            block: () -> Unit
        ): TracedOperation {
            val resolver: J_2<Unit> = J_2(0)
            // The same resolver goes to the task and to the returned TracedOperation, so the
            // operation refers to the object the task was built with.
            val future = Helpers.getFuture(TraceTask(executor, tracer, label, block, resolver))
            return TracedOperation(resolver, future)
        }

        @JvmStatic
        fun findSubstringRanges(text: String, searchString: String): List<AnnotatedString.Range<SpanStyle>> {
            // Only the first occurrence is bolded; for "Option 1: ..." and "Option 1:" the range
            // covers indices 0 to 9.
            val startIndex = text.indexOf(searchString)
            return listOf(
                AnnotatedString.Range(
                    SpanStyle(fontWeight = FontWeight.Bold),
                    startIndex,
                    searchString.length + startIndex
                )
            )
        }
    }

    /**
     * Implemented by subclasses; nothing shown here calls these three members.
     */
    abstract fun setEnabled(enabled: Boolean)

    abstract fun setActive(active: Boolean)

    /**
     * Takes the current filters and returns the array to use, so an implementation can add to or
     * replace them.
     */
    abstract fun applyInputFilters(filters: Array<InputFilter>): Array<InputFilter>
}
