/*
 * Renders a composable body chosen by kind: each instance holds two captured values and, when
 * invoked with a Composer and change flags, casts them to the types its kind expects and draws the
 * matching content. Most kinds skip the whole group when the flags report no changed input and the
 * composer can skip; kinds 5 to 7 leave that decision to shouldExecute instead. Kinds 3 and 4
 * remember their click callbacks keyed on the captured activity or model. Kind 4 builds a consent
 * checkbox with linked policy text, and kind 5 emits a layout node by hand.
 */
package app.screens

import android.content.Context
import androidx.compose.runtime.Composer
import app.callbacks.ActivityLambda
import app.config.AppUrls
import app.consent.ConsentLambda
import app.widget2.StatusesWidget
import app.text.TextClickLambda
import app.theme.AppColors
import app.cooldown2.CooldownPanel
import app.cooldown2.CooldownWidget
import app.cooldown2.TileHost
import app.widget2.TrackerHost
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.ui.AgeVerificationActivity

class ScreenLambda(val kind: Int, val primary: Any?, val secondary: Any?) :
    Function2<Any?, Any?, Any?> {

    /**
     * This constructor fixes kind 2 and puts the scope first and the back-stack entry second, the
     * order the kind 2 branch casts them in.
     */
    constructor(entry: V2.d_2, scope: y.k) : this(2, scope, entry)

    override fun invoke(rawComposer: Any?, rawFlags: Any?): Any? {
        val composer = rawComposer as Composer
        val flags = (rawFlags as Number).toInt()
        when (kind) {
            0 -> {
                // Low flag bits equal to 2 mean no input changed; only then, and only if the
                // composer allows skipping, is the group skipped.
                if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                    (primary as W2.p_2).t.invoke(secondary as V2.d_2, composer, 0)
                }
            }

            1 -> {
                if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                    D4.g_2.d(primary as t0.d_2, secondary as q0.d_2, composer, 0)
                }
            }

            2 -> {
                // Kind 2 passes the scope and the entry to the destination's own content, where
                // kind 0 passes only the entry to the captured host's content.
                val entry = secondary as V2.d_2
                if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                    (entry.b as W2.h_2).f.d(primary as y.k, entry, composer, 0)
                }
            }

            3 -> {
                val activity = secondary as AgeVerificationActivity
                if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                    val label = primary as String
                    // The replace group gives the remembered slot a stable position; the callback
                    // is rebuilt only when the activity changed or nothing was remembered yet.
                    composer.startReplaceGroup(539042011)
                    val activityChanged = composer.changed(activity)
                    var onClick = composer.rememberedValue()
                    if (activityChanged || onClick === Composer.Empty) {
                        onClick = ActivityLambda(activity, 24)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    // The remembered callback is passed instead of a fresh lambda, so
                    // recompositions with the same activity hand over the same instance.
                    androidx.glance.appwidget.protobuf.j0_2.a(label, onClick as () -> Unit, composer, 0)
                }
            }

            4 -> {
                val model = secondary as AuthViewModel
                if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                    val modifier = w0.n_2.a
                    val checkboxModifier = G.b_2.q(modifier, 0.0f, 0.0f, 10f, 0.0f, 11)
                    val checked = (primary as app.state.Y0).getValue() as Boolean
                    val checkedColor = AppColors.checkedColor
                    val uncheckedColor = AppColors.uncheckedColor
                    val unspecified = D0.u_2.j
                    val transparent = D0.u_2.i
                    // The scheme's default checkbox colors are built once from its color tokens,
                    // with disabled colors at 0.38 alpha, and stored back in colorScheme.Y so
                    // later compositions reuse them.
                    val colorScheme = composer.consume(d0.q_2.a) as d0.p_2
                    var defaults = colorScheme.Y
                    if (defaults == null) {
                        val checkedToken = f0.c_2.a
                        val disabledToken = f0.c_2.b
                        defaults = d0.l_2(
                            d0.q_2.a(colorScheme, f0.c_2.c), transparent,
                            d0.q_2.a(colorScheme, checkedToken), transparent,
                            D0.u_2.b(0.38f, d0.q_2.a(colorScheme, disabledToken)), transparent,
                            D0.u_2.b(0.38f, d0.q_2.a(colorScheme, disabledToken)),
                            d0.q_2.a(colorScheme, checkedToken), d0.q_2.a(colorScheme, f0.c_2.f),
                            D0.u_2.b(0.38f, d0.q_2.a(colorScheme, disabledToken)),
                            D0.u_2.b(0.38f, d0.q_2.a(colorScheme, f0.c_2.e)),
                            D0.u_2.b(0.38f, d0.q_2.a(colorScheme, disabledToken)),
                        )
                        colorScheme.Y = defaults
                    }
                    // 16L marks an unset color; such slots take the scheme's cached default.
                    val colors = d0.l_2(
                        if (unspecified != 16L) unspecified else defaults.a,
                        if (transparent != 16L) transparent else defaults.b,
                        if (checkedColor != 16L) checkedColor else defaults.c,
                        if (transparent != 16L) transparent else defaults.d,
                        if (unspecified != 16L) unspecified else defaults.e,
                        if (transparent != 16L) transparent else defaults.f,
                        if (unspecified != 16L) unspecified else defaults.g,
                        if (checkedColor != 16L) checkedColor else defaults.h,
                        if (uncheckedColor != 16L) uncheckedColor else defaults.i,
                        if (unspecified != 16L) unspecified else defaults.j,
                        if (unspecified != 16L) unspecified else defaults.k,
                        if (unspecified != 16L) unspecified else defaults.l,
                    )
                    composer.startReplaceGroup(860570202)
                    // changedInstance compares the model by identity, so only a different model
                    // instance produces a new ConsentLambda.
                    val modelChanged = composer.changedInstance(model)
                    var onCheckedChange = composer.rememberedValue()
                    if (modelChanged || onCheckedChange === Composer.Empty) {
                        onCheckedChange = ConsentLambda(model, 1)
                        composer.updateRememberedValue(onCheckedChange)
                    }
                    composer.endReplaceGroup()
                    d0.o_2.a(checked, onCheckedChange as (Boolean) -> Unit, checkboxModifier, false, colors, composer, 384)

                    composer.startReplaceGroup(860575418)
                    val builder = StringBuilder(16)
                    ArrayList<Any?>()
                    val ranges = ArrayList<h1.c_2>()
                    ArrayList<Any?>()
                    val consentText = "I understand and agree to NORTHWIND`s privacy policy"
                    // In this text the phrase starts at index 38, so linkEnd is 52, which is also
                    // the text length; both ranges below cover exactly the phrase.
                    val linkStart = consentText.indexOf("privacy policy")
                    val linkEnd = linkStart + 14
                    builder.append(consentText)
                    val linkStyle = h1.E_2(
                        AppColors.linkColor, 0L, null, null, null, null, null, 0L, null, null, null, 0L, null,
                        null, 65534
                    )
                    // Two ranges share one span: the first styles it with the link color, and the
                    // second carries the policy URL under the tag privacy policy.
                    ranges.add(h1.c_2(linkStyle, linkStart, linkEnd, ""))
                    val url = AppUrls(composer.consume(X0.N_2.b) as Context).privacyPolicyUrl()
                    ranges.add(h1.c_2(h1.G_2(url), linkStart, linkEnd, "privacy policy"))
                    val text = builder.toString()
                    // Each range is given the built text's length before the annotated string is
                    // assembled from the text and the finished ranges.
                    val finishedRanges = ArrayList<Any?>(ranges.size)
                    val count = ranges.size
                    for (index in 0 until count) {
                        finishedRanges.add(ranges[index].a(builder.length))
                    }
                    val annotated = h1.g_2(text, finishedRanges)
                    composer.endReplaceGroup()

                    G.b_2.c(composer, androidx.compose.foundation.layout.b_2.c(modifier, 20f))
                    composer.startReplaceGroup(860606349)
                    // A new annotated text or a new model rebuilds the click handler, so the
                    // handler always holds the current text and model.
                    val clickChanged = composer.changed(annotated) or composer.changedInstance(model)
                    var onClick = composer.rememberedValue()
                    if (clickChanged || onClick === Composer.Empty) {
                        onClick = TextClickLambda(17, annotated, model)
                        composer.updateRememberedValue(onClick)
                    }
                    composer.endReplaceGroup()
                    N.X_2.c(annotated, null, null, false, 0, 0, null, onClick as (Int) -> Unit, composer, 0, 126)
                }
            }

            5 -> {
                // shouldExecute receives whether any input changed and the low flag bit, and
                // decides itself whether this group runs or is skipped.
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    val minWidth = d0.f_2.c
                    val minHeight = d0.f_2.d
                    val rowModifier = G.b_2.l(
                        androidx.compose.foundation.layout.b_2.a(w0.n_2.a, minWidth, minHeight),
                        primary as G.Y_2
                    )
                    val arrangement = G.h_2.c
                    val alignment = w0.b_2.x
                    val content = secondary as q0.d_2
                    val measurePolicy = G.e0_2.a(arrangement, alignment, composer, 54)
                    val keyHash = g0.r_2.r(composer)
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = w0.a_2.c(composer, rowModifier)
                    val factory = W0.f_2.b
                    // A layout node is created only while inserting; on recomposition the existing
                    // node is reused and its properties are updated below.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    g0.r_2.D(composer, measurePolicy, W0.f_2.e)
                    g0.r_2.D(composer, localMap, W0.f_2.d)
                    val setKeyHash = W0.f_2.f
                    // The composite key hash is written only on first insert or when the
                    // remembered value differs from it.
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        X0.F_2.y(keyHash, composer, keyHash, setKeyHash)
                    }
                    g0.r_2.D(composer, materialized, W0.f_2.c)
                    // Content runs after the measure policy, locals and modifier are set on the
                    // node, so its children attach to this node.
                    content.invoke(G.h0_2.a, composer, 6)
                    composer.endNode()
                } else composer.skipToGroupEnd()
            }

            6 -> {
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    d0.e1_2.a((primary as d0.k1_2).j, secondary as q0.d_2, composer, 0)
                } else composer.skipToGroupEnd()
            }

            7 -> {
                if (composer.shouldExecute((flags and 3) != 2, flags and 1)) {
                    (primary as Function3<Any?, Any?, Any?, Any?>).invoke(secondary as e0.s_2, composer, 6)
                } else composer.skipToGroupEnd()
            }

            8 -> {
                if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                    app.ui.compose.I_2.b(primary as d0.p_2, null, null, secondary as q0.d_2, composer, 0)
                }
            }

            9 -> if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                (primary as StatusesWidget).RenderContent(secondary as Context, composer, 0)
            }

            // Kinds 10 and 11 share one body, as do 12 and 13; each passes the captured context as
            // the first argument.
            10, 11 -> if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                (primary as CooldownPanel).renderContent(secondary as Context, composer, 0)
            }

            12, 13 -> if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                (primary as CooldownWidget).Content(secondary as Context, composer, 0)
            }

            // Kinds 14 and 15 render a TileHost, and any kind without its own branch falls through
            // to the TrackerHost branch.
            14, 15 -> if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                (primary as TileHost).Content(secondary as Context, composer, 0)
            }

            else -> if ((flags and 3) == 2 && composer.skipping) composer.skipToGroupEnd() else {
                (primary as TrackerHost).Content(secondary as Context, composer, 0)
            }
        }
        // Unit is returned for every kind because all rendering happens through the composer.
        return Unit
    }
}
