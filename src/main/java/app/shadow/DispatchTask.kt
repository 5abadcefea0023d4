/*
 * Bundles many unrelated small jobs into one zero-argument function object, where the integer kind
 * picks the branch that invoke runs and target and argument are cast to the types that branch
 * expects. Callers build an instance with a kind and two payloads and then invoke it. Branches
 * build a network API client, launch a URI load, walk the semantics and graphics-layer state of a
 * layout tree, track accessibility scroll deltas, and read or update local SQLite channel and
 * message tables. A kind paired with payloads of the wrong types fails with ClassCastException at
 * the first cast.
 */
package app.shadow

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.AndroidComposeView
import api.request.ApiClient
import app.cache2.ChannelCacheManager
import app.cache2.DbManager
import app.chat.connection.ConnectionManager
import app.chat.connection.FallbackDnsResolver
import app.helpers.AppHelpers
import app.log.LogTag
import app.log.Logger2
import app.message.BaseMessage2
import app.net.socket.SocketEvent
import auth2.AuthClient
import auth2.AuthInitParams
import channel.handler.ChannelEventHandler
import channel.handler.HandlerTask
import channel.handler.SqlDaoContext
import collection.MutableVector
import com.google.gson.JsonObject
import common.GeometryFunctions
import common.JsonHelper
import core.ChatMainInstance
import coroutines.CoroutineLauncher
import coroutines.CoroutineScope
import datastore.DataStoreFiles
import focus.FocusTargetNode
import geometry.Rect
import graphics.ReusableGraphicsLayerScope
import input.NodeReceiver
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import layout.LayoutLocals
import loader.UriLoadJob
import loader.UriLoader
import modifier.LocalConsumerNode
import network.NetworkDefaults
import node.DelegatingNode
import node.NodeCoordinator
import node.NodeFunctions
import node.SemanticsModifierNode
import platform.ComposeAccessibilityDelegate
import platform.ScrollObservationScope
import prefs.PreferenceStoreDelegate
import semantics.SemanticsConfiguration
import semantics.SemanticsNodeWithAdjustedBounds
import setup.InitParams
import storage.DbProvider
import ui.ModifierNode

/** Shared task body; [kind] selects which work runs on [target] and [argument]. */
class DispatchTask(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Maps to kind 2; the connection manager is not stored, only the client and params reach the
     * branch.
     */
    constructor(connectionManager: ConnectionManager, client: AuthClient, params: AuthInitParams) : this(2, client, params)

    /**
     * Maps to kind 6 with the order swapped, so the callback becomes target and the event becomes
     * argument, matching the casts in branch 6.
     */
    constructor(event: SocketEvent, callback: (Any?, Any?) -> Any?) : this(6, callback, event)

    /**
     * Side-effect branches return Unit, while the others return what they build or what the called
     * helper returns; any kind outside 0 to 18, negatives included, falls to the default branch.
     */
    public override fun invoke(): Any? {
        return when (kind) {
            0 -> { (target as AppServices).listener.invoke(argument as ResultCallback); Unit }
            // Stores the focus properties in the shared ref so the caller can read them after
            // invoke returns.
            1 -> { (target as Ref.ObjectRef<Any?>).element = (argument as FocusTargetNode).fetchFocusProperties(); Unit }
            2 -> { val client = target as AuthClient; val params = argument as AuthInitParams; NetworkDefaults.config
                // The app id is concatenated into the host name unchecked, and the built client is
                // this branch's result.
                val baseUrl = "https://api-".plus(params.appId).plus(".sendbird.com"); val dispatcher = client.getEventDispatcher()
                ApiClient(client.getSessionContext(), baseUrl, dispatcher, FallbackDnsResolver(false))
            }
            // Starts the load job in the given scope and returns without waiting for it.
            3 -> { val scope = target as CoroutineScope; val uri = argument as UriLoader; CoroutineLauncher.launch(scope, null, null, UriLoadJob(uri, null), 3); Unit }
            // Reports that field m of the JSON object was expected to be a String.
            4 -> { val m = target as String; JsonHelper.expectedValueError(argument as JsonObject, "String", m) }
            5 -> { (target as NodeReceiver).accept(argument as ModifierNode); Unit }
            // Only the event payload body is forwarded; the second callback argument is always
            // null.
            6 -> { (target as (Any?, Any?) -> Any?).invoke((argument as SocketEvent).payload.body, null); Unit }
            7 -> { val node = target as LayoutNode; val out = argument as Ref.ObjectRef<SemanticsConfiguration>; val chain = node.nodes
                // visit semantics nodes from tail to head, including single or multiple delegates
                if ((chain.head.aggregateChildKindSet and 8) != 0) {
                    // Walks from tail toward head through parent links, so nodes nearer the tail
                    // apply first.
                    var m: ModifierNode? = chain.tail
                    while (m != null) {
                        if ((m.kindSet and 8) != 0) {
                            // Stack created only when a delegating node has two or more semantics
                            // delegates.
                            var pending: MutableVector<ModifierNode>? = null; var child: ModifierNode? = m
                            while (child != null) { val c = child
                                // Clearing replaces the output with a fresh config, dropping
                                // everything applied by nodes nearer the tail before this node
                                // applies its own.
                                if (c is SemanticsModifierNode) { if (c.shouldClearDescendantSemantics) { val n2 = SemanticsConfiguration(); out.element = n2; n2.isClearingSemantics = true }
                                    if (c.shouldMergeDescendantSemantics) { out.element.isMergingSemanticsOfDescendants = true }; c.applySemantics(out.element)
                                } else if ((c.kindSet and 8) != 0 && c is DelegatingNode) {
                                    var c2 = c.delegate; var count = 0
                                    // The first semantics delegate goes straight into child; from
                                    // the second on, the held one and the new one are pushed, so
                                    // delegates A and B both land on the stack and child becomes
                                    // null.
                                    while (c2 != null) { if ((c2.kindSet and 8) != 0) { count++; if (count == 1) { child = c2 } else { if (pending == null) pending = MutableVector(arrayOfNulls<ModifierNode>(16)); if (child != null) { pending!!.add(child); child = null }; pending!!.add(c2) } }; c2 = c2.child }
                                    // With exactly one delegate, skipping the pop lets that
                                    // delegate be handled next without touching the stack.
                                    if (count == 1) continue
                                }
                                // Takes the next stacked node; the inner loop ends once child is
                                // left null.
                                child = NodeFunctions.pop(pending)
                            }
                        }
                        m = m.parent
                    }
                }; Unit
            }
            // Runs the layer block on the shared scope, then compares its shape and clip with what
            // the coordinator last recorded.
            8 -> { val flow = target as (ReusableGraphicsLayerScope) -> Unit; val b3 = NodeCoordinator.graphicsLayerScope; flow.invoke(b3)
                val node = argument as NodeCoordinator; val z = node.lastShape == b3.shape; val conf = node.lastClip != b3.clip
                // Semantics are invalidated only after a first application, and only when the clip
                // changed or clipping stays on with a new shape; the first run never invalidates.
                if (!z || conf) { node.lastShape = b3.shape; node.lastClip = b3.clip; if (node.layerParamsApplied && (conf || (b3.clip && !z))) node.layoutNode.invalidateSemantics() }
                // The outline is rebuilt on every run, even when nothing changed.
                node.layerParamsApplied = true; b3.outline = b3.shape.createOutline(b3.size, b3.layoutDirection, b3.graphicsDensity); Unit
            }
            9 -> AndroidComposeView.dispatchKeyEventToSuper(target as AndroidComposeView, argument as KeyEvent)
            10 -> { val owner = target as AndroidComposeView; AndroidComposeView.dispatchMotionEvent(argument as MotionEvent, owner) }
            11 -> { val node = argument as ComposeAccessibilityDelegate; val focus = target as ScrollObservationScope
                val key = focus.horizontalScrollAxisRange; val rotary = focus.verticalScrollAxisRange; val k = focus.oldXValue; val r = focus.oldYValue
                // A missing range or missing old value counts as 0, so a first observation never
                // fires events.
                val kDelta = if (key != null && k != null) key.value.invoke() - k else 0f
                val rDelta = if (rotary != null && r != null) rotary.value.invoke() - r else 0f
                // E.g. old x 10f and current 25f give a delta of 15f, which triggers the refresh
                // below.
                if (kDelta != 0f || rDelta != 0f) { val removed = node.toVirtualNodeId(focus.semanticsNodeId)
                    (node.currentSemanticsNodes[node.focusedVirtualViewId] as SemanticsNodeWithAdjustedBounds?)?.let { r0 -> try { node.focusedNodeInfo?.let { it.info.setBoundsInScreen(node.boundsInScreen(r0)) } } catch (e: IllegalStateException) { } }
                    (node.currentSemanticsNodes[node.accessibilityFocusedVirtualViewId] as SemanticsNodeWithAdjustedBounds?)?.let { r1 -> try { node.accessibilityFocusedNodeInfo?.let { it.info.setBoundsInScreen(node.boundsInScreen(r1)) } } catch (e: IllegalStateException) { } }
                    // Bound updates above swallow IllegalStateException, so a failure there still
                    // reaches this redraw.
                    node.view.invalidate()
                    (node.currentSemanticsNodes[removed] as SemanticsNodeWithAdjustedBounds?)?.let { data -> data.semanticsNode?.layoutNode?.let { owner -> if (key != null) node.pendingHorizontalScrollEvents[removed] = key; if (rotary != null) node.pendingVerticalScrollEvents[removed] = rotary; node.notifySubtreeStateChanged(owner) } }
                }
                // Old values are saved on every run, including zero deltas, so the next call
                // measures from now.
                if (key != null) focus.oldXValue = key.value.invoke(); if (rotary != null) focus.oldYValue = rotary.value.invoke(); Unit
            }
            // The producer's rect wins; otherwise a rect at the origin sized to the measured size
            // is returned, or null if the tail is not attached.
            12 -> { val producer = target as (() -> Rect?)?; val h = producer?.invoke(); if (h != null) h
                else { val i0 = argument as NodeCoordinator
                    (i0.takeIf { it.tail.isAttached }?.let { n -> GeometryFunctions.rectOf(0L, GeometryFunctions.toSize(n.measuredSize)) }) }
            }
            13 -> { val msgs = target as ArrayList<BaseMessage2>
                for (m3 in msgs) { Logger2.debugFormat("setting message column to ".plus(m3.message))
                    val db2 = argument as SQLiteDatabase; val cv = ContentValues(); cv.put("message", m3.message)
                    // Rows are matched on channel url and message id; messages with no matching
                    // row change nothing.
                    db2.update("sendbird_message_table", cv, "channel_url = ? AND message_id = ?", arrayOf(m3.channelUrl, m3.messageId.toString()))
                }
                // Returns true regardless of how many rows were updated.
                true
            }
            // Resolves the preferences file path from the delegate's name.
            14 -> { val context = target as Context; val name = (argument as PreferenceStoreDelegate).name; DataStoreFiles.preferencesDataStoreFile(context, name) }
            15 -> { val result = ArrayList<Pair<String, String>>(); val things = target as List<String>
                val contains = things.contains("global"); val renamed = things.toMutableList(); renamed.remove("global")
                val builder = SQLiteQueryBuilder(); builder.tables = "sendbird_channel_table"
                // "global" disables filtering, e.g. ["global","a"] reads every row, ["a","b"] adds
                // IN with two placeholders bound to a and b, and an empty list reads every row.
                val args = ArrayList<String>(); if (!contains && !renamed.isEmpty()) { if (!renamed.isEmpty()) {
                    val sql = "custom_type IS NOT NULL AND custom_type IN ".plus(AppHelpers.makePlaceholders(renamed.size)); builder.appendWhere(sql); args.addAll(renamed)
                } }
                val cursor = builder.query((argument as SqlDaoContext).readableDb as SQLiteDatabase, arrayOf("channel_url", "custom_type"), null, args.toTypedArray(), null, null, null)
                // use closes the cursor even if reading throws; custom type can come back null.
                cursor.use { while (cursor.moveToNext()) { result.add(Pair(cursor.getString(0), cursor.getString(1))) } }
                result
            }
            // Builds one UPDATE whose two CASE expressions list per-type WHENs before the global
            // one, and since the first matching WHEN wins, per-type cutoffs take precedence.
            16 -> { val ctx = target as SqlDaoContext; val cut = argument as LinkedHashMap<String, Long>
                val contains = cut.containsKey("global"); val customs = cut.keys.toMutableList().also { it.remove("global") }
                val argList = ArrayList<String>(); val sql = StringBuilder("UPDATE sendbird_channel_table SET has_last_message = CASE ")
                // Null cutoffs are skipped, so they add neither a WHEN nor arguments.
                for (custom in customs) { val b = cut[custom] ?: continue
                    sql.append("WHEN custom_type = ? AND last_message_ts <= ? THEN 0 "); argList.add(custom); argList.add(b.toString())
                }
                // E.g. {"a":100,"global":50} resets an "a" row at ts 80, but leaves a row of
                // another type at ts 80 alone since 80 exceeds 50.
                cut["global"]?.let { b -> sql.append("WHEN last_message_ts <= ? THEN 0 "); argList.add(b.toString()) }
                // ELSE keeps the current value for rows no WHEN matches.
                sql.append("ELSE has_last_message END, last_message_ts = CASE ")
                for (custom in customs) { val b = cut[custom] ?: continue
                    sql.append("WHEN custom_type = ? AND last_message_ts <= ? THEN created_at / 1000 "); argList.add(custom); argList.add(b.toString())
                }
                cut["global"]?.let { b -> sql.append("WHEN last_message_ts <= ? THEN created_at / 1000 "); argList.add(b.toString()) }
                sql.append("ELSE last_message_ts END WHERE has_last_message = 1 ")
                // Arguments are appended in the same order as their placeholders: type and cutoff
                // pairs, the global cutoff, the same again, then this IN list.
                if (!contains && !customs.isEmpty()) { sql.append("AND custom_type IN "); sql.append(AppHelpers.makePlaceholders(customs.size)); argList.addAll(customs) }
                sql.append(";")
                (ctx.writableDb as SQLiteDatabase).execSQL(sql.toString(), argList.toTypedArray())
                Unit
            }
            17 -> { val handler = target as ChannelEventHandler
                val connCtx = handler.context; val requestQueue = handler.requestQueue; val db3 = argument as DbManager; val chatCtx = handler.statsCollectorManager
                // The cache manager is wired to the handler, the database manager and the
                // handler's stats collector, plus a kind 0 handler task.
                HandlerTask(handler, 0).let { ChannelCacheManager(connCtx, handler, db3, chatCtx, it) }
            }
            // Reads the current value of the layout local into the shared ref.
            18 -> { (target as Ref.ObjectRef<Any?>).element = NodeFunctions.currentValueOf(argument as LocalConsumerNode, LayoutLocals.local); Unit }
            else -> { (target as DbProvider)
                // Logs the fallback to a plain database and returns a new DbManager.
                val caught = (argument as ChatMainInstance).context.initParams as InitParams; Logger2.logDebug(LogTag.DB, "No SqlcipherConfig. try initialize plain db"); DbManager()
            }
        }
    }
}
