/*
 * Packs four composable or text callbacks into one three-argument function object chosen by kind.
 * Kind 0 refills an item list on each execution and renders it. Kind 1 builds a press-tracking
 * pointer-input modifier. Kind 2 animates toward a derived offset and hands a remembered reader
 * lambda to a modifier factory. Any other kind resolves a typeface for a span style and sets it as
 * a span over a range of a Spannable. The composable kinds read remembered slots in a fixed order,
 * so adding or reordering a remember step changes which stored value every later step receives.
 */
package app.compose

import android.graphics.Typeface
import android.text.Spannable
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import app.compose.animation.Animatable
import app.compose.effects.InteractionCleanup
import app.compose.foundation.interaction.InteractionSource
import app.compose.foundation.layout.PaddingValues
import app.compose.foundation.text.GestureCallbacks
import app.compose.foundation.text.PressPointerHandler
import app.compose.foundation.text.magnifier.MagnifierAnimationEffect
import app.compose.foundation.text.magnifier.MagnifierDefaults
import app.compose.lambdas.StateValueLambda
import app.compose.runtime.ComposeRuntime
import app.compose.runtime.Composer
import app.compose.runtime.ComposerImpl
import app.compose.runtime.MutableState
import app.compose.runtime.State
import app.compose.ui.Modifier
import app.compose.ui.geometry.Offset
import app.compose.ui.input.pointer.PointerInputModifier
import app.compose.ui.text.TextSpanStyle
import app.compose.ui.text.font.FontFamilyResolverImpl
import app.compose.ui.text.font.FontWeight
import app.compose.ui.text.font.ImmutableTypeface
import app.compose.ui.text.platform.ParagraphIntrinsics
import app.compose.ui.text.platform.ParagraphIntrinsicsRef
import app.compose.ui.text.style.CustomTypefaceSpan
import app.coroutines.EffectScope
import app.text.TypefaceTracker

class ComposeLambdaPair(
    private val kind: Int,
    private val capture1: Any?,
    private val capture2: Any?
) : (Any?, Any?, Any?) -> Any? {
    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        when (kind) {
            0 -> {
                // In kind 0, the first capture fills the scope and the second is the layout the
                // scope renders with.
                val content = capture1 as (Any?) -> Any?
                val layout = capture2 as ItemLayout
                p1 as PaddingValues
                val composer = p2 as Composer
                val changedFlags = p3 as Int

                val composerImpl = composer as ComposerImpl
                // Bit 0 forces execution; the other bits tell whether the parameters changed.
                if (composerImpl.shouldExecute(changedFlags and 0b01, (changedFlags and 0b10001) != 0b10000)) {
                    var item = composerImpl.rememberedValue()
                    // The scope is created once for this slot and never recreated, so its contents
                    // have to be reset on every run.
                    if (item === Composer.Empty) {
                        item = ItemsScope()
                        composerImpl.updateRememberedValue(item)
                    }

                    val itemsScope = item as ItemsScope
                    // Clearing before content runs keeps items from the previous execution from
                    // being rendered again alongside the new ones.
                    itemsScope.items.clear()

                    content.invoke(itemsScope)

                    itemsScope.render(layout, composer, 0)

                } else composerImpl.skipToGroupEnd()

                return Unit
            }
            1 -> {
                val callbacks = capture1 as GestureCallbacks
                val interactionSource = capture2 as InteractionSource

                p1 as Modifier
                val composer = p2 as Composer
                p3 as Int

                val composerImpl = composer as ComposerImpl
                composerImpl.startReplaceGroup(-102778667)

                // The coroutine scope and the press state are remembered once with no keys, so
                // they last for the life of this slot.
                var scopeValue = composerImpl.rememberedValue()
                val empty = Composer.Empty
                if (scopeValue === empty) {
                    scopeValue = ComposeRuntime.createCoroutineScope(composerImpl)
                    composerImpl.updateRememberedValue(scopeValue)
                }
                val coroutineScope = scopeValue as EffectScope

                var pressValue = composerImpl.rememberedValue()
                if (pressValue === empty) {
                    pressValue = ComposeRuntime.mutableStateOf(null)
                    composerImpl.updateRememberedValue(pressValue)
                }
                val pressState = pressValue as MutableState
                // Wrapping the callbacks in updated state gives the handler an object whose value
                // follows later callbacks.
                val updatedCallbacks = ComposeRuntime.rememberUpdatedState(callbacks, composerImpl)

                val sourceChanged = composerImpl.changed(interactionSource)
                var cleanup = composerImpl.rememberedValue()
                if (sourceChanged || cleanup === empty) {
                    cleanup = InteractionCleanup(pressState, interactionSource)
                    composerImpl.updateRememberedValue(cleanup)
                }
                // The disposable effect is keyed on interactionSource, and its cleanup block,
                // rebuilt when that source changes, is given the press state together with the
                // source.
                ComposeRuntime.disposableEffect(interactionSource, cleanup as (Any?) -> Any?, composerImpl)

                // The handler is recreated when the scope instance, the interaction source or the
                // updated-callbacks state changes; the or evaluates all three, so each comparison
                // is recorded.
                val handlerChanged = composerImpl.changedInstance(coroutineScope) or
                    composerImpl.changed(interactionSource) or
                    composerImpl.changed(updatedCallbacks)
                var handlerValue = composerImpl.rememberedValue()
                if (handlerChanged || handlerValue === empty) {
                    handlerValue = PressPointerHandler(coroutineScope, pressState, interactionSource, updatedCallbacks)
                    composerImpl.updateRememberedValue(handlerValue)
                }
                val handler = handlerValue as PointerInputEventHandler
                // The returned modifier carries the interaction source and the remembered handler;
                // the incoming modifier p1 is only type-checked.
                val pointerInput = PointerInputModifier(interactionSource, null, handler, 6)
                composerImpl.end(false)

                return pointerInput
            }
            2 -> {
                // The captures are swapped relative to their order in the secondary constructor:
                // capture2 holds the calculation and capture1 the modifier factory.
                val calculation = capture2 as () -> Any?
                val modifierFactory = capture1 as (Any?) -> Any?

                p1 as Modifier
                val composer = p2 as Composer
                p3 as Int

                val composerImpl = composer as ComposerImpl
                composerImpl.startReplaceGroup(759876635)

                var derivedValue = composerImpl.rememberedValue()
                val empty = Composer.Empty
                // The derived target state is created once from the calculation and never rebuilt.
                if (derivedValue === empty) {
                    derivedValue = ComposeRuntime.derivedStateOf(calculation)
                    composerImpl.updateRememberedValue(derivedValue)
                }
                val targetState = derivedValue as State

                var animatableValue = composerImpl.rememberedValue()
                // The Animatable starts at the target's offset as it stands when this slot is
                // first filled; the packed value is copied into a new Offset, and the visibility
                // threshold becomes its threshold offset.
                if (animatableValue === empty) {
                    val initialPacked = (targetState.value as Offset).packedValue
                    val initialOffset = Offset(initialPacked)
                    val converter = MagnifierDefaults.offsetConverter
                    val threshold = MagnifierDefaults.visibilityThreshold
                    val thresholdOffset = Offset(threshold)
                    animatableValue = Animatable(initialOffset, converter, thresholdOffset, 8)
                    composerImpl.updateRememberedValue(animatableValue)
                }
                val animatable = animatableValue as Animatable

                val animatableChanged = composerImpl.changedInstance(animatable)
                var effectValue = composerImpl.rememberedValue()
                if (animatableChanged || effectValue === empty) {
                    effectValue = MagnifierAnimationEffect(targetState, animatable, null)
                    composerImpl.updateRememberedValue(effectValue)
                }
                val effect = effectValue as (Any?, Any?) -> Any?
                ComposeRuntime.runEffect(composerImpl, Unit, effect)

                val animationState = animatable.internalState
                val stateChanged = composerImpl.changed(animationState)
                var valueLambda = composerImpl.rememberedValue()
                if (stateChanged || valueLambda === empty) {
                    // The factory receives a remembered lambda, rebuilt only when the animation
                    // state object changes, not a snapshot of the current offset.
                    valueLambda = StateValueLambda(animationState, 1)
                    composerImpl.updateRememberedValue(valueLambda)
                }
                val result = modifierFactory.invoke(valueLambda as () -> Any?) as Modifier

                composerImpl.end(false)

                return result
            }
            else -> {
                val text = capture1 as Spannable
                val intrinsicsRef = capture2 as ParagraphIntrinsicsRef

                val spanStyle = p1 as TextSpanStyle
                val start = p2 as Int
                val end = p3 as Int

                // Missing style parts fall back to FontWeight.normal, a style of 0 and a synthesis
                // of 65535 before the font is resolved.
                val fontFamily = spanStyle.fontFamily
                val fontWeight = spanStyle.fontWeight ?: FontWeight.normal
                val fontStyle = spanStyle.fontStyle?.value ?: 0
                val fontSynthesis = spanStyle.fontSynthesis?.value ?: 65535
                val intrinsics = intrinsicsRef.intrinsics as ParagraphIntrinsics
                val resolved = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve(fontFamily, fontWeight, fontStyle, fontSynthesis)

                val typeface: Typeface
                // A resolved value that is not immutable is wrapped in a TypefaceTracker linked to
                // the previous tracker, and that tracker becomes the intrinsics' current one, so
                // each such span adds one link to the chain.
                if (resolved !is ImmutableTypeface) {
                    val tracker = TypefaceTracker(resolved, intrinsics.typefaceTracker)
                    intrinsics.typefaceTracker = tracker
                    typeface = tracker.typeface as Typeface
                } else {
                    typeface = resolved.value as Typeface
                }

                // The span covers the captured text from start up to end.
                text.setSpan(CustomTypefaceSpan(typeface, 1), start, end, 33)

                return Unit
            }
        }
    }

    /**
     * Fixes kind 2 and stores modifierFactory as capture1 and calculation as capture2.
     */
    constructor(
        calculation: () -> Any?,
        modifierFactory: (Any?) -> Any?
    ) : this(2, modifierFactory, calculation)
}
