/*
 * Packs several one-argument lambda bodies into one class. invoke switches on kind and casts the
 * four captured values and p1 to the types that body expects, so a kind paired with the wrong
 * captures fails with ClassCastException. Kinds 0, 1 and 8 read z.k frame values and, on their own
 * stop conditions, set i to false and invoke d. Kind 3 builds and configures a web view, kind 4
 * calls a navigator, and kinds 5 to 7 construct view models. Any other kind, including the 9 given
 * by the first secondary constructor, advances z.I_2 animations from a frame time.
 */
package app.ui

import D.A0_2
import D.B0_2
import D.g_2
import D.m1_2
import D.o1_2
import D.q_2
import D.v0_2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import app.admin.AdminRepository
import app.browser.BrowserTabFragment
import app.browser.BrowserWebChromeClient
import app.browser.BrowserWebViewClient
import app.browser.ClipboardBridge
import app.browser.ScrollAwareWebView
import app.browser.SwipeLayoutNoScrollUp
import com.lanvaria.tornv2301860.model.AdminViewModel
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import io.sentry.Sentry
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

/**
 * Several one-argument lambda bodies in one class; [kind] selects the body that runs
 * and the captured values are read according to it.
 */
@Suppress("UNCHECKED_CAST")
class ViewLambda(
    @JvmField val captured1: Any?,
    @JvmField val captured2: Any?,
    @JvmField val captured3: Any?,
    @JvmField val captured4: Any?,
    @JvmField val kind: Int
) : (Any?) -> Any? {

    /**
     * Reorders the arguments so that durationScale lands in captured1, which is where the else
     * branch reads it. Kind 9 has no branch of its own.
     */
    constructor(stateHolder: g0.b0_2<*>, transition: z.I_2, durationScale: FloatRef, scope: CoroutineScope) :
        this(durationScale, stateHolder, transition, scope, 9)

    /**
     * Puts velocityLeft in captured2 and the scroll scope in captured3, the order the kind-0
     * branch casts them in. flingBehavior is captured but that branch never reads it.
     */
    constructor(lastValue: FloatRef, scrollScope: m1_2, velocityLeft: FloatRef, flingBehavior: q_2) :
        this(lastValue, velocityLeft, scrollScope, flingBehavior, 0)

    override operator fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val lastValue = captured1 as FloatRef
                val scrollScope = captured3 as m1_2
                val velocityLeft = captured2 as FloatRef
                val animationScope = p1 as z.k<*, *>

                // delta is the change since the previous frame. For example, a value of 12 after
                // lastValue 5 gives 7, which is offered to scrollScope.a.
                val delta = (animationScope.e.value as Number).toFloat() - lastValue.element
                val consumed = scrollScope.a(delta)
                lastValue.element = (animationScope.e.value as Number).toFloat()
                // Written on every frame, so the coroutine holding this FloatRef can return the
                // latest value whenever the animation ends.
                velocityLeft.element =
                    ((animationScope.a.b as (Any?) -> Any?).invoke(animationScope.f) as Number).toFloat()
                // stop once the scroll no longer consumes what the animation offers
                if (abs(delta - consumed) > 0.5f) {
                    // The test is a shortfall above 0.5. For example, offering 10 and consuming
                    // 9.4 stops the animation here, while consuming 9.6 does not.
                    animationScope.i.value = false
                    animationScope.d.invoke()
                }
                Unit
            }
            1 -> {
                val accumulated = captured1 as FloatRef
                val scrollHandler = captured2 as A0_2
                val scrollScope = captured3 as o1_2
                val shouldStop = captured4 as v0_2
                val animationScope = p1 as z.k<*, *>

                val valueState = animationScope.e
                val cancel = animationScope.d
                val running = animationScope.i
                // accumulated tracks how much of the animated value has already been handed on, so
                // delta is only the new part.
                val delta = (valueState.value as Number).toFloat() - accumulated.element
                // When B0_2.a(delta) is true, the scroll step is skipped and only shouldStop is
                // checked. Otherwise, B0_2.a returning false for the unconsumed part stops the
                // animation before accumulated advances.
                if (!B0_2.a(delta)) {
                    if (!B0_2.a(delta - scrollHandler.e(scrollScope, delta))) {
                        running.value = false
                        cancel.invoke()
                        return Unit
                    }
                    accumulated.element += delta
                }
                // shouldStop receives the running total after this frame's delta has been added,
                // or the unchanged total if the scroll step was skipped.
                if (shouldStop.invoke(accumulated.element) as Boolean) {
                    running.value = false
                    cancel.invoke()
                }
                Unit
            }
            2 -> {
                val textFieldState = captured1 as N.b0_2
                val inputService = captured2 as m1.z_2
                val fieldValue = captured3 as m1.y_2
                val imeOptions = captured4 as m1.j_2

                // An input session is started only when textFieldState.b() is true. Otherwise this
                // body just returns N.I_2().
                if (textFieldState.b()) {
                    val processor = textFieldState.d
                    val onValueChange = textFieldState.v
                    val onImeAction = textFieldState.w
                    // The g_2 callback is given sessionRef before the session exists. The ref is
                    // filled in below, so the callback can reach the session created afterwards.
                    val sessionRef = ObjectRef<Any?>()
                    val onEdit = g_2(processor, onValueChange, sessionRef, 5)
                    val platformService = inputService.a
                    platformService.d(fieldValue, imeOptions, onEdit, onImeAction)
                    val session = m1.E_2(inputService, platformService)
                    // The same session is stored in three places: inputService.b, sessionRef and
                    // textFieldState.e.
                    inputService.b.set(session)
                    sessionRef.element = session
                    textFieldState.e = session
                }
                N.I_2()
            }
            3 -> {
                val webView = captured1 as ScrollAwareWebView
                val refreshing = captured2 as g0.b0_2<Boolean>
                val fragment = captured3 as BrowserTabFragment
                val url = captured4 as String
                val context = p1 as Context

                // The web view is fully configured and then wrapped in this layout. The layout is
                // the value this body returns.
                val swipeLayout = SwipeLayoutNoScrollUp(context)
                swipeLayout.setOnRefreshListener(D4.d_2(7, refreshing, webView))
                // -1 is ViewGroup.LayoutParams.MATCH_PARENT, for both width and height.
                webView.layoutParams = ViewGroup.LayoutParams(-1, -1)
                webView.webChromeClient = BrowserWebChromeClient(context, webView, fragment)
                webView.webViewClient = BrowserWebViewClient(context, webView, fragment, refreshing)
                webView.requestFocus()
                webView.requestFocusFromTouch()
                webView.isHorizontalScrollBarEnabled = false
                webView.overScrollMode = View.OVER_SCROLL_NEVER
                webView.isLongClickable = true
                webView.isFocusableInTouchMode = true
                val settings = webView.settings
                settings.javaScriptEnabled = true
                settings.allowContentAccess = true
                settings.allowFileAccess = false
                settings.loadsImagesAutomatically = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                settings.setSupportMultipleWindows(true)
                settings.javaScriptCanOpenWindowsAutomatically = false
                settings.displayZoomControls = false
                settings.databaseEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.builtInZoomControls = true
                settings.textZoom = 100
                settings.minimumFontSize = 1
                // Appends the package name to the existing user agent string, separated by a
                // space.
                settings.userAgentString = settings.userAgentString + " " + context.packageName
                webView.setLayerType(View.LAYER_TYPE_NONE, null)
                // Exposes a ClipboardBridge for the fragment to page scripts under the name
                // NativeAndroid.
                webView.addJavascriptInterface(ClipboardBridge(fragment), "NativeAndroid")
                // A failure anywhere in cookie setup is reported to Sentry and does not stop the
                // view from being built.
                try {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    cookieManager.setAcceptThirdPartyCookies(webView, true)
                    val settingsData = fragment.settings
                    cookieManager.setCookie(url, "mobile_zoom_level=" + (settingsData.zoomLevel / 100).toString() + ";")
                } catch (e: Exception) {
                    n6.k.g(arrayOfNulls<Any>(0))
                    Sentry.captureException(e)
                }
                // Night mode is read from the fragment's own context, not from the context passed
                // in as p1.
                val fragmentContext = fragment.requireContext()
                // dark background in night mode
                if ((fragmentContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    webView.setBackgroundColor(Color.BLACK)
                }
                // The page loads unless the fragment's arguments hold needsAuth set to true.
                // Missing arguments or a missing key both lead to loading.
                if (fragment.arguments?.getBoolean("needsAuth", false) != true) {
                    webView.loadUrl(url)
                }
                // Registration with the view model and the context menu happens whether or not the
                // URL was loaded.
                fragment.browserViewModel.setCurrentWebView(webView)
                fragment.registerForContextMenu(webView)
                swipeLayout.addView(webView)
                swipeLayout
            }
            4 -> {
                val handled = captured1 as BooleanRef
                val navigator = captured2 as Y2.f_2
                val destination = captured3 as V2.r_2
                val args = captured4 as Bundle
                val entry = p1 as V2.d_2

                // Set before the navigator call, so the caller holding this BooleanRef can tell
                // that this body ran.
                handled.element = true
                navigator.a(destination, args, entry, emptyList())
                Unit
            }
            5 -> {
                val context = captured1 as Context
                val browserViewModel = captured2 as BrowserViewModel
                val appViewModel = captured3 as AppViewModel
                val activity = captured4 as GeneralActivity

                // A new AdminRepository is made on each invocation, so every view model built here
                // gets its own.
                val repository = AdminRepository(context)
                AdminViewModel(context, repository, browserViewModel, appViewModel, activity)
            }
            6 -> {
                val activity = captured1 as GeneralActivity
                val flow = captured2 as K9.a0
                val scope = captured3 as CoroutineScope
                val hostState = captured4 as Z.L0_2

                // Kinds 5 to 7 ignore p1 and only construct a new object from the captured values.
                BrowserViewModel(activity, flow, scope, hostState)
            }
            7 -> {
                val activity = captured1 as GeneralActivity
                val context = captured2 as Context
                val navController = captured3 as V2.v_2
                val browserViewModel = captured4 as BrowserViewModel

                AppViewModel(activity, context, navController, browserViewModel)
            }
            8 -> {
                val animatable = captured1 as z.c_2<Any?, *>
                val state = captured2 as z.m_2<Any?, *>
                val block = captured3 as ((Any?) -> Any?)?
                val clamped = captured4 as BooleanRef
                val animationScope = p1 as z.k<*, *>

                // z.d_2.u is called with animatable.c before the frame value is read. z.c_2.a then
                // gives a bounded version of that value to compare against it.
                z.d_2.u(animationScope, animatable.c)
                val valueState = animationScope.e
                val bounded = z.c_2.a(animatable, valueState.value)
                // When the bounded value differs, it is written to both animatable.c.b and
                // state.b. block still runs, i is cleared, d is invoked and clamped is set for the
                // caller. When it matches, only block runs.
                if (bounded != valueState.value) {
                    animatable.c.b.value = bounded
                    state.b.value = bounded
                    block?.invoke(animatable)
                    animationScope.i.value = false
                    animationScope.d.invoke()
                    clamped.element = true
                } else {
                    block?.invoke(animatable)
                }
                Unit
            }
            else -> {
                // The casts follow the secondary constructor's reordering, with durationScale in
                // captured1 and the transition state in captured2.
                val playTimeHolder = captured2 as g0.b0_2<*>
                val transition = captured3 as z.I_2
                val durationScale = captured1 as FloatRef
                val scope = captured4 as CoroutineScope
                val frameTimeNanos = p1 as Long

                // A non-null override in playTimeHolder replaces the frame time as the play time.
                // The start time below is still taken from frameTimeNanos.
                val playTimeOverride = playTimeHolder.value as app.state.Y0<*>?
                val playTime = if (playTimeOverride != null) (playTimeOverride.value as Number).toLong() else frameTimeNanos
                val startTime = transition.c
                val animations = transition.a
                // restart timing on the first frame or when the duration scale changed
                if (startTime == Long.MIN_VALUE || durationScale.element != z.d_2.n(scope.coroutineContext)) {
                    // The start is set to the current frame, and every animation is flagged with t
                    // so that its own offset u is taken again on its next frame.
                    transition.c = frameTimeNanos
                    val items = animations.a
                    val count = animations.c
                    for (index in 0 until count) {
                        (items[index] as z.F_2<*, *>).t = true
                    }
                    durationScale.element = z.d_2.n(scope.coroutineContext)
                }
                val scale = durationScale.element
                // This check runs after the possible refresh above, so a scale that has just
                // become 0 takes effect on this same frame.
                if (scale == 0.0f) {
                    // animations are disabled: jump straight to the targets
                    val items = animations.a
                    val count = animations.c
                    for (index in 0 until count) {
                        val animation = items[index] as z.F_2<Any?, *>
                        val target = animation.e.c
                        animation.d.value = target
                        animation.t = true
                    }
                } else {
                    // The time since the start is divided by the scale. For example, 200 past the
                    // start at scale 2 gives 100, and toLong drops any fraction.
                    val scaledPlayTime = ((playTime - transition.c) / scale).toLong()
                    val items = animations.a
                    val count = animations.c
                    var allFinished = true
                    for (index in 0 until count) {
                        val animation = items[index] as z.F_2<Any?, *>
                        // Animations whose f is already true are skipped here but still count as
                        // finished in the loop below.
                        if (!animation.f) {
                            animation.v.b.value = false
                            if (animation.t) {
                                animation.t = false
                                animation.u = scaledPlayTime
                            }
                            // elapsed is measured from each animation's own offset u, so an
                            // animation restarted through t begins again at 0.
                            val elapsed = scaledPlayTime - animation.u
                            animation.d.value = animation.e.f(elapsed)
                            animation.f = t1.c_2.a(animation.e, elapsed)
                        }
                        if (!animation.f) {
                            allFinished = false
                        }
                    }
                    // transition.d is true while any animation is unfinished. The zero-scale
                    // branch above leaves it unchanged.
                    transition.d.value = !allFinished
                }
                Unit
            }
        }
    }
}
