/*
 * Builds one of three composable UI fragments by hand through the composer held in TabState,
 * choosing the fragment by kind: a scrollable column that hosts a caller's content block, a URL
 * manager panel, or a dialog body. Every layout node follows the same sequence: start a reusable
 * node, create it on first insertion or reuse it otherwise, push its measure policy, locals, key
 * hash and modifier, emit its children, then close it with end(true). Remembered callbacks and
 * optional sections sit inside startReplaceGroup/end(false) brackets. The three constructor slots
 * carry different objects for each kind, and invoke casts them to match.
 */
package app.ui.compose

import app.actions.ModelAction
import app.actions.UrlListSlot
import app.browser.BrowserTabFragment
import app.browser2.BrowserNavAction
import app.browser2.ScrollPosition
import app.callback.ButtonLabelLambda
import app.callback.FeedbackHintLambda
import app.checks.Errors
import app.cloud.ui.Alignments
import app.cloud.ui.BaseModifier
import app.cloud.ui.Materializer
import app.cloud.ui.UiModifier
import app.draw.Clipping
import app.filter.FilterItem
import app.font.FontWeights
import app.graphics.BasicShapes
import app.graphics.Palette
import app.graphics.TintFilter
import app.input.KeyboardSettings
import app.lambdas.ComposableBlock
import app.lambdas.ComposableBlocks
import app.material.MaterialText
import app.material.Separator
import app.node.UiNodeSetters
import app.shape.Corners
import app.state.ComposeScope
import app.state.ComposerOps
import app.state.ObservableValue
import app.state.RefreshState
import app.state.Remembered
import app.state.TabState
import app.text.TextAlignment
import app.theme.TornColors
import app.units.Units
import app.urls.UrlList
import app.util.AppPreferences
import app.util.Callback
import app.util.Function0
import app.util.Function1
import app.widgets.IconTextButton
import app.work.Arrangements
import app.work.ColumnLayout
import app.work.ColumnScopeImpl
import app.work.RowLayout
import app.work.SlotRange
import app.work.WeightElement
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.model.BrowserViewModel

/**
 * The meaning of payload, secondary and extra depends on kind. Kind 0 expects a UiModifier, a
 * ScrollPosition and a ComposableBlock. Kind 1 expects a BrowserViewModel, a RefreshState and an
 * ObservableValue. Any other kind expects a DialogContent and two Function1 callbacks. A
 * mismatched object fails with ClassCastException as soon as that branch runs.
 */
class BrowserScreenLambda(
    val payload: Any?,
    val secondary: Any?,
    val extra: Any?,
    val kind: Int
) : Callback {
    /**
     * p1 must be a ComposeScope that is also a TabState, and p2 must be a Number holding the
     * change flags. The result is Unit for every kind, whether the branch composed or skipped.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> { // Scrollable column that hosts the passed content block
                val scope = p1 as ComposeScope
                val flags = (p2 as Number).toInt()
                val tabState = scope as TabState
                // The low bit of flags and a test of whether the low two bits differ from 2 decide
                // between composing and skipping. For example, flags = 2 gives (2 and 1) = 0 and
                // (2 and 3) == 2, so both arguments report no change, and shouldExecute may send
                // control to skipToGroupEnd.
                if (tabState.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // The modifier chain starts from the caller's payload: padding with 0 and
                    // MenuMetrics.verticalMargin, then widthMin, then verticalScroll bound to the
                    // shared ScrollPosition. The order matters, because each call wraps the result
                    // of the previous one.
                    val maxSize = SlotRange.paddingAxes(payload as UiModifier, 0f, MenuMetrics.verticalMargin, 1)
                    val measurePolicy = SlotRange.widthMin(maxSize)
                    val emphasizedShape = BrowserNavAction.verticalScroll(measurePolicy, secondary as ScrollPosition)
                    val browserTabLambda = extra as ComposableBlock
                    val makeNode = ColumnLayout.measurePolicy(Arrangements.columnTop, Alignments.listHorizontal, scope, 0)
                    // The key hash is read before the node starts, so it reflects this call's
                    // position in the composition rather than the node's own position.
                    val measurePolicyFactory = ComposerOps.currentKeyHash(scope)
                    val appfn = tabState.currentLocalMap()
                    // Materializing turns the modifier chain into the form the node setter
                    // accepts. It needs the scope, so it runs during composition, just before the
                    // node is opened.
                    val loadResult = Materializer.materialize(scope, emphasizedShape)
                    val factory = UiNodeSetters.constructor
                    // A node must be started before any ComposerOps.update call. The updates write
                    // to whichever node is current, so moving them above this line would set
                    // values on the enclosing node instead.
                    tabState.startReusableNode()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, makeNode, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, appfn, UiNodeSetters.setLocals)
                    val setKeyHash = UiNodeSetters.setKeyHash
                    // The key hash is written only when the node is new or the remembered hash
                    // differs from the current one. This skips a redundant setter call on
                    // recomposition when nothing moved.
                    if (tabState.inserting || tabState.rememberedValue() != measurePolicyFactory) {
                        AppPreferences.applyKeyHash(measurePolicyFactory, tabState, measurePolicyFactory, setKeyHash)
                    }
                    ComposerOps.update(scope, loadResult, UiNodeSetters.setModifier)
                    // The content block runs after the modifier is set and before end(true), so
                    // anything it emits becomes a child of this column. It receives the shared
                    // column scope instance.
                    browserTabLambda.invoke(ColumnScopeImpl.instance, scope, 6)
                    // end(true) closes the node that startReusableNode opened. Each reusable node
                    // in this file is matched by exactly one end(true).
                    tabState.end(true)
                } else tabState.skipToGroupEnd()
            }
            1 -> { // URL manager panel: header, filtered URL list and action row
                val scope = p1 as ComposeScope
                val flags = (p2 as Number).toInt()
                val tabState = scope as TabState
                // The branch composes unless the low two bits of flags equal 2 and the composer is
                // skipping. For example, flags = 6 gives (6 and 3) = 2, so the body runs only when
                // isSkipping() is false.
                if ((flags and 3) != 2 || !tabState.isSkipping()) {
                    val base = BaseModifier.instance
                    val rowVertical = Alignments.rowVertical
                    val listHorizontal = Alignments.listHorizontal
                    val inner = androidx.compose.foundation.layout.b_2.m(base)
                    val padded = SlotRange.paddingAxes(inner, 15f, 0f, 2)
                    // The outer panel gets the card background clipped to 10-unit rounded corners,
                    // drawn over the padded modifier.
                    val border = BrowserNavAction.background(padded, TornColors.cardBackground, Corners.rounded(10f))
                    val vm = payload as BrowserViewModel
                    val refreshState: ObservableValue = secondary as RefreshState
                    val tabRefresh = extra as ObservableValue
                    val factory = UiNodeSetters.constructor

                    // Outer column
                    val panelPolicy = ColumnLayout.measurePolicy(Arrangements.columnTop, listHorizontal, scope, 0)
                    val panelHash = tabState.compositeKeyHash
                    val panelLocals = tabState.currentLocalMap()
                    val panelModifier = Materializer.materialize(scope, border)
                    tabState.startReusableNode()
                    // This folds the 64-bit key hash into an Int by XOR-ing its high 32 bits into
                    // its low 32. For example, 0x0000000100000002 becomes 2 xor 1 = 3. The same
                    // fold appears for every node below.
                    val panelKey = (panelHash xor (panelHash ushr 32)).toInt()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, panelPolicy, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, panelLocals, UiNodeSetters.setLocals)
                    ComposerOps.update(scope, panelKey, UiNodeSetters.setKeyHash)
                    // onInit runs after the key hash is set and before the modifier, and every
                    // node in kinds 1 and else uses this same order.
                    ComposerOps.initialize(scope, UiNodeSetters.onInit)
                    ComposerOps.update(scope, panelModifier, UiNodeSetters.setModifier)

                    // Header row with title and close icon
                    val header = SlotRange.paddingSides(
                        androidx.compose.foundation.layout.b_2.b(base, 1.0f), 20f, 15f, 20f, 10f
                    )
                    val headerPolicy = RowLayout.measurePolicy(Arrangements.rowStart, rowVertical, scope, 0)
                    val headerHash = tabState.compositeKeyHash
                    val headerLocals = tabState.currentLocalMap()
                    val headerModifier = Materializer.materialize(scope, header)
                    tabState.startReusableNode()
                    val headerKey = (headerHash xor (headerHash ushr 32)).toInt()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, headerPolicy, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, headerLocals, UiNodeSetters.setLocals)
                    ComposerOps.update(scope, headerKey, UiNodeSetters.setKeyHash)
                    ComposerOps.initialize(scope, UiNodeSetters.onInit)
                    ComposerOps.update(scope, headerModifier, UiNodeSetters.setModifier)
                    // The header title is drawn in the primary color at 16 sp with emphasis
                    // weight. The trailing integers are passed through to MaterialText.render
                    // unchanged.
                    MaterialText.render(
                        "URL manager", null, TornColors.primary, Units.sp(16), FontWeights.emphasis, 0L, null, 0L, 0,
                        false, 0, 0, null, scope, 200070, 131026
                    )
                    val weight = 1.0
                    // The weight is the constant 1.0, so weightSign is 1 and the illegalArgument
                    // branch is not reached here. The footer check further down reuses the same
                    // weightSign.
                    val weightSign = if (weight > 0.0) 1 else if (weight == 0.0) 0 else -1
                    if (weightSign <= 0) {
                        Errors.illegalArgument("invalid weight; must be greater than zero")
                    }
                    // A weighted spacer separates the title from the close icon inside the header
                    // row.
                    SlotRange.spacer(scope, WeightElement(1.0f, true))
                    val closeIcon = android.support.v4.media.session.a_2.w(2131231149, scope, 6)
                    val tint = TintFilter(TornColors.secondaryBackground, 5)
                    val iconSize = androidx.compose.foundation.layout.b_2.h(base, 20f)
                    val iconModifier = SlotRange.paddingSidesDefault(iconSize, 0f, 0f, 0f, 0f, 13)
                    // Each replace group uses its own fixed integer key. The remember logic inside
                    // it can therefore find its slot again on recomposition.
                    tabState.startReplaceGroup(-1868687384)
                    val closeChanged = tabState.changedInstance(vm)
                    var closeAction = tabState.rememberedValue()
                    // The close action is rebuilt when the view-model instance changes or nothing
                    // is remembered yet. Remembered.empty marks an unfilled slot. Otherwise the
                    // same ModelAction object is reused across recompositions.
                    if (closeChanged || closeAction === Remembered.empty) {
                        closeAction = ModelAction(vm, 1)
                        tabState.updateRememberedValue(closeAction)
                    }
                    val onClose = closeAction as Function0
                    tabState.end(false)
                    // The icon is tinted with the secondary background color and sized through
                    // iconModifier. The clickable wrapper calls onClose when tapped.
                    BrowserNavAction.image(
                        closeIcon, "Close URL Manager",
                        BrowserNavAction.clickable(iconModifier, false, null, onClose, 15),
                        null, null, 0.0f, tint, scope, 1572920, 56
                    )
                    // This closes the header row, so the list column that follows becomes a
                    // sibling of the header inside the outer column.
                    tabState.end(true)

                    // List column
                    val listArea = SlotRange.paddingSymmetric(androidx.compose.foundation.layout.b_2.b(base, 1.0f), 20f, 0f)
                    val listPolicy = ColumnLayout.measurePolicy(Arrangements.columnTop, listHorizontal, scope, 0)
                    val listHash = tabState.compositeKeyHash
                    val listKey = (listHash xor (listHash ushr 32)).toInt()
                    val listLocals = tabState.currentLocalMap()
                    val listModifier = Materializer.materialize(scope, listArea)
                    tabState.startReusableNode()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, listPolicy, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, listLocals, UiNodeSetters.setLocals)
                    ComposerOps.update(scope, listKey, UiNodeSetters.setKeyHash)
                    ComposerOps.initialize(scope, UiNodeSetters.onInit)
                    ComposerOps.update(scope, listModifier, UiNodeSetters.setModifier)
                    // The URL list comes from the current value of the RefreshState, which must be
                    // a List. An empty list yields no items.
                    val urls = refreshState.value as List<*>
                    tabState.startReplaceGroup(-1868672312)
                    var filterSlot = tabState.rememberedValue()
                    // The filter callback is created once, on the first composition, and then
                    // reused. Unlike the click actions, it does not depend on the view model.
                    if (filterSlot === Remembered.empty) {
                        filterSlot = androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.b_2(
                            13, 0.toByte()
                        )
                        tabState.updateRememberedValue(filterSlot)
                    }
                    val urlFilter = filterSlot as Callback
                    tabState.end(false)
                    // Every FilterItem shares the same remembered filter callback. Only the URL
                    // differs from item to item.
                    val items = urls.map { FilterItem(it, urlFilter) }
                    tabState.startReplaceGroup(-1868665498)
                    var searchSlot = tabState.rememberedValue()
                    if (searchSlot === Remembered.empty) {
                        // The search text starts as an empty mutable state. It is remembered so
                        // that the UrlListSlot blocks below receive the same state object on every
                        // recomposition.
                        searchSlot = ComposerOps.mutableStateOf("")
                        tabState.updateRememberedValue(searchSlot)
                    }
                    val search = searchSlot as RefreshState
                    tabState.end(false)
                    val tab = vm.currentBrowserTabFragment.value as BrowserTabFragment?
                    // The current tab's URL without the server base
                    search.value = if (tab != null) tab.currentUrl().replace(vm.serverService.baseUrl(), "") else ""

                    val innerPolicy = ColumnLayout.measurePolicy(Arrangements.columnTop, listHorizontal, scope, 0)
                    val innerHash = tabState.compositeKeyHash
                    val innerKey = (innerHash xor (innerHash ushr 32)).toInt()
                    val innerLocals = tabState.currentLocalMap()
                    val innerModifier = Materializer.materialize(scope, base)
                    tabState.startReusableNode()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, innerPolicy, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, innerLocals, UiNodeSetters.setLocals)
                    ComposerOps.update(scope, innerKey, UiNodeSetters.setKeyHash)
                    ComposerOps.initialize(scope, UiNodeSetters.onInit)
                    ComposerOps.update(scope, innerModifier, UiNodeSetters.setModifier)
                    // Both slot blocks are remembered under distinct keys and share the view model
                    // and the search state, passed in opposite order to UrlListSlot.
                    UrlList.render(
                        items,
                        ComposableBlocks.remember(-1359283028, UrlListSlot(vm, search), scope),
                        ComposableBlocks.remember(78190663, UrlListSlot(search, vm), scope),
                        scope, 432
                    )
                    // Two end(true) calls close first the inner column and then the list column.
                    // The separator that follows therefore lands directly in the outer panel
                    // column.
                    tabState.end(true)
                    tabState.end(true)
                    Separator.render(null, TornColors.divider, 1f, 0.0f, scope, 432)

                    // Action row
                    val footer = SlotRange.paddingSymmetric(androidx.compose.foundation.layout.b_2.b(base, 1.0f), 15f, 10f)
                    val footerPolicy = RowLayout.measurePolicy(Arrangements.rowStart, rowVertical, scope, 0)
                    val footerHash = tabState.compositeKeyHash
                    val footerKey = (footerHash xor (footerHash ushr 32)).toInt()
                    val footerLocals = tabState.currentLocalMap()
                    val footerModifier = Materializer.materialize(scope, footer)
                    tabState.startReusableNode()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, footerPolicy, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, footerLocals, UiNodeSetters.setLocals)
                    ComposerOps.update(scope, footerKey, UiNodeSetters.setKeyHash)
                    ComposerOps.initialize(scope, UiNodeSetters.onInit)
                    ComposerOps.update(scope, footerModifier, UiNodeSetters.setModifier)
                    // The first footer action is a ModelAction with selector 2, rebuilt only when
                    // the view-model instance changes.
                    tabState.startReplaceGroup(-1868506687)
                    val firstChanged = tabState.changedInstance(vm)
                    var firstAction = tabState.rememberedValue()
                    if (firstChanged || firstAction === Remembered.empty) {
                        firstAction = ModelAction(vm, 2)
                        tabState.updateRememberedValue(firstAction)
                    }
                    val onFirst = firstAction as Function0
                    tabState.end(false)
                    val firstLabel = androidx.room.I_2.G(scope, 2131951685)
                    val actionText = TornColors.actionText
                    // The button gets the remembered action, a fixed icon id, the label obtained
                    // just above, the action-text color and 14 sp text.
                    IconTextButton.render(onFirst, 2131231150, firstLabel, actionText, Units.sp(14), scope, 27696)
                    if (weightSign <= 0) {
                        Errors.illegalArgument("invalid weight; must be greater than zero")
                    }
                    // This weighted spacer sits between the two footer buttons.
                    SlotRange.spacer(scope, WeightElement(1.0f, true))
                    tabState.startReplaceGroup(-1868488776)
                    // The non-short-circuit `or` makes both change checks run on every
                    // composition, even when the first one already reports a change. The action is
                    // rebuilt when either tabRefresh or the view model changes.
                    val secondChanged = tabState.changed(tabRefresh) or tabState.changedInstance(vm)
                    var secondAction = tabState.rememberedValue()
                    if (secondChanged || secondAction === Remembered.empty) {
                        secondAction = androidx.credentials.playservices.controllers.identityauth.getsigninintent.a_2(
                            16, vm, tabRefresh
                        )
                        tabState.updateRememberedValue(secondAction)
                    }
                    val onSecond = secondAction as Function0
                    tabState.end(false)
                    IconTextButton.render(
                        onSecond, 2131231151, androidx.room.I_2.G(scope, 2131951689), actionText, Units.sp(14), scope,
                        27696
                    )
                    // These calls close the footer row and then the outer panel column, matching
                    // the two nodes still open at this point.
                    tabState.end(true)
                    tabState.end(true)
                } else tabState.skipToGroupEnd()
            }
            else -> { // Dialog body: title, message, optional inputs, content and buttons
                val scope = p1 as ComposeScope
                val flags = (p2 as Number).toInt()
                val tabState = scope as TabState
                // The dialog branch uses the same skip rule as the URL panel: it skips only when
                // the low two bits of flags equal 2 and the composer is skipping.
                if ((flags and 3) != 2 || !tabState.isSkipping()) {
                    val base = BaseModifier.instance
                    val rowVertical = Alignments.rowVertical
                    val dialogSize = androidx.compose.foundation.layout.b_2.k(androidx.compose.foundation.layout.b_2.c, 500f)
                    val center = Arrangements.center
                    val dialogHorizontal = Alignments.dialogHorizontal
                    // onTap is wired to the feedback input, and onDismiss to the number input,
                    // each as the second argument of TextInput.render.
                    val content = payload as DialogContent
                    val onTap = secondary as Function1
                    val onDismiss = extra as Function1
                    val factory = UiNodeSetters.constructor

                    // The dialog column uses centered arrangement and the dialog horizontal
                    // alignment. Its modifier is the dialogSize chain built above.
                    val dialogPolicy = ColumnLayout.measurePolicy(center, dialogHorizontal, scope, 54)
                    val dialogHash = tabState.compositeKeyHash
                    val dialogKey = (dialogHash xor (dialogHash ushr 32)).toInt()
                    val dialogLocals = tabState.currentLocalMap()
                    val dialogModifier = Materializer.materialize(scope, dialogSize)
                    tabState.startReusableNode()
                    if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                    ComposerOps.update(scope, dialogPolicy, UiNodeSetters.setMeasurePolicy)
                    ComposerOps.update(scope, dialogLocals, UiNodeSetters.setLocals)
                    ComposerOps.update(scope, dialogKey, UiNodeSetters.setKeyHash)
                    ComposerOps.initialize(scope, UiNodeSetters.onInit)
                    ComposerOps.update(scope, dialogModifier, UiNodeSetters.setModifier)

                    // The replace group opens and closes whether or not the title shows. The title
                    // can then appear or disappear between compositions without shifting the
                    // groups that follow.
                    tabState.startReplaceGroup(-284774473)
                    // The title row is drawn only when the title is not the empty string.
                    val hasTitle = "" != content.title
                    val flat = BasicShapes.flat
                    if (hasTitle) {
                        val titleWidth = androidx.compose.foundation.layout.b_2.b(base, 1.0f)
                        // Only the title's top corners get a 5-unit radius, and the negative
                        // button clip below uses the mirrored radii (0, 0, 5, 5).
                        val titleClip = Clipping.clip(titleWidth, Corners.rounded(5f, 5f, 0f, 0f))
                        val titleArea = BrowserNavAction.background(titleClip, TornColors.primary, flat)
                        val titlePolicy = RowLayout.measurePolicy(center, rowVertical, scope, 6)
                        val titleHash = tabState.compositeKeyHash
                        val titleKey = (titleHash xor (titleHash ushr 32)).toInt()
                        val titleLocals = tabState.currentLocalMap()
                        val titleModifier = Materializer.materialize(scope, titleArea)
                        tabState.startReusableNode()
                        if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                        ComposerOps.update(scope, titlePolicy, UiNodeSetters.setMeasurePolicy)
                        ComposerOps.update(scope, titleLocals, UiNodeSetters.setLocals)
                        ComposerOps.update(scope, titleKey, UiNodeSetters.setKeyHash)
                        ComposerOps.initialize(scope, UiNodeSetters.onInit)
                        ComposerOps.update(scope, titleModifier, UiNodeSetters.setModifier)
                        // The title is drawn in the accent color at 20 sp with emphasis weight. It
                        // uses symmetric padding of 10 and 20 and TextAlignment(3).
                        StyledText.render(
                            content.title, SlotRange.paddingSymmetric(base, 10f, 20f), Palette.accent, Units.sp(20),
                            FontWeights.emphasis, 0L, TextAlignment(3), 0L, 0, false, 0, 0, null, scope, 1597872, 0,
                            261032
                        )
                        tabState.end(true)
                    }
                    tabState.end(false)

                    tabState.startReplaceGroup(-284749502)
                    // The message row appears only for a non-empty message. It uses the secondary
                    // background and 20-unit padding on all sides.
                    if ("" != content.message) {
                        val messageArea = BrowserNavAction.background(
                            androidx.compose.foundation.layout.b_2.b(base, 1.0f), TornColors.secondaryBackground, flat
                        )
                        val messagePolicy = RowLayout.measurePolicy(center, rowVertical, scope, 6)
                        val messageHash = tabState.compositeKeyHash
                        val messageLocals = tabState.currentLocalMap()
                        val messageModifier = Materializer.materialize(scope, messageArea)
                        tabState.startReusableNode()
                        val messageKey = (messageHash xor (messageHash ushr 32)).toInt()
                        if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                        ComposerOps.update(scope, messagePolicy, UiNodeSetters.setMeasurePolicy)
                        ComposerOps.update(scope, messageLocals, UiNodeSetters.setLocals)
                        ComposerOps.update(scope, messageKey, UiNodeSetters.setKeyHash)
                        ComposerOps.initialize(scope, UiNodeSetters.onInit)
                        ComposerOps.update(scope, messageModifier, UiNodeSetters.setModifier)
                        StyledText.render(
                            content.message, SlotRange.paddingAll(base, 20f), TornColors.messageText, Units.sp(14), null,
                            0L, TextAlignment(3), 0L, 0, false, 0, 0, null, scope, 25008, 0, 261096
                        )
                        tabState.end(true)
                    }
                    tabState.end(false)

                    tabState.startReplaceGroup(-284728469)
                    // The feedback input is shown only when content.feedback is true. It starts
                    // from an empty string, and its hint comes from a remembered
                    // FeedbackHintLambda over the same content.
                    if (content.feedback) {
                        val feedbackArea = BrowserNavAction.background(
                            androidx.compose.foundation.layout.b_2.b(base, 1.0f), TornColors.secondaryBackground, flat
                        )
                        val feedbackPolicy = RowLayout.measurePolicy(center, rowVertical, scope, 6)
                        val feedbackHash = tabState.compositeKeyHash
                        val feedbackKey = (feedbackHash xor (feedbackHash ushr 32)).toInt()
                        val feedbackLocals = tabState.currentLocalMap()
                        val feedbackModifier = Materializer.materialize(scope, feedbackArea)
                        tabState.startReusableNode()
                        if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                        ComposerOps.update(scope, feedbackPolicy, UiNodeSetters.setMeasurePolicy)
                        ComposerOps.update(scope, feedbackLocals, UiNodeSetters.setLocals)
                        ComposerOps.update(scope, feedbackKey, UiNodeSetters.setKeyHash)
                        ComposerOps.initialize(scope, UiNodeSetters.onInit)
                        ComposerOps.update(scope, feedbackModifier, UiNodeSetters.setModifier)
                        val fieldModifier = androidx.compose.foundation.layout.b_2.b(SlotRange.paddingAll(base, 10f), 1.0f)
                        val fieldShape = Corners.rounded(5f)
                        val primary = TornColors.primary
                        val fieldBackground = Palette.fieldBackground
                        // Three primary-color slots and three field-background slots feed
                        // FieldDefaults.colors. The number input below repeats the same six
                        // colors.
                        val fieldColors = FieldDefaults.colors(
                            primary, primary, primary, fieldBackground, fieldBackground, fieldBackground, scope
                        )
                        TextInput.render(
                            "", onTap, fieldModifier, false, null,
                            ComposableBlocks.remember(-115401877, FeedbackHintLambda(content, 0), scope),
                            null, null, null, 0, 0, fieldShape, fieldColors, scope, 12583296, 2097016
                        )
                        tabState.end(true)
                    }
                    tabState.end(false)

                    tabState.startReplaceGroup(-284687196)
                    // enterNumber is force-unwrapped, so a null value throws NullPointerException
                    // before any check. The number input appears only for a value of 1 or more, so
                    // 0 or a negative value hides it.
                    if (content.enterNumber!! > 0) {
                        val numberArea = BrowserNavAction.background(
                            androidx.compose.foundation.layout.b_2.b(base, 1.0f), TornColors.secondaryBackground, flat
                        )
                        val numberPolicy = RowLayout.measurePolicy(center, rowVertical, scope, 6)
                        val numberHash = tabState.compositeKeyHash
                        val numberKey = (numberHash xor (numberHash ushr 32)).toInt()
                        val numberLocals = tabState.currentLocalMap()
                        val numberModifier = Materializer.materialize(scope, numberArea)
                        tabState.startReusableNode()
                        if (tabState.inserting) tabState.createNode(factory) else tabState.useNode()
                        ComposerOps.update(scope, numberPolicy, UiNodeSetters.setMeasurePolicy)
                        ComposerOps.update(scope, numberLocals, UiNodeSetters.setLocals)
                        ComposerOps.update(scope, numberKey, UiNodeSetters.setKeyHash)
                        ComposerOps.initialize(scope, UiNodeSetters.onInit)
                        ComposerOps.update(scope, numberModifier, UiNodeSetters.setModifier)
                        val fieldModifier = androidx.compose.foundation.layout.b_2.b(SlotRange.paddingAll(base, 10f), 1.0f)
                        val fieldShape = Corners.rounded(5f)
                        // Only the number field receives keyboard settings, taken from
                        // KeyboardSettings.defaults(). The feedback field passes null in that
                        // position.
                        val keyboard = KeyboardSettings.defaults()
                        val primary = TornColors.primary
                        val fieldBackground = Palette.fieldBackground
                        TextInput.render(
                            "", onDismiss, fieldModifier, false, null, null, null, keyboard, null, 0, 0, fieldShape,
                            FieldDefaults.colors(
                                primary, primary, primary, fieldBackground, fieldBackground, fieldBackground, scope
                            ),
                            scope, 384, 2064376
                        )
                        tabState.end(true)
                    }
                    tabState.end(false)
                    // The caller's content block runs on every composition, outside any replace
                    // group. It sits after the optional inputs and before the buttons.
                    content.content.invoke(scope, 0)

                    tabState.startReplaceGroup(-284644196)
                    // Each button is shown only when its title is non-empty. All three are full
                    // width with a height of 47, accent colors and 0-percent corners.
                    if ("" != content.positiveButtonTitle) {
                        val positiveButtonClick = content.positiveButtonClick
                        val buttonModifier = androidx.compose.foundation.layout.b_2.c(
                            androidx.compose.foundation.layout.b_2.b(base, 1.0f), 47f
                        )
                        val buttonColors = ButtonStyle.colors(Palette.accent, Palette.onAccent, scope, 12)
                        // The label comes from a remembered ButtonLabelLambda over the same
                        // content, with index 0. The neutral and negative buttons use indices 1
                        // and 2.
                        ButtonView.render(
                            positiveButtonClick, buttonModifier, false, Corners.percent(0), buttonColors, null, null,
                            null, ComposableBlocks.remember(791318417, ButtonLabelLambda(content, 0), scope), scope,
                            805306416, 484
                        )
                    }
                    tabState.end(false)

                    tabState.startReplaceGroup(-284617572)
                    if ("" != content.neutralButtonTitle) {
                        val neutralButtonClick = content.neutralButtonClick
                        val buttonModifier = androidx.compose.foundation.layout.b_2.c(
                            androidx.compose.foundation.layout.b_2.b(base, 1.0f), 47f
                        )
                        val buttonColors = ButtonStyle.colors(Palette.accent, Palette.onAccent, scope, 12)
                        ButtonView.render(
                            neutralButtonClick, buttonModifier, false, Corners.percent(0), buttonColors, null, null,
                            null, ComposableBlocks.remember(224406384, ButtonLabelLambda(content, 1), scope), scope,
                            805306416, 484
                        )
                    }
                    tabState.end(false)

                    tabState.startReplaceGroup(-284591832)
                    if ("" != content.negativeButtonTitle) {
                        val negativeButtonClick = content.negativeButtonClick
                        val buttonWidth = androidx.compose.foundation.layout.b_2.b(base, 1.0f)
                        // The negative button is the only one clipped, with rounded bottom
                        // corners. With a title and a negative button both present, the dialog
                        // gets rounded corners at its top and its bottom.
                        val buttonModifier = androidx.compose.foundation.layout.b_2.c(
                            Clipping.clip(buttonWidth, Corners.rounded(0f, 0f, 5f, 5f)), 47f
                        )
                        val buttonColors = ButtonStyle.colors(Palette.accent, Palette.onAccent, scope, 12)
                        ButtonView.render(
                            negativeButtonClick, buttonModifier, false, Corners.percent(0), buttonColors, null, null,
                            null, ComposableBlocks.remember(-342505649, ButtonLabelLambda(content, 2), scope), scope,
                            805306368, 484
                        )
                    }
                    tabState.end(false)
                    // This closes the dialog column opened at the start of the branch. Every
                    // conditional section before it has already closed its own replace group with
                    // end(false).
                    tabState.end(true)
                } else tabState.skipToGroupEnd()
            }
        }
        // Unit is returned for every kind, including the paths that call skipToGroupEnd.
        return Unit
    }
}
