/*
 * Implements one shared two-argument Callback in which the integer kind, fixed at construction,
 * picks one of 30 behaviours (kinds 0 to 28 plus a fallback), while target and extra hold the
 * values that behaviour captured. Most kinds are composable restart or content lambdas: they cast
 * the captured values, check the skip flags carried in arg2 and call one composable. Kind 2 wraps
 * its content in a kind 3 handler before subcomposing it. Kind 5 measures a whole vertical lazy
 * list and stores the result in the list state. Kind 12 reacts to the backend's reply for a store
 * purchase, and kind 14 fills a text-selection context menu. The kind and the captured values must
 * agree, or the casts in the chosen branch throw ClassCastException.
 */
package app.billing

import activity.BackHandlerOwner
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.textclassifier.TextClassification
import animation.AnimationState
import backhandler.BackHandlers
import billingapi.ProductInfo
import broadcast.LocalBroadcast
import browser.BrowserScreen
import checks.Preconditions
import collection.IntList
import collection.IntLists
import com.android.billingclient.api.Purchase
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.lanvaria.tornv2301860.data.DialogContent
import com.lanvaria.tornv2301860.model.AppViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import concurrency.TaskScope
import content.ContentRenderer
import content.RenderData
import contextmenu.ClassificationMenuItem
import contextmenu.MenuData
import contextmenu.MenuSession
import coroutines.ContextChain
import coroutines.ContextElement
import dialogs.Dialogs
import app.callbacks.DispatchCallback
import dispatch.ImageLayouts
import flows.FlowSource
import functions.Callback
import functions.TernaryCallback
import functions.Thunk
import functions.UnaryCallback
import gestures.CompositeBlock
import gestures.Orientation
import io.sentry.Sentry
import kotlin.jvm.internal.Ref
import lambdas.ComposableLambda
import lambdas.RememberTracker
import layouts.ConstrainedScope
import lazylayout.CachedItemContent
import lazylayout.Interval
import lazylayout.ItemContentFactory
import lazylayout.LazyItemScope
import lazylayout.LazyLayouts
import lazylayout.MeasureScopeImpl
import lazylayout.NearestRangeState
import lazylayout.PinnedItem
import lazylist.ListItemProvider
import lazylist.ListMeasurePolicy
import lazylist.ListMeasureResult
import lazylist.MeasuredItem
import lazylist.MeasuredItemProvider
import menus.MenuBuilder
import menustate.ContextMenuState
import menuui.ContextMenus
import menuui.DrawableRenderer
import navigation.NavController
import painting.ImageSource
import platform.PlatformCompat
import products.ProductViews
import requests.RequestParams
import runtime.ComposeRuntime
import runtime.Composer
import runtime.Composers
import runtime.IntState
import runtime.NodeLifecycleCallback
import runtime.ObserverHolder
import runtime.RecomposeScope
import runtime.ReusableObserver
import runtime.StateValue
import screens.Destination
import screens.NavScreens
import selection.ClassificationResult
import selection.ClassifierLocals
import selection.SelectionManager
import sheets.HostState
import sheets.OffsetAnimator
import sheets.ScaffoldScope
import sheets.SheetScope
import sheets.ThemeLocals
import slots.SlotWriter
import snapshots.Snapshots
import app.core.BillingManager
import subcompose.SubcomposeMeasurePolicy
import subcompose.SubcomposeMeasureScope
import surfaces.Surfaces
import app.diagnostics.DeferredTask
import tasks.Screens
import text.TextRange
import text.TextRanges
import theme.ThemeConfig
import ui.Modifier
import units.ConstraintMath
import units.Constraints
import units.PackedSizes

/**
 * A single Callback shape used for many unrelated closures: kind chooses the branch in invoke, and
 * target and extra are the two captured values that branch casts back to concrete types. The
 * fields are exposed with JvmField, so callers read them directly without accessors.
 */
class PurchaseHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
) : Callback {

    /**
     * Secondary constructor taking the captured values first and the kind last. The Int named
     * unused is discarded, so PurchaseHandler(a, b, 0, 5) is the same as PurchaseHandler(5, a, b).
     */
    constructor(target: Any?, extra: Any?, unused: Int, kind: Int) : this(kind, target, extra)

    /**
     * Dispatches on kind. Every branch reinterprets arg1 and arg2 for its own purpose, for example
     * composer and flags, measure scope and constraints, or response body and status code. Any
     * kind not listed, including negatives and values above 28, falls to the else branch.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? = when (kind) {
        // Restart lambda: calls the scroll container again with the captured modifier and block.
        // The incoming flags are only cast, and updateChangedFlags(1) is passed instead.
        0 -> {
            val modifier = target as Modifier
            val block = extra as UnaryCallback
            val composer = arg1 as Composer
            arg2 as Int
            ScrollSupport.container(modifier, block, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Restart lambda that renders the captured data again through the captured renderer, with
        // fresh changed flags.
        1 -> {
            val renderer = target as ContentRenderer
            val data = extra as RenderData
            val composer = arg1 as Composer
            arg2 as Int
            renderer.render(data, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Subcompose measure lambda. The content is wrapped in a kind 3 handler bound to a
        // ConstrainedScope built from the current constraints. That wrapper is subcomposed under
        // the Unit slot id, and the measure policy then measures the resulting measurables with
        // the same packed constraints value.
        2 -> {
            val measurePolicy = target as SubcomposeMeasurePolicy
            val content = extra as ComposableLambda
            val scope = arg1 as SubcomposeMeasureScope
            val constraints = arg2 as Constraints
            val constraintsValue = constraints.value
            val constrainedScope = ConstrainedScope(scope, constraintsValue)
            // Built with the primary constructor, so the kind 3 branch receives content as target
            // and constrainedScope as extra, which is exactly what it casts them to.
            val inner = PurchaseHandler(3, content, constrainedScope)
            measurePolicy.measure(
                scope,
                scope.subcompose(Unit, ComposableLambda(-431986394, inner, true)),
                constraints.value
            )
        }

        // Content wrapper created by kind 2: it invokes the user content with the ConstrainedScope
        // as receiver.
        3 -> {
            val content = target as ComposableLambda
            val constrainedScope = extra as ConstrainedScope
            val composer = arg1 as Composer
            val changed = arg2 as Int
            // When the low two bits of the changed flags equal 2, shouldRun is false, so the
            // composer is allowed to skip. Bit 0 is passed separately. The same check appears in
            // every content branch of this class.
            val shouldRun = (changed and 3) != 2
            if (composer.shouldExecute(changed and 1, shouldRun)) {
                content.invoke(constrainedScope, composer, 0)
            } else {
                // skipToGroupEnd keeps the slot table in step when the body is skipped. Omitting
                // it would leave the group unbalanced.
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Composes one lazy-list item for a cached key. The item's index is resolved again on each
        // run, because items can move between compositions. Afterwards a disposable effect tied to
        // the cached content is installed.
        4 -> {
            val contentFactory = target as ItemContentFactory
            val cachedContent = extra as CachedItemContent
            val key = cachedContent.key
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            if (composer.shouldExecute(changed and 1, shouldRun)) {
                val itemProvider = contentFactory.itemProvider.invoke() as ListItemProvider
                var index = cachedContent.lastKnownIndex
                // The cached index is trusted only while it is in range and still maps to the same
                // key. Example: if the cache says 7 but the list now has 5 items, or item 7
                // carries another key, the key-to-index map is consulted instead.
                if (index >= itemProvider.getItemCount() || itemProvider.getKey(index) != key) {
                    index = itemProvider.keyIndexMap.getIndex(key)
                    // A result of -1 means the key is no longer in the list. The stale cached
                    // index is left as it was rather than overwritten with -1.
                    if (index != -1) {
                        cachedContent.lastKnownIndex = index
                    }
                }
                // Each outcome uses its own replace-group key, so the composer never mixes the
                // content group with the empty group when an item disappears or comes back.
                if (index != -1) {
                    composer.startReplaceGroup(-1664741271)
                    LazyLayouts.skippableItem(itemProvider, contentFactory.saveableStateHolder, index, key, composer, 0)
                    composer.endReplaceGroup(false)
                } else {
                    composer.startReplaceGroup(-1664505826)
                    composer.endReplaceGroup(false)
                }
                // The effect object is remembered and rebuilt only when cachedContent changes, or
                // on the first run when the slot still holds the EMPTY marker.
                val invalid = composer.changed(cachedContent)
                var effect = composer.rememberedValue()
                if (invalid || effect == Composers.EMPTY) {
                    effect = CachedContentEffect(cachedContent, 6)
                    composer.updateRememberedValue(effect)
                }
                // The disposable effect is keyed on the item key, so it is disposed and restarted
                // whenever the key changes.
                ComposeRuntime.disposableEffect(key, effect as UnaryCallback, composer)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Measure policy for a vertical lazy list. It resolves the first visible item by key and
        // applies pending scroll, measuring items backwards and then forwards to fill the
        // viewport. It adds pinned and sticky extras, places everything and hands a
        // ListMeasureResult back to the list state.
        5 -> {
            val sizeUnchanged = PackedSizes.isSame(0L, 0L)
            val contentFactory = target as ItemContentFactory
            val policy = extra as ListMeasurePolicy
            val scope = arg1 as SubcomposeMeasureScope
            val constraints = arg2 as Constraints
            val measureScope = MeasureScopeImpl(contentFactory, scope)
            val containerConstraints = constraints.value
            val verticalArrangement = policy.verticalArrangement
            val contentPadding = policy.contentPadding
            val state = policy.state
            // Read only for its side effect.
            state.remeasureTrigger.value
            // Records whether any lookahead pass has happened, either earlier on this state or in
            // the current scope. Later this chooses which scroll delta a non-lookahead pass uses.
            val hasLookahead = state.hasLookaheadOccurred || scope.isLookingAhead()
            ScrollSupport.checkConstraints(containerConstraints, Orientation.Vertical)
            // Left and right padding depend on layout direction; top and bottom do not. Example:
            // top 8 and bottom 12 give totalVerticalPadding 20, beforeContentPadding 8 and
            // afterContentPadding 12.
            val startPadding = scope.roundToPx(contentPadding.leftPadding(scope.layoutDirection))
            val endPadding = scope.roundToPx(contentPadding.rightPadding(scope.layoutDirection))
            val beforeContentPadding = scope.roundToPx(contentPadding.topPadding())
            val totalVerticalPadding = scope.roundToPx(contentPadding.bottomPadding()) + beforeContentPadding
            val totalHorizontalPadding = endPadding + startPadding
            val afterContentPadding = totalVerticalPadding - beforeContentPadding
            // Child constraints are the container constraints shrunk by both padding totals, so
            // items are measured inside the padded area.
            val contentConstraints =
                ConstraintMath.offset(-totalHorizontalPadding, -totalVerticalPadding, containerConstraints)
            val itemProvider = policy.itemProviderLambda.invoke() as ListItemProvider
            val itemScope = itemProvider.itemScope
            val maxWidth = Constraints.maxWidth(contentConstraints)
            val maxHeight = Constraints.maxHeight(contentConstraints)
            // The item scope stores the maximum content size in state, so items that size
            // themselves against it see the current value.
            itemScope.maxWidthState.setIntValue(maxWidth)
            itemScope.maxHeightState.setIntValue(maxHeight)
            // A vertical list needs an arrangement to get its spacing; a missing one throws
            // IllegalStateException here.
            if (verticalArrangement == null) {
                Preconditions.throwIllegalStateForNullCheck("null verticalArrangement when isVertical == true")
            }
            val spaceBetweenItems = scope.roundToPx(verticalArrangement.spacing())
            val itemsCount = itemProvider.getItemCount()
            // Main-axis space for items, excluding padding. Example: a max height of 800 with
            // padding 20 leaves 780.
            val mainAxisAvailableSize = Constraints.maxHeight(containerConstraints) - totalVerticalPadding
            val horizontalAlignment = policy.horizontalAlignment
            val providerState = policy.state
            // The packed argument puts startPadding in the high 32 bits and beforeContentPadding
            // in the low 32 bits. For example, 16 and 8 pack to 0x0000001000000008.
            val measuredItemProvider = MeasuredItemProvider(
                contentConstraints,
                itemProvider,
                measureScope,
                itemsCount,
                spaceBetweenItems,
                horizontalAlignment,
                beforeContentPadding,
                afterContentPadding,
                (startPadding.toLong() shl 32) or (beforeContentPadding.toLong() and 0xffffffffL),
                providerState
            )

            // Scroll position is read inside a non-observable snapshot scope, so these reads do
            // not make measurement depend on them. The finally block restores the previous
            // snapshot and read observer even if the body throws.
            val snapshot = Snapshots.current()
            val readObserver = snapshot?.readObserver()
            val previousSnapshot = Snapshots.makeCurrentNonObservable(snapshot)
            var firstVisibleItemScrollOffset: Int
            var firstVisibleItemIndex: Int
            try {
                val scrollPosition = state.scrollPosition
                val currentIndex = (scrollPosition.indexState as IntState).getIntValue()
                // The stored index is checked against the last known first-item key, so the list
                // keeps showing the same item after inserts or removals above it.
                firstVisibleItemIndex =
                    LazyLayouts.findIndexByKey(currentIndex, itemProvider, scrollPosition.lastKnownFirstItemKey)
                if (currentIndex != firstVisibleItemIndex) {
                    (scrollPosition.indexState as IntState).setIntValue(firstVisibleItemIndex)
                    val nearestRange = scrollPosition.nearestRangeState as NearestRangeState
                    // Nearest-range bookkeeping runs only when the first visible item actually
                    // moved to a new index.
                    if (currentIndex != nearestRange.lastFirstVisibleItem) {
                        nearestRange.lastFirstVisibleItem = currentIndex
                        // The window is aligned down to a multiple of 30 and extended 100 before
                        // and 130 after. Example: index 65 gives slidingStart 60 and range 0 until
                        // 190, because 60 - 100 is clamped to 0.
                        val slidingStart = currentIndex / 30 * 30
                        val range = Math.max(slidingStart - 100, 0) until slidingStart + 130
                        nearestRange.rangeState.value = range
                    }
                }
                firstVisibleItemScrollOffset = (scrollPosition.offsetState as IntState).getIntValue()
            } finally {
                Snapshots.restoreNonObservable(snapshot, previousSnapshot, readObserver)
            }

            val pinnedItems = state.pinnedItems
            val beyondBoundsInfo = state.beyondBoundsInfo
            val intervals = beyondBoundsInfo.intervals
            val hasIntervals = intervals.size != 0
            var itemsInfo: List<Any?> = emptyList()
            val pinnedIndices: List<Any?>
            // With no beyond-bounds intervals and no pinned items, the shared empty list is reused
            // and nothing is allocated.
            if (!hasIntervals && pinnedItems.items.isEmpty()) {
                pinnedIndices = itemsInfo
            } else {
                val indices = ArrayList<Any?>()
                pinnedIndices = indices
                val beyondBoundsRange: IntProgression
                // Merges all beyond-bounds intervals into one range, from the smallest start to
                // the largest end. Example: intervals 3..5 and 8..12 in a 10-item list give 3..9,
                // because the end is clamped to itemCount - 1.
                if (beyondBoundsInfo.intervals.size != 0) {
                    val count = intervals.size
                    if (count == 0) {
                        throw NoSuchElementException("MutableVector is empty.")
                    }
                    val content = intervals.content
                    var minIndex = (content[0] as Interval).start
                    for (i in 0 until count) {
                        val start = (content[i] as Interval).start
                        if (start < minIndex) {
                            minIndex = start
                        }
                    }
                    // A negative start is rejected with IllegalArgumentException.
                    if (minIndex < 0) {
                        Preconditions.throwIllegalArgument("negative minIndex")
                    }
                    val endCount = intervals.size
                    if (endCount == 0) {
                        throw NoSuchElementException("MutableVector is empty.")
                    }
                    val endContent = intervals.content
                    var maxIndex = (endContent[0] as Interval).end
                    for (i in 0 until endCount) {
                        val end = (endContent[i] as Interval).end
                        if (end > maxIndex) {
                            maxIndex = end
                        }
                    }
                    val lastIndex = Math.min(maxIndex, itemProvider.getItemCount() - 1)
                    beyondBoundsRange = IntRange(minIndex, lastIndex)
                } else {
                    beyondBoundsRange = IntRange.EMPTY
                }
                // Pinned items are located again by key. They are kept only if they lie outside
                // the beyond-bounds range and inside the list, so no index is added twice.
                val pinnedCount = pinnedItems.items.size
                for (i in 0 until pinnedCount) {
                    val pinned = pinnedItems.get(i) as PinnedItem
                    val key = pinned.key
                    val index = LazyLayouts.findIndexByKey(pinned.index, itemProvider, key)
                    val first = beyondBoundsRange.first
                    if ((index > beyondBoundsRange.last || first > index) && index >= 0 &&
                        index < itemProvider.getItemCount()
                    ) {
                        indices.add(index)
                    }
                }
                // Then every index of the beyond-bounds range is appended after the pinned ones.
                // An empty range adds nothing.
                var index = beyondBoundsRange.first
                val last = beyondBoundsRange.last
                if (index <= last) {
                    while (true) {
                        indices.add(index)
                        if (index == last) {
                            break
                        }
                        index++
                    }
                }
            }

            // A non-lookahead pass that follows a lookahead reads the current value of the scroll
            // animation. Otherwise the scroll delta still waiting in the state is used.
            val scrollDelta = if (!scope.isLookingAhead() && hasLookahead) {
                ((state.scrollAnimation.animatable as AnimationState).valueState.value as Number).toFloat()
            } else {
                state.scrollToBeConsumed
            }
            val itemAnimator = state.itemAnimator
            val isLookingAhead = scope.isLookingAhead()
            val coroutineScope = policy.coroutineScope
            val placementScopeInvalidator = state.placementScopeInvalidator
            val stickyItems = policy.stickyItems
            // Both content paddings must be non-negative. Either one being negative throws
            // IllegalArgumentException before any item is measured.
            if (beforeContentPadding < 0) {
                Preconditions.throwIllegalArgument("invalid beforeContentPadding")
            }
            if (afterContentPadding < 0) {
                Preconditions.throwIllegalArgument("invalid afterContentPadding")
            }
            val provider = measuredItemProvider.itemProvider
            val result: ListMeasureResult
            if (itemsCount > 0) {
                // If the list shrank below the saved first index, the position clamps to the last
                // item with offset 0. Example: a first index of 30 in a list that is now 20 items
                // long becomes 19.
                if (firstVisibleItemIndex >= itemsCount) {
                    firstVisibleItemIndex = itemsCount - 1
                    firstVisibleItemScrollOffset = 0
                }
                // The scroll delta is subtracted from the first item's offset. Example: offset 10
                // with delta 25 gives -15. At index 0 that cannot be reached, so the delta shrinks
                // to 10 and the offset becomes 0.
                var scrollDeltaInt = Math.round(scrollDelta)
                var currentFirstItemScrollOffset = firstVisibleItemScrollOffset - scrollDeltaInt
                if (firstVisibleItemIndex == 0 && currentFirstItemScrollOffset < 0) {
                    scrollDeltaInt += currentFirstItemScrollOffset
                    currentFirstItemScrollOffset = 0
                }
                val visibleItems = ArrayDeque<Any?>()
                // minOffset is the earliest allowed start: minus the leading padding, lowered
                // further by negative spacing. For example, padding 8 with spacing -4 gives -12.
                var startOffset = -beforeContentPadding
                val minOffset = startOffset + (if (spaceBetweenItems < 0) spaceBetweenItems else 0)
                var currentOffset = currentFirstItemScrollOffset + minOffset
                var maxCrossAxis = 0
                var childConstraints: Long
                // While the first item starts above zero and earlier items exist, earlier items
                // are measured and prepended until the offset is non-negative again.
                while (true) {
                    childConstraints = measuredItemProvider.childConstraints
                    if (currentOffset >= 0 || firstVisibleItemIndex <= 0) {
                        break
                    }
                    firstVisibleItemIndex--
                    val item = measuredItemProvider.getAndMeasure(firstVisibleItemIndex, childConstraints)
                    visibleItems.add(0, item)
                    maxCrossAxis = Math.max(maxCrossAxis, item.crossAxisSize)
                    currentOffset += item.mainAxisSizeWithSpacings
                }
                // Index 0 was reached while still short of minOffset. The missing amount is taken
                // off the consumed scroll, so the list cannot scroll past its top.
                if (currentOffset < minOffset) {
                    scrollDeltaInt -= minOffset - currentOffset
                    currentOffset = minOffset
                }
                var firstItemOffset = currentOffset - minOffset
                // The forward fill stops at the viewport end plus the trailing padding. A negative
                // sum is treated as 0.
                val maxOffset = mainAxisAvailableSize + afterContentPadding
                val maxMainAxis = if (maxOffset < 0) 0 else maxOffset
                var currentMainAxisOffset = -firstItemOffset
                var index = firstVisibleItemIndex
                var visibleIndex = 0
                var remeasureNeeded = false
                // Already collected items that start beyond the fill limit are removed, and a
                // remeasure is flagged. index ends just past the last kept item.
                while (visibleIndex < visibleItems.size) {
                    if (currentMainAxisOffset >= maxMainAxis) {
                        visibleItems.removeAt(visibleIndex)
                        remeasureNeeded = true
                        continue
                    }
                    index++
                    currentMainAxisOffset += (visibleItems[visibleIndex] as MeasuredItem).mainAxisSizeWithSpacings
                    visibleIndex++
                }
                // Measures forward until the limit is passed or the list ends. It always continues
                // while nothing is visible or the offset has not yet gone above 0.
                while (index < itemsCount &&
                    (currentMainAxisOffset < maxMainAxis || currentMainAxisOffset <= 0 || visibleItems.isEmpty())
                ) {
                    val item = measuredItemProvider.getAndMeasure(index, childConstraints)
                    val size = item.mainAxisSizeWithSpacings
                    currentMainAxisOffset += size
                    // An item that ends at or before minOffset is scrolled out completely. It is
                    // dropped, and the first visible index moves past it. The last item is always
                    // kept so the list is never empty.
                    if (currentMainAxisOffset <= minOffset && index != itemsCount - 1) {
                        firstItemOffset -= size
                        firstVisibleItemIndex = index + 1
                        remeasureNeeded = true
                    } else {
                        maxCrossAxis = Math.max(maxCrossAxis, item.crossAxisSize)
                        visibleItems.addLast(item)
                    }
                    index++
                }
                var consumedScroll: Int
                // Content ended short of the viewport, so the list scrolls back by the gap.
                // Example: 780 available and content reaching 700 gives toScrollBack 80. Earlier
                // items are then prepended to fill the top.
                if (currentMainAxisOffset < mainAxisAvailableSize) {
                    val toScrollBack = mainAxisAvailableSize - currentMainAxisOffset
                    currentMainAxisOffset += toScrollBack
                    firstItemOffset -= toScrollBack
                    while (firstItemOffset < beforeContentPadding && firstVisibleItemIndex > 0) {
                        firstVisibleItemIndex--
                        val item = measuredItemProvider.getAndMeasure(firstVisibleItemIndex, childConstraints)
                        visibleItems.add(0, item)
                        maxCrossAxis = Math.max(maxCrossAxis, item.crossAxisSize)
                        firstItemOffset += item.mainAxisSizeWithSpacings
                    }
                    consumedScroll = scrollDeltaInt + toScrollBack
                    // Even after scrolling back there is not enough content to fill the viewport.
                    // The shortfall is removed from both the consumed scroll and the total size,
                    // and the first item is pinned at offset 0.
                    if (firstItemOffset < 0) {
                        consumedScroll += firstItemOffset
                        currentMainAxisOffset += firstItemOffset
                        firstItemOffset = 0
                    }
                } else {
                    consumedScroll = scrollDeltaInt
                }
                // The integer consumption is reported only if it has the same sign as the rounded
                // delta and is no larger than it. Otherwise the raw delta is reported. Example: a
                // delta of 25.4 with 10 consumed reports 10.0, leaving 15.4 unconsumed.
                val consumedScrollFloat =
                    if (Integer.signum(Math.round(scrollDelta)) == Integer.signum(consumedScroll) &&
                        Math.abs(Math.round(scrollDelta)) >= Math.abs(consumedScroll)
                    ) {
                        consumedScroll.toFloat()
                    } else {
                        scrollDelta
                    }
                val unconsumed = scrollDelta - consumedScrollFloat
                // Only in a lookahead pass, when more was consumed than requested and nothing is
                // left unconsumed, is the extra amount kept as a scroll-back value for the result.
                val scrollBackAmount = if (isLookingAhead && consumedScroll > scrollDeltaInt && unconsumed <= 0.0f) {
                    consumedScroll - scrollDeltaInt + unconsumed
                } else {
                    0.0f
                }
                // After all adjustments the first item's offset must be non-negative, or
                // IllegalArgumentException is thrown.
                if (firstItemOffset < 0) {
                    Preconditions.throwIllegalArgument("negative currentFirstItemScrollOffset")
                }
                var visibleItemsScrollOffset = -firstItemOffset
                var firstItem = visibleItems.first() as MeasuredItem
                // With leading padding or overlapping spacing, the reported first item becomes the
                // first one not fully consumed by the offset. Example: offset 30 with sizes 20 and
                // 50 skips the first item and leaves offset 10.
                if (beforeContentPadding > 0 || spaceBetweenItems < 0) {
                    val count = visibleItems.size
                    var i = 0
                    while (i < count) {
                        val size = (visibleItems[i] as MeasuredItem).mainAxisSizeWithSpacings
                        if (firstItemOffset == 0 || size > firstItemOffset || i == visibleItems.lastIndex) {
                            break
                        }
                        firstItemOffset -= size
                        i++
                        firstItem = visibleItems[i] as MeasuredItem
                    }
                }

                val minExtraIndex = Math.max(0, firstVisibleItemIndex)
                var extraIndex = firstVisibleItemIndex - 1
                var extraItemsBefore: MutableList<Any?>? = null
                if (minExtraIndex <= extraIndex) {
                    while (true) {
                        if (extraItemsBefore == null) {
                            extraItemsBefore = ArrayList()
                        }
                        extraItemsBefore.add(measuredItemProvider.getAndMeasure(extraIndex, childConstraints))
                        if (extraIndex == minExtraIndex) {
                            break
                        }
                        extraIndex--
                    }
                }
                // Pinned indices that fall before the first visible item are measured as leading
                // extras, walking pinnedIndices from its end to its start.
                var pinnedIndex = pinnedIndices.size - 1
                if (pinnedIndex >= 0) {
                    while (true) {
                        val next = pinnedIndex - 1
                        val itemIndex = (pinnedIndices[pinnedIndex] as Number).toInt()
                        if (itemIndex < minExtraIndex) {
                            if (extraItemsBefore == null) {
                                extraItemsBefore = ArrayList()
                            }
                            extraItemsBefore.add(measuredItemProvider.getAndMeasure(itemIndex, childConstraints))
                        }
                        if (next < 0) {
                            break
                        }
                        pinnedIndex = next
                    }
                }
                // itemsInfo is still the empty list at this point, so the absence of extras costs
                // no allocation.
                val itemsBefore: List<Any?> = extraItemsBefore ?: itemsInfo
                val beforeCount = itemsBefore.size
                for (i in 0 until beforeCount) {
                    maxCrossAxis = Math.max(maxCrossAxis, (itemsBefore[i] as MeasuredItem).crossAxisSize)
                }

                var lastExtraIndex = Math.min((visibleItems.last() as MeasuredItem).index, itemsCount - 1)
                var afterIndex = (visibleItems.last() as MeasuredItem).index + 1
                var extraItemsAfter: MutableList<Any?>? = null
                if (afterIndex <= lastExtraIndex) {
                    while (true) {
                        if (extraItemsAfter == null) {
                            extraItemsAfter = ArrayList()
                        }
                        extraItemsAfter.add(measuredItemProvider.getAndMeasure(afterIndex, childConstraints))
                        if (afterIndex == lastExtraIndex) {
                            break
                        }
                        afterIndex++
                    }
                }
                if (extraItemsAfter != null && (extraItemsAfter.last() as MeasuredItem).index > lastExtraIndex) {
                    lastExtraIndex = (extraItemsAfter.last() as MeasuredItem).index
                }
                // Pinned indices past the last measured index are appended as trailing extras, in
                // list order.
                val pinnedCount = pinnedIndices.size
                for (i in 0 until pinnedCount) {
                    val itemIndex = (pinnedIndices[i] as Number).toInt()
                    if (itemIndex > lastExtraIndex) {
                        if (extraItemsAfter == null) {
                            extraItemsAfter = ArrayList()
                        }
                        extraItemsAfter.add(measuredItemProvider.getAndMeasure(itemIndex, childConstraints))
                    }
                }
                val itemsAfter: List<Any?> = extraItemsAfter ?: itemsInfo
                val afterCount = itemsAfter.size
                for (i in 0 until afterCount) {
                    maxCrossAxis = Math.max(maxCrossAxis, (itemsAfter[i] as MeasuredItem).crossAxisSize)
                }

                // Records whether the layout has exactly the visible items, with no extra items
                // and no change to the first item. This chooses the source of firstIndex and
                // lastIndex below.
                val noExtraItems = firstItem == visibleItems.first() && itemsBefore.isEmpty() && itemsAfter.isEmpty()
                var layoutWidth = ConstraintMath.constrainWidth(maxCrossAxis, contentConstraints)
                var layoutHeight = ConstraintMath.constrainHeight(currentMainAxisOffset, contentConstraints)
                // Content counts as fitting when its total main-axis size is below both the
                // constrained height and the available size. Such content must sit at scroll
                // offset 0, which is checked next.
                val fitsInViewport = currentMainAxisOffset < Math.min(layoutHeight, mainAxisAvailableSize)
                if (fitsInViewport && visibleItemsScrollOffset != 0) {
                    Preconditions.throwIllegalState("non-zero itemsScrollOffset")
                }
                val visibleCount = visibleItems.size
                val capacity = itemsBefore.size + visibleCount
                val positionedItems = ArrayList<Any?>(itemsAfter.size + capacity)
                // Content that fits is laid out by the vertical arrangement. It must have no extra
                // items, and each item is placed at the offset the arrangement wrote into offsets.
                if (fitsInViewport) {
                    if (!itemsBefore.isEmpty() || !itemsAfter.isEmpty()) {
                        Preconditions.throwIllegalArgument("no extra items")
                    }
                    val count = visibleItems.size
                    val sizes = IntArray(count)
                    for (i in 0 until count) {
                        sizes[i] = (visibleItems[i] as MeasuredItem).size
                    }
                    val offsets = IntArray(count)
                    verticalArrangement.arrange(layoutHeight, measureScope, sizes, offsets)
                    val positions: IntProgression = IntRange(0, count - 1)
                    val last = positions.last
                    val step = positions.step
                    if (step > 0 && last >= 0 || step < 0 && last <= 0) {
                        var i = 0
                        while (true) {
                            val offset = offsets[i]
                            val item = visibleItems[i] as MeasuredItem
                            item.position(offset, layoutWidth, layoutHeight)
                            positionedItems.add(item)
                            if (i == last) {
                                break
                            }
                            i += step
                        }
                    }
                } else {
                    // Otherwise items are stacked from the scroll offset. Leading extras go upward
                    // from the first visible item, each one above the last, and visible items and
                    // trailing extras go downward.
                    var offset = visibleItemsScrollOffset
                    for (i in 0 until beforeCount) {
                        val item = itemsBefore[i] as MeasuredItem
                        offset -= item.mainAxisSizeWithSpacings
                        item.position(offset, layoutWidth, layoutHeight)
                        positionedItems.add(item)
                    }
                    val count = visibleItems.size
                    for (i in 0 until count) {
                        val item = visibleItems[i] as MeasuredItem
                        item.position(visibleItemsScrollOffset, layoutWidth, layoutHeight)
                        positionedItems.add(item)
                        visibleItemsScrollOffset += item.mainAxisSizeWithSpacings
                    }
                    for (i in 0 until afterCount) {
                        val item = itemsAfter[i] as MeasuredItem
                        item.position(visibleItemsScrollOffset, layoutWidth, layoutHeight)
                        positionedItems.add(item)
                        visibleItemsScrollOffset += item.mainAxisSizeWithSpacings
                    }
                }
                // The animator receives the final positions, including lookahead state, so it can
                // start or continue item animations.
                itemAnimator.onMeasured(
                    layoutWidth,
                    layoutHeight,
                    positionedItems,
                    provider.keyIndexMap,
                    measuredItemProvider,
                    isLookingAhead,
                    hasLookahead,
                    firstItemOffset,
                    currentMainAxisOffset
                )
                // Outside lookahead, sizes are constrained again. If the height changes, every
                // positioned item gets the new main-axis layout size, so their placement uses the
                // same extent.
                if (!isLookingAhead) {
                    itemAnimator.disappearingItemsSize()
                    if (!sizeUnchanged) {
                        layoutWidth = ConstraintMath.constrainWidth(Math.max(layoutWidth, 0), contentConstraints)
                        val newHeight = ConstraintMath.constrainHeight(Math.max(layoutHeight, 0), contentConstraints)
                        if (newHeight != layoutHeight) {
                            val count = positionedItems.size
                            for (i in 0 until count) {
                                (positionedItems[i] as MeasuredItem).mainAxisLayoutSize = newHeight
                            }
                        }
                        layoutHeight = newHeight
                    }
                }

                // The first and last visible indices default to 0 when nothing is visible.
                val firstVisible = visibleItems.firstOrNull() as MeasuredItem?
                val firstVisibleIndex = firstVisible?.index ?: 0
                val lastVisible = visibleItems.lastOrNull() as MeasuredItem?
                val lastVisibleIndex = lastVisible?.index ?: 0
                val headerIndexes = IntLists.EMPTY
                val extraItems: List<Any?>
                val headerCount: Int
                // The sticky-header pass runs only when sticky items are configured, something was
                // positioned and there is at least one header index.
                if (stickyItems != null && !positionedItems.isEmpty() &&
                    headerIndexes.size.also { headerCount = it } != 0
                ) {
                    val stickyIndexes: IntList
                    if (lastVisibleIndex - firstVisibleIndex >= 0 && headerCount != 0) {
                        val headerRange = 0 until headerCount
                        var i = headerRange.first
                        val last = headerRange.last
                        var stickyIndex: Int
                        if (i <= last) {
                            stickyIndex = -1
                            // Scans header indexes in order and keeps the last one at or before
                            // the first visible index. It stops at the first header after it. The
                            // result is -1 if none qualifies.
                            while (headerIndexes.get(i) <= firstVisibleIndex) {
                                stickyIndex = headerIndexes.get(i)
                                if (i == last) {
                                    break
                                }
                                i++
                            }
                        } else {
                            stickyIndex = -1
                        }
                        if (stickyIndex == -1) {
                            stickyIndexes = IntLists.EMPTY
                        } else {
                            stickyIndexes = IntList(1)
                            stickyIndexes.add(stickyIndex)
                        }
                    } else {
                        stickyIndexes = headerIndexes
                    }
                    val stickyItemsList = ArrayList<Any?>()
                    extraItems = stickyItemsList
                    val matchedItems = ArrayList<Any?>(positionedItems.size)
                    val positionedCount = positionedItems.size
                    for (i in 0 until positionedCount) {
                        val item = positionedItems[i]
                        val itemIndex = (item as MeasuredItem).index
                        val headers = headerIndexes.content
                        val size = headerIndexes.size
                        for (j in 0 until size) {
                            if (headers[j] == itemIndex) {
                                matchedItems.add(item)
                                break
                            }
                        }
                    }
                    val stickyContent = stickyIndexes.content
                    val stickyCount = stickyIndexes.size
                    var s = 0
                    while (s < stickyCount) {
                        val headerIndex = stickyContent[s]
                        // Looks for the header among the positioned items. If found, it is taken
                        // out of that list to be drawn as sticky. If not, it is measured anew and
                        // its offset is marked Int.MIN_VALUE.
                        val iterator = positionedItems.iterator()
                        var position = 0
                        while (true) {
                            if (!iterator.hasNext()) {
                                position = -1
                                break
                            }
                            if ((iterator.next() as MeasuredItem).index == headerIndex) {
                                break
                            }
                            position++
                        }
                        val header = if (position == -1) {
                            measuredItemProvider.getAndMeasure(headerIndex, childConstraints)
                        } else {
                            positionedItems.removeAt(position) as MeasuredItem
                        }
                        val headerSize = header.mainAxisSizeWithSpacings
                        val headerOffset = if (position == -1) {
                            Int.MIN_VALUE
                        } else {
                            (header.getOffset(0) and 0xffffffffL).toInt()
                        }
                        val matchedCount = matchedItems.size
                        var j = 0
                        var next: Any?
                        while (true) {
                            if (j >= matchedCount) {
                                next = null
                                break
                            }
                            next = matchedItems[j]
                            // Finds the first header in view other than the current one. The
                            // current header may not move below that header's top minus its own
                            // size.
                            if ((next as MeasuredItem).index != headerIndex) {
                                break
                            }
                            j++
                        }
                        val nextHeader = next as MeasuredItem?
                        val nextHeaderOffset = if (nextHeader != null) {
                            (nextHeader.getOffset(0) and 0xffffffffL).toInt()
                        } else {
                            Int.MIN_VALUE
                        }
                        val savedStartOffset: Int
                        if (headerOffset == Int.MIN_VALUE) {
                            savedStartOffset = startOffset
                        } else {
                            savedStartOffset = startOffset
                            // A header already below the start stays where it is. Example: start
                            // 0, header at -40 and the next header at 30 with size 50 gives
                            // min(max(0, -40), 30 - 50) = -20, so it is pushed up by 20.
                            startOffset = Math.max(savedStartOffset, headerOffset)
                        }
                        if (nextHeaderOffset != Int.MIN_VALUE) {
                            startOffset = Math.min(startOffset, nextHeaderOffset - headerSize)
                        }
                        // The header is marked non-scrollable and added to the extra items.
                        // startOffset is restored afterwards so each header starts from the same
                        // base.
                        header.nonScrollableItem = true
                        header.position(startOffset, layoutWidth, layoutHeight)
                        stickyItemsList.add(header)
                        s++
                        startOffset = savedStartOffset
                    }
                } else {
                    extraItems = itemsInfo
                }

                // With no extras, the visible range is taken from the positioned items; otherwise
                // it comes from the visible items alone.
                val firstIndex: Int? = if (noExtraItems) {
                    (positionedItems.firstOrNull() as MeasuredItem?)?.index
                } else {
                    (visibleItems.firstOrNull() as MeasuredItem?)?.index
                }
                val lastIndex: Int? = if (noExtraItems) {
                    (positionedItems.lastOrNull() as MeasuredItem?)?.index
                } else {
                    (visibleItems.lastOrNull() as MeasuredItem?)?.index
                }
                // The list can scroll forward if unmeasured items remain after the fill or the
                // content goes past the viewport.
                val canScrollForward = index < itemsCount || currentMainAxisOffset > mainAxisAvailableSize
                val placementBlock =
                    CompositeBlock(placementScopeInvalidator, positionedItems, extraItems, isLookingAhead)
                // The reported size adds the padding back and is constrained to the container's
                // constraints. Placement runs later through the composite block.
                val measureResult = scope.layout(
                    ConstraintMath.constrainWidth(layoutWidth + totalHorizontalPadding, containerConstraints),
                    ConstraintMath.constrainHeight(layoutHeight + totalVerticalPadding, containerConstraints),
                    emptyMap(),
                    placementBlock
                )
                val fromIndex = firstIndex ?: 0
                val toIndex = lastIndex ?: 0
                // Visible-item info is the sticky extras plus the positioned items inside the
                // first-to-last index range, sorted by index.
                if (!positionedItems.isEmpty()) {
                    val visibleItemsInfo = extraItems.toMutableList()
                    val count = positionedItems.size
                    for (i in 0 until count) {
                        val item = positionedItems[i] as MeasuredItem
                        val itemIndex = item.index
                        if (fromIndex <= itemIndex && itemIndex <= toIndex) {
                            visibleItemsInfo.add(item)
                        }
                    }
                    visibleItemsInfo.sortWith(LazyLayouts.itemIndexComparator)
                    itemsInfo = visibleItemsInfo
                }
                val orientation = Orientation.Vertical
                val resultConstraints = measuredItemProvider.childConstraints
                result = ListMeasureResult(
                    firstItem,
                    firstItemOffset,
                    canScrollForward,
                    consumedScrollFloat,
                    measureResult,
                    scrollBackAmount,
                    remeasureNeeded,
                    coroutineScope,
                    measureScope,
                    resultConstraints,
                    itemsInfo,
                    startOffset,
                    maxOffset,
                    itemsCount,
                    orientation,
                    afterContentPadding,
                    spaceBetweenItems
                )
            } else {
                // Empty list: the layout uses the minimum content size, and the animator still
                // runs with an empty item list.
                var layoutWidth = Constraints.minWidth(contentConstraints)
                var layoutHeight = Constraints.minHeight(contentConstraints)
                itemAnimator.onMeasured(
                    layoutWidth,
                    layoutHeight,
                    ArrayList<Any?>(),
                    provider.keyIndexMap,
                    measuredItemProvider,
                    isLookingAhead,
                    hasLookahead,
                    0,
                    0
                )
                if (!isLookingAhead) {
                    itemAnimator.disappearingItemsSize()
                    if (!sizeUnchanged) {
                        layoutWidth = ConstraintMath.constrainWidth(0, contentConstraints)
                        layoutHeight = ConstraintMath.constrainHeight(0, contentConstraints)
                    }
                }
                // With no items there is nothing to place, so a no-op placement block is used.
                val placementBlock = NoOpBlock(1)
                val measureResult = scope.layout(
                    ConstraintMath.constrainWidth(layoutWidth + totalHorizontalPadding, containerConstraints),
                    ConstraintMath.constrainHeight(layoutHeight + totalVerticalPadding, containerConstraints),
                    emptyMap(),
                    placementBlock
                )
                val orientation = Orientation.Vertical
                val resultConstraints = measuredItemProvider.childConstraints
                // The empty result has no first item, zero offsets and no scroll consumed. Its
                // viewport start and end are derived only from padding.
                result = ListMeasureResult(
                    null,
                    0,
                    false,
                    0.0f,
                    measureResult,
                    0.0f,
                    false,
                    coroutineScope,
                    measureScope,
                    resultConstraints,
                    itemsInfo,
                    -beforeContentPadding,
                    mainAxisAvailableSize + afterContentPadding,
                    0,
                    orientation,
                    afterContentPadding,
                    spaceBetweenItems
                )
            }
            // Both branches store the result in the list state before returning it to the measure
            // scope.
            state.applyMeasureResult(result, scope.isLookingAhead(), false)
            result
        }

        // Item content lambda: invokes the captured content with the lazy item scope as receiver,
        // skipping when allowed.
        6 -> {
            val content = target as ComposableLambda
            val itemScope = extra as LazyItemScope
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            val dirty = changed and 1
            if (composer.shouldExecute(dirty, shouldRun)) {
                content.invoke(itemScope, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Composes the context menu for a session. Menu data is read through derived state
        // remembered per menu-state instance, so a new ContextMenuState object rebuilds the
        // derived state.
        7 -> {
            val menuState = target as ContextMenuState
            val session = extra as MenuSession
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            val dirty = changed and 1
            if (composer.shouldExecute(dirty, shouldRun)) {
                val invalid = composer.changedInstance(menuState)
                var dataState = composer.rememberedValue()
                if (invalid || dataState == Composers.EMPTY) {
                    // The derived state is built from a reference to menuState::data, so reading
                    // it follows whatever state data itself reads.
                    dataState = ComposeRuntime.derivedState(menuState::data)
                    composer.updateRememberedValue(dataState)
                }
                ContextMenus.menu(session, (dataState as StateValue).value as MenuData, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Restart lambda that recomposes the menu with the given session and data.
        8 -> {
            val session = target as MenuSession
            val data = extra as MenuData
            val composer = arg1 as Composer
            arg2 as Int
            ContextMenus.menu(session, data, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Restart lambda that renders the drawable again through the renderer. Its flag constant
        // differs from most restart branches here.
        9 -> {
            val renderer = target as DrawableRenderer
            val drawable = extra as Drawable
            val composer = arg1 as Composer
            arg2 as Int
            renderer.render(drawable, composer, ComposeRuntime.updateChangedFlags(49))
            Unit
        }

        // Restart lambda for the list screen content.
        10 -> {
            val list = target as List<*>
            val collection = extra as Collection<*>
            val composer = arg1 as Composer
            arg2 as Int
            Screens.listContent(list, collection, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Restart lambda for the image layout with its content lambda.
        11 -> {
            val image = target as ImageSource
            val content = extra as ComposableLambda
            val composer = arg1 as Composer
            arg2 as Int
            ImageLayouts.image(image, content, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Handles the backend's reply for a store purchase. arg1 is the response body and arg2 the
        // status code. Both are written to the order data on every outcome. A 200 finishes the
        // purchase; anything else enters the retry schedule.
        12 -> {
            val m = target as BillingManager
            val backgroundExecutor = m.executor
            val purchase = extra as Purchase
            val responseBody = arg1 as String
            val responseCode = arg2
            m.orderData.setSentToBackend(responseCode == 200)
            m.orderData.setSentToBackendError(responseBody)

            if (responseCode == 200) {
                m.renewing = true
                BillingManager.logBillingEvent("continuePurchaseProcess()")

                // Only the first product id of the purchase is checked, by substring match against
                // each in-app prefix. The first match is consumed. An empty product list makes
                // first() throw NoSuchElementException.
                for (prefix in m.inAppPrefixes) {
                    if (purchase.products.first().contains(prefix)) {
                        m.consumeProduct2(purchase)
                        break
                    }
                }

                // Subscription prefixes are checked separately, so an id that matches both lists
                // is both consumed and acknowledged.
                for (prefix in m.subsPrefixes) {
                    if (purchase.products.first().contains(prefix)) {
                        BillingManager.logBillingEvent("acknowledgePurchase()")
                        val client = m.billingClient
                        // A missing purchase token throws IllegalArgumentException before the
                        // acknowledge request is sent.
                        val token = purchase.purchaseToken
                            ?: throw IllegalArgumentException("Purchase token must be set")
                        val params = RequestParams(3)
                        params.token = token
                        client.acknowledgePurchase(params, DispatchCallback(9, m, purchase))
                        break
                    }
                }

                Sentry.captureMessage("Billing complete")

                val product = m.findProduct(purchase)
                val priceMicros: Long?
                val currencyCode: String

                // Subscriptions take their price from the first pricing phase of their first
                // pricing entry. Other products use their detail. A missing currency becomes the
                // string "null" because toString is called on a nullable value.
                if (product?.type == "subs") {
                    val phase = product.pricing?.first()?.pricingPhases?.phases?.first()
                    priceMicros = phase?.priceMicros
                    currencyCode = phase?.currency.toString()
                } else {
                    priceMicros = product?.detail()?.priceMicros
                    currencyCode = product?.detail()?.currency.toString()
                }

                val purchaseParams = Bundle().apply {
                    putString("currency", currencyCode)
                    // Prices are in micros. For example, 4990000 gives 4.99. If no price was
                    // found, the !! throws NullPointerException before any analytics is logged.
                    putDouble("value", priceMicros!! / 1_000_000.0)
                    putString("transaction_id", purchase.orderId)
                }

                val itemParams = Bundle().apply {
                    putString("item_id", product?.id)
                    putString("item_name", product?.name)
                    putDouble("price", priceMicros!!.toDouble() / 1_000_000)
                    putString("currency", currencyCode)
                    putLong("quantity", 1L)
                }

                // The item bundle is attached to the purchase event as its string form, not as a
                // nested bundle.
                purchaseParams.putString("items", itemParams.toString())
                m.analytics.logEvent("purchase", purchaseParams)

                // After analytics, the manager's sign-in-and-submit step runs, followed by the
                // redirect broadcast.
                m.signInAndSubmit()

                val productId = purchase.products.first()
                BillingManager.logBillingEvent("redirectAfterPurchase(): $productId")
                val intentBroadcastRefresh =
                    Intent("intent_action_redirect_after_donator_product_purchase")

                // Maps the product id to a cookie script. Numeric ids use the standard plan with
                // the amount as a string, while annually and monthly use their own plan with an
                // empty amount. Any other id broadcasts the intent with no script extra.
                when (productId) {
                    "twenty" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "20")
                    )

                    "fifteen" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "15")
                    )

                    "annually" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("annual", "")
                    )

                    "one" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "1")
                    )

                    "ten" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "10")
                    )

                    "two" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "2")
                    )

                    "five" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "5")
                    )

                    "three" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "3")
                    )

                    "twentyfive" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("standard", "25")
                    )

                    "monthly" -> intentBroadcastRefresh.putExtra(
                        "script",
                        BillingManager.buildCookieScript("monthly", "")
                    )
                }
                // The redirect intent goes out through the local broadcast instance for the
                // manager's context.
                LocalBroadcast.getInstance(m.context).sendBroadcast(intentBroadcastRefresh)

                // The refresh with code 0 is posted to the main looper, so it runs on the UI
                // thread. The failure paths post codes 2 and 1.
                Handler(Looper.getMainLooper()).post(BillingManager.Refresh(m, 0))
                BillingManager.logBillingEvent("closeDonatorBottomSheetFragment()")
            } else {
                // On failure the renewing flag is cleared and the retry count decides the next
                // step.
                m.renewing = false
                val attempts = m.retryCount

                // Retry schedule by attempt count: 0 to 9 retry after 1.5 s, 10 to 12 after 60 s,
                // and 13 or more cancel. From attempt 5 to 9 a refresh with code 2 is also posted.
                // Example: attempt 7 posts that refresh and schedules a 1500 ms retry.
                when {
                    attempts < 10 -> {
                        if (attempts > 4) {
                            Handler(Looper.getMainLooper()).post(BillingManager.Refresh(m, 2))
                        }

                        BillingManager.logBillingEvent("startPostDelay()")
                        // The deferred retry runs on the manager's executor rather than the main
                        // thread.
                        backgroundExecutor.execute(DeferredTask(1, 1500L, m, purchase))
                    }

                    attempts < 13 -> {
                        BillingManager.logBillingEvent("startPostDelay()")
                        backgroundExecutor.execute(DeferredTask(1, 60000L, m, purchase))
                    }

                    else -> {
                        // The last branch gives up: it posts a refresh with code 1 and records a
                        // non-fatal exception in Crashlytics.
                        BillingManager.logBillingEvent("cancelPurchaseProcess()")
                        Handler(Looper.getMainLooper()).post(BillingManager.Refresh(m, 1))
                        Firebase.crashlytics.recordException(Exception("Purchase sending failed"))
                        BillingManager.logBillingEvent("closeDonatorBottomSheetFragment()")
                    }
                }
            }

            Unit
        }

        // Restart lambda for a surface with a modifier and content.
        13 -> {
            val modifier = target as Modifier
            val content = extra as ComposableLambda
            val composer = arg1 as Composer
            arg2 as Int
            Surfaces.surface(modifier, content, composer, ComposeRuntime.updateChangedFlags(49))
            Unit
        }

        // Fills the text-selection context menu. arg1 is the menu builder and arg2 the Android
        // context. Classification actions are used when a matching cached result exists; otherwise
        // only default items are added.
        14 -> {
            val selectionManager = target as SelectionManager
            val coroutineScope = extra as TaskScope
            val menuBuilder = arg1 as MenuBuilder
            val context = arg2 as Context
            val editable = selectionManager.isEditable()
            val currentText = selectionManager.currentText()
            val plainText = currentText?.text
            val selection = selectionManager.selectionRange
            val range: TextRange?
            if (selection != null) {
                // The selection packs start in the high 32 bits and end in the low 32 bits. Each
                // end is mapped through the offset mapping and packed again.
                val packed = selection.packed
                val offsetMapping = selectionManager.offsetMapping
                val mapped = TextRanges.pack(
                    offsetMapping.mapOffset((packed shr 32).toInt()),
                    offsetMapping.mapOffset((packed and 0xffffffffL).toInt())
                )
                range = TextRange(mapped)
            } else {
                range = null
            }
            val classifier = selectionManager.classifier
            val defaultItems = CompositeBlock(selectionManager, coroutineScope, context, 11)
            val classifierLocal = ClassifierLocals.local
            // TextClassification actions exist from API 28. Classification also needs text, a
            // selection and a classifier; without any of them only the default items are added.
            if (Build.VERSION.SDK_INT >= 28 && plainText != null && range != null && classifier != null) {
                val packedRange = range.packed
                val host = classifier.host
                val lock = classifier.lock
                var classification: TextClassification? = null
                // tryLock does not block. If the lock is busy, classification stays null and the
                // menu falls back to default items.
                if (lock.tryLock()) {
                    val lastResult = classifier.lastResult.value as ClassificationResult?
                    classification = if (lastResult != null && TextRange.sameRange(packedRange, lastResult.range) &&
                        plainText == lastResult.text
                    ) {
                        lastResult.classification
                    } else {
                        null
                    }
                    lock.unlock(null)
                }
                if (classification == null) {
                    defaultItems.invoke(menuBuilder)
                } else {
                    // The first action becomes item 0. With no actions, a single item indexed -1
                    // is added, but only when the classification has an icon or label and an
                    // intent or click listener.
                    if (!(classification.actions as Collection<*>).isEmpty()) {
                        menuBuilder.items.add(ClassificationMenuItem(host, classification, 0))
                    } else if ((classification.icon != null || !TextUtils.isEmpty(classification.label)) &&
                        (classification.intent != null || classification.onClickListener != null)
                    ) {
                        menuBuilder.items.add(ClassificationMenuItem(host, classification, -1))
                    }
                    defaultItems.invoke(menuBuilder)
                    val actions = classification.actions
                    val size = actions.size
                    // Every action is passed to verifyAction, but only actions after the first
                    // become extra items. They follow the default items because item 0 was already
                    // added.
                    for (i in 0 until size) {
                        PlatformCompat.verifyAction(actions[i])
                        if (i > 0) {
                            menuBuilder.items.add(ClassificationMenuItem(host, classification, i))
                        }
                    }
                }
                // After the classification items, DefaultMenuItems adds its entries for the
                // selected text and range. The fallback path does the same only when both text and
                // range exist.
                DefaultMenuItems.add(menuBuilder, context, editable, plainText, range.packed)
            } else {
                defaultItems.invoke(menuBuilder)
                if (plainText != null && range != null) {
                    DefaultMenuItems.add(menuBuilder, context, editable, plainText, range.packed)
                }
            }
            Unit
        }

        // Restart lambda that calls the fully qualified composable with the captured title and
        // action.
        15 -> {
            val title = target as String
            val action = extra as Thunk
            val composer = arg1 as Composer
            arg2 as Int
            androidx.glance.appwidget.protobuf.j0_2.a(
                title,
                action,
                composer,
                ComposeRuntime.updateChangedFlags(1)
            )
            Unit
        }

        // Animation callback: writes the two new values into the target's x and y states and keeps
        // the first value in the shared FloatRef. Example: (12.5, 40.0) sets x 12.5 and y 40.0 and
        // records 12.5.
        16 -> {
            val animator = target as OffsetAnimator
            val lastValue = extra as Ref.FloatRef
            val first = arg1 as Float
            val second = arg2 as Float
            val offsetTarget = animator.target
            offsetTarget.xState.setFloatValue(first)
            offsetTarget.yState.setFloatValue(second)
            lastValue.element = first
            Unit
        }

        // Content lambda that provides the captured theme through its composition local around the
        // content.
        17 -> {
            val theme = target as ThemeConfig
            val content = extra as Callback
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            val dirty = changed and 1
            if (composer.shouldExecute(dirty, shouldRun)) {
                ComposeRuntime.provideLocals(ThemeLocals.LOCAL.provides(theme), content, composer, 8)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Sheet content lambda. Unlike the other content lambdas it passes flags 6 to the content.
        18 -> {
            val content = target as ComposableLambda
            val sheetScope = extra as SheetScope
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            val dirty = changed and 1
            if (composer.shouldExecute(dirty, shouldRun)) {
                content.invoke(sheetScope, composer, 6)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Scaffold content lambda: the content receives the scaffold's inner scope, not the
        // scaffold scope itself.
        19 -> {
            val content = target as ComposableLambda
            val scaffoldScope = extra as ScaffoldScope
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            val dirty = changed and 1
            if (composer.shouldExecute(dirty, shouldRun)) {
                content.invoke(scaffoldScope.innerScope, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        20 -> {
            val content = target as TernaryCallback
            val hostState = extra as HostState?
            val composer = arg1 as Composer
            val changed = arg2 as Int
            val shouldRun = (changed and 3) != 2
            val dirty = changed and 1
            if (composer.shouldExecute(dirty, shouldRun)) {
                // A null host state throws NullPointerException here when the body is not skipped.
                content.invoke(hostState!!, composer, 0)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Restart lambda that registers the back handler again for the owner.
        21 -> {
            val owner = target as BackHandlerOwner
            val onBack = extra as Thunk
            val composer = arg1 as Composer
            arg2 as Int
            BackHandlers.handler(owner, onBack, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Restart lambda for the activity's root content with its nav controller.
        22 -> {
            val activity = target as GeneralActivity
            val navController = extra as NavController
            val composer = arg1 as Composer
            arg2 as Int
            Screens.activityContent(activity, navController, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Restart lambda for the browser tabs screen.
        23 -> {
            val tabs = target as List<*>
            val browserViewModel = extra as BrowserViewModel
            val composer = arg1 as Composer
            arg2 as Int
            BrowserScreen.tabs(tabs, browserViewModel, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Slot cleanup visitor: arg1 is the slot index and arg2 the stored value. Lifecycle
        // callbacks are collected, while observer holders and recompose scopes are cleared from
        // the slot and then forgotten or released.
        24 -> {
            val tracker = target as RememberTracker
            val writer = extra as SlotWriter
            val slot = arg1 as Int

            when (arg2) {
                is NodeLifecycleCallback -> tracker.lifecycleCallbacks.add(arg2)
                is ReusableObserver -> {}
                is ObserverHolder -> {
                    ComposeRuntime.clearSlot(writer, slot, arg2)
                    tracker.forget(arg2)
                }

                is RecomposeScope -> {
                    ComposeRuntime.clearSlot(writer, slot, arg2)
                    arg2.release()
                }
            }
            Unit
        }

        // Restart lambda for a product card with its click action.
        25 -> {
            val product = target as ProductInfo
            val onClick = extra as Thunk
            val composer = arg1 as Composer
            arg2 as Int
            ProductViews.productCard(product, onClick, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Restart lambda for a dialog bound to the app view model.
        26 -> {
            val dialogContent = target as DialogContent
            val appViewModel = extra as AppViewModel
            val composer = arg1 as Composer
            arg2 as Int
            Dialogs.dialog(
                dialogContent,
                appViewModel,
                composer,
                ComposeRuntime.updateChangedFlags(1)
            )
            Unit
        }

        // Restart lambda for a navigation screen fed by the flow source.
        27 -> {
            val navController = target as NavController
            val source = extra as FlowSource
            val composer = arg1 as Composer
            arg2 as Int
            NavScreens.screen(navController, source, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }

        // Fold step that writes each element into the array at the shared index and then advances
        // it. Example: an index of 2 writes elements[2] and leaves 3. Writing past the array end
        // throws ArrayIndexOutOfBoundsException.
        28 -> {
            val elements = target as Array<ContextChain>
            val index = extra as Ref.IntRef
            arg1 as Unit
            val element = arg2 as ContextElement

            elements[index.element++] = element

            Unit
        }

        else -> {
            // Fallback for kind 28's successors and any unknown kind: recomposes the destination's
            // content with the given context.
            val destination = target as Destination
            val context = extra as Context
            val composer = arg1 as Composer
            arg2 as Int
            destination.content(context, composer, ComposeRuntime.updateChangedFlags(1))
            Unit
        }
    }
}
