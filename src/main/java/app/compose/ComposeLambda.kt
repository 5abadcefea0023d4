/*
 * Packs three unrelated composable bodies into one three-argument function object, chosen by kind,
 * and casts up to four captured values back to the types that kind expects. Kind 0 checks a label
 * from a provider and renders a labelled item. Kind 1 returns a modifier that draws a blinking
 * text cursor only under several focus and selection conditions. Every other kind builds a
 * swipe-to-dismiss box holding a background row and an offset content row. Each kind reads and
 * writes remembered values through the composer in a fixed order, so every slot must be requested
 * at the same position on each recomposition.
 */
package app.compose

import app.compose.foundation.CursorDrawLambda
import app.compose.foundation.internal.Preconditions
import app.compose.foundation.layout.Arrangements
import app.compose.foundation.layout.BoxLayout
import app.compose.foundation.layout.BoxScope
import app.compose.foundation.layout.BoxWithConstraintsScope
import app.compose.foundation.layout.OffsetModifiers
import app.compose.foundation.layout.RowLayout
import app.compose.foundation.layout.RowScope
import app.compose.foundation.text.CursorBlinkEffect
import app.compose.foundation.text.TextFieldState
import app.compose.foundation.text.cursor.CursorAnimationState
import app.compose.material.DismissDirection
import app.compose.material.DismissOffsetLambda
import app.compose.material.DismissState
import app.compose.material.DismissValue
import app.compose.material.ResistanceConfig
import app.compose.material.SwipeToDismissDefaults
import app.compose.material.SwipeableElement
import app.compose.material.ThresholdLambda
import app.compose.material.composables.SwipeComposables
import app.compose.runtime.ComposeRuntime
import app.compose.runtime.Composer
import app.compose.runtime.ComposerImpl
import app.compose.runtime.internal.ComposableLambda
import app.compose.ui.Alignments
import app.compose.ui.ComposedModifiers
import app.compose.ui.Modifier
import app.compose.ui.WrappedModifier
import app.compose.ui.draw.DrawModifiers
import app.compose.ui.graphics.SolidColor
import app.compose.ui.node.UiNodeOps
import app.compose.ui.platform.Outlines
import app.compose.ui.platform.PlatformLocals
import app.compose.ui.platform.WindowInfoImpl
import app.compose.ui.text.SelectionRange
import app.compose.ui.text.input.OffsetMapping
import app.compose.ui.text.input.TextFieldValue
import app.compose.ui.unit.Constraints
import app.compose.ui.unit.LayoutDirection

/**
 * What capture1 to capture4 mean depends on kind; pairing a kind with captures of other types
 * fails with a ClassCastException at the first cast.
 */
class ComposeLambda(
    private val capture1: Any?,
    private val capture2: Any?,
    private val capture3: Any?,
    private val capture4: Any?,
    private val kind: Int
) : (Any?, Any?, Any?) -> Any? {
    override operator fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?
    ): Any? {
        when (kind) {
            0 -> {
                val labelProvider = capture1 as (Any?, Any?) -> Any?
                capture2 as ItemsScope
                val content = capture3 as (Any?, Any?, Any?) -> Any?
                val onClick = capture4 as () -> Any?
                val item = p1 as ItemLayout
                val composer = p2 as Composer
                var changedFlags = p3 as Int

                // When bits 1–2 are both zero, the caller did not say whether item changed, so the
                // composer compares it with its stored value: 0b100 marks it changed, 0b10
                // unchanged.
                if ((changedFlags and 0b110) == 0)
                    changedFlags = changedFlags or if ((composer as ComposerImpl).changed(item)) 0b100 else 0b10

                val composerImpl = composer as ComposerImpl
                // Bit 0 forces execution; the other bits tell whether the parameters changed.
                if (composerImpl.shouldExecute(changedFlags and 0b1, (changedFlags and 0b10011) != 0b10010)) {
                    val label = labelProvider.invoke(composer, 0) as String
                    // A blank label, whether empty or all whitespace, raises
                    // IllegalArgumentException before anything is rendered.
                    if (label.isBlank()) {
                        Preconditions.throwIllegalArgumentException("Label must not be blank")
                    }
                    // Shifting left by 9 and masking with 0b1110000000000 moves item's change bits
                    // 1–3 to bits 10–12 and drops all other bits, the force bit included; an item
                    // flag of 0b100 becomes 2048, bit 11.
                    LabeledItem.render(label, true, item, content, onClick, composer, (changedFlags shl 0b1001) and 0b1110000000000)
                } else composerImpl.skipToGroupEnd()

                return Unit
            }
            1 -> {
                val cursorBrush = capture1 as SolidColor
                val state = capture2 as TextFieldState
                val value = capture3 as TextFieldValue
                val selection = value.selection
                val offsetMapping = capture4 as OffsetMapping

                val modifier = p1 as Modifier
                val composer = p2 as Composer
                p3 as Int

                val composerImpl = composer as ComposerImpl
                // Opens the group for the whole cursor body; the last end(false) before the return
                // closes it.
                composerImpl.startReplaceGroup(-84507373)
                val blinkEnabled = composerImpl.consume(PlatformLocals.cursorBlinkEnabled) as Boolean
                val blinkChanged = composerImpl.changed(blinkEnabled)
                // The cursor animation state is remembered and rebuilt only when the blink setting
                // read from the composition locals differs from the one recorded last time.
                var animationStateValue = composerImpl.rememberedValue()
                if (blinkChanged || animationStateValue === Composer.Empty) {
                    animationStateValue = CursorAnimationState(blinkEnabled)
                    composerImpl.updateRememberedValue(animationStateValue)
                }
                val animationState = animationStateValue as CursorAnimationState
                // A packed color value of 16 marks an unspecified brush color.
                val brushSpecified = cursorBrush.value != 16L

                val result: Modifier
                // The cursor is drawn only when the window is focused, the field has focus, the
                // selection is collapsed and the brush color is specified; if any of these is
                // false, the empty branch runs.
                if ((composerImpl.consume(PlatformLocals.windowInfo) as WindowInfoImpl).focusedState.value as Boolean
                    && state.hasFocus() && SelectionRange.isCollapsed(selection) && brushSpecified) {
                    // Each branch opens its own replace group, so the remembered slots of the
                    // drawing branch are never matched against the empty branch when the condition
                    // flips.
                    composerImpl.startReplaceGroup(-707487962)
                    val text = value.annotatedString
                    val selectionKey = SelectionRange(selection)
                    val animationChanged = composerImpl.changedInstance(animationState)
                    var blinkBlock = composerImpl.rememberedValue()
                    if (animationChanged || blinkBlock === Composer.Empty) {
                        blinkBlock = CursorBlinkEffect(animationState, null)
                        composerImpl.updateRememberedValue(blinkBlock)
                    }
                    // The blink effect is keyed on the text and the selection, so typing or moving
                    // the caret restarts it; the effect block itself is rebuilt only when the
                    // animation state instance changes.
                    ComposeRuntime.launchedEffect(text, selectionKey, blinkBlock as (Any?, Any?) -> Any?, composerImpl)

                    // The non-short-circuit or runs every changed call, so each of the five values
                    // is recorded even after an earlier one has already been found to differ.
                    val drawChanged = composerImpl.changedInstance(animationState) or
                        composerImpl.changedInstance(offsetMapping) or
                        composerImpl.changed(value) or
                        composerImpl.changedInstance(state) or
                        composerImpl.changed(cursorBrush)
                    var drawBlock = composerImpl.rememberedValue()
                    if (drawChanged || drawBlock === Composer.Empty) {
                        val cursorDraw = CursorDrawLambda(animationState, offsetMapping, value, state, cursorBrush, 1)
                        composerImpl.updateRememberedValue(cursorDraw)
                        drawBlock = cursorDraw
                    }
                    // The remembered draw block, rebuilt whenever any of its five inputs changes,
                    // is attached to the incoming modifier.
                    result = DrawModifiers.drawWithContent(modifier, drawBlock as (Any?) -> Any?)
                    composerImpl.end(false)
                } else {
                    // An empty group keeps the slot structure balanced, and the bare Modifier is
                    // returned in place of the incoming one.
                    composerImpl.startReplaceGroup(-705473241)
                    composerImpl.end(false)
                    result = Modifier
                }
                composerImpl.end(false)

                return result
            }
            else -> {
                val directions = capture1 as Set<Any?>
                val onDismiss = capture2 as (Any?) -> Any?
                val dismissState = capture3 as DismissState
                val background = SwipeComposables.defaultBackground
                val dismissContent = capture4 as ComposableLambda

                val scope = p1 as BoxWithConstraintsScope
                val composer = p2 as Composer
                var changedFlags = p3 as Int

                if ((changedFlags and 0b110) == 0)
                    // Same change inference as kind 0, applied to the constraints scope.
                    changedFlags = changedFlags or if ((composer as ComposerImpl).changed(scope)) 0b100 else 0b10

                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changedFlags and 0b1, (changedFlags and 0b10011) != 0b10010)) {
                    // The largest width allowed by the surrounding constraints is how far a swipe
                    // travels to reach each dismissed anchor.
                    val width = Constraints.maxWidth(scope.constraints)
                    val isRtl = composerImpl.consume(PlatformLocals.layoutDirection) == LayoutDirection.Rtl
                    // Offset 0 always maps to Default, and each allowed direction adds the full
                    // width on its side: with a width of 300, StartToEnd alone gives {0: Default,
                    // 300: DismissedToEnd}, and EndToStart also adds -300: DismissedToStart.
                    val anchors = linkedMapOf(Pair(0f, DismissValue.Default))
                    if (directions.contains(DismissDirection.StartToEnd)) {
                        anchors[width] = DismissValue.DismissedToEnd
                    }
                    if (directions.contains(DismissDirection.EndToStart)) {
                        anchors[-width] = DismissValue.DismissedToStart
                    }

                    // The threshold lambda is remembered and recreated only when onDismiss
                    // compares as changed.
                    val onDismissChanged = composerImpl.changed(onDismiss)
                    var thresholdsValue = composerImpl.rememberedValue()
                    if (onDismissChanged || thresholdsValue === Composer.Empty) {
                        thresholdsValue = ThresholdLambda(onDismiss, 0)
                        composerImpl.updateRememberedValue(thresholdsValue)
                    }
                    val thresholds = thresholdsValue as (Any?, Any?) -> Any?
                    val resistanceStart = if (directions.contains(DismissDirection.EndToStart)) 10f else 20f
                    val resistanceEnd = if (directions.contains(DismissDirection.StartToEnd)) 10f else 20f
                    // Swiping is enabled only while the current value is Default, so an item that
                    // is already dismissed cannot be swiped again until its state returns to
                    // Default.
                    val enabled = dismissState.currentValueState.value == DismissValue.Default
                    val resistance = ResistanceConfig(width, resistanceStart, resistanceEnd)
                    val velocityThreshold = SwipeToDismissDefaults.velocityThreshold
                    val element = SwipeableElement(anchors, dismissState, resistance, thresholds, velocityThreshold, enabled, isRtl)
                    val swipeModifier = WrappedModifier(element)

                    // Outer box node.
                    val boxPolicy = BoxLayout.measurePolicy(Alignments.topStart, false)
                    // Each of the three nodes follows the same sequence: read the key hash, locals
                    // and materialized modifier; start a reusable node; create it when inserting
                    // or reuse the existing one; then set policy, locals, key hash and modifier.
                    val boxKeyHash = ComposeRuntime.currentCompositeKeyHash(composer)
                    val boxLocals = composerImpl.currentCompositionLocalMap()
                    val boxModifier = ComposedModifiers.materialize(composer, swipeModifier)
                    val nodeFactory = UiNodeOps.nodeFactory
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    val setMeasurePolicy = UiNodeOps.setMeasurePolicy
                    ComposeRuntime.updateNode(composer, boxPolicy, setMeasurePolicy)
                    val setCompositionLocals = UiNodeOps.setCompositionLocals
                    ComposeRuntime.updateNode(composer, boxLocals, setCompositionLocals)
                    val setCompositeKeyHash = UiNodeOps.setCompositeKeyHash
                    // The key hash is written only on insert or when the remembered hash differs,
                    // which avoids a redundant update on every recomposition.
                    if (composerImpl.inserting || composerImpl.rememberedValue() != boxKeyHash) {
                        Outlines.updateCompositeKeyHash(boxKeyHash, composerImpl, boxKeyHash, setCompositeKeyHash)
                    }
                    val setModifier = UiNodeOps.setModifier
                    ComposeRuntime.updateNode(composer, boxModifier, setModifier)

                    // Background row.
                    val backgroundModifier = BoxScope.instance.matchParentSize()
                    // Both rows use start arrangement and top alignment, and the background row
                    // fills the box through matchParentSize.
                    val rowArrangement = Arrangements.start
                    val rowAlignment = Alignments.top
                    val backgroundPolicy = RowLayout.measurePolicy(rowArrangement, rowAlignment, composer, 0)
                    val backgroundKeyHash = ComposeRuntime.currentCompositeKeyHash(composer)
                    val backgroundLocals = composerImpl.currentCompositionLocalMap()
                    val backgroundNodeModifier = ComposedModifiers.materialize(composer, backgroundModifier)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    ComposeRuntime.updateNode(composer, backgroundPolicy, setMeasurePolicy)
                    ComposeRuntime.updateNode(composer, backgroundLocals, setCompositionLocals)
                    if (composerImpl.inserting || composerImpl.rememberedValue() != backgroundKeyHash) {
                        Outlines.updateCompositeKeyHash(backgroundKeyHash, composerImpl, backgroundKeyHash, setCompositeKeyHash)
                    }
                    ComposeRuntime.updateNode(composer, backgroundNodeModifier, setModifier)
                    val rowScope = RowScope.instance
                    // The default background is emitted in the row scope with flags 6, and
                    // end(true) then closes the background node, so the content row that follows
                    // becomes its sibling inside the box.
                    background.invoke(rowScope, composer, 6)
                    composerImpl.end(true)

                    // Dismissable content row, shifted by the swipe offset.
                    val stateChanged = composerImpl.changed(dismissState)
                    // The offset lambda is rebuilt only when dismissState compares as changed.
                    var offsetValue = composerImpl.rememberedValue()
                    if (stateChanged || offsetValue === Composer.Empty) {
                        offsetValue = DismissOffsetLambda(dismissState, 0)
                        composerImpl.updateRememberedValue(offsetValue)
                    }
                    val contentModifier = OffsetModifiers.offset(Modifier, offsetValue as (Any?) -> Any?)
                    val contentPolicy = RowLayout.measurePolicy(rowArrangement, rowAlignment, composer, 0)
                    val contentKeyHash = ComposeRuntime.currentCompositeKeyHash(composer)
                    val contentLocals = composerImpl.currentCompositionLocalMap()
                    val contentNodeModifier = ComposedModifiers.materialize(composer, contentModifier)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(nodeFactory)
                    } else {
                        composerImpl.useNode()
                    }
                    ComposeRuntime.updateNode(composer, contentPolicy, setMeasurePolicy)
                    ComposeRuntime.updateNode(composer, contentLocals, setCompositionLocals)
                    if (composerImpl.inserting || composerImpl.rememberedValue() != contentKeyHash) {
                        Outlines.updateCompositeKeyHash(contentKeyHash, composerImpl, contentKeyHash, setCompositeKeyHash)
                    }
                    ComposeRuntime.updateNode(composer, contentNodeModifier, setModifier)
                    // The caller's content is emitted inside the offset row with flags 6.
                    dismissContent.invoke(rowScope, composer, 6)
                    composerImpl.end(true)
                    // The first end closes the content row and the second closes the outer box,
                    // balancing the two nodes still open.
                    composerImpl.end(true)
                } else composerImpl.skipToGroupEnd()

                return Unit
            }
        }
    }

    /**
     * Fixes kind 2, the swipe-to-dismiss body, and keeps the captures in the order in which the
     * else branch casts them.
     */
    constructor(
        directions: Set<*>,
        onDismiss: (Any?) -> Any?,
        dismissState: DismissState,
        dismissContent: ComposableLambda
    ) : this(directions, onDismiss, dismissState, dismissContent, 2)
}
