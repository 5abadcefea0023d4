/*
 * Adapts one object to many callback interfaces and forwards each call to the receiver held in
 * target, choosing a branch by the kind integer fixed at construction. Each method casts target to
 * the type its branch expects, so target and kind must agree, or a ClassCastException surfaces
 * only when that callback fires. Most branches delegate to a static helper on the receiver's
 * class. A few carry their own logic: Basic authentication on HTTP challenges, SQLite maintenance
 * of an event store, expiry of typing entries and registration of a snapshot observer.
 */
package com.google.firebase.crashlytics.internal.common

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import androidx.credentials.playservices.controllers.blockstore.getrestorecredential.CredentialProviderGetRestoreCredentialController
import builders.MultiBuilder
import channels.ChannelCallback
import channels.ChannelManager
import collections.CollectionFactory
import collections.CollectionOps
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.appcheck.interop.InternalAppCheckTokenProvider
import com.google.firebase.auth.internal.InternalAuthProvider
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import credentials.RestoreCredentialCallback
import cursors.CursorCallback
import daos.DaoContext
import eventstore.SqliteEventStore
import functions.SingleArgFunction
import channel.GroupChannel
import guards.GuardedTask
import http.HttpAuthenticator
import http.HttpHeaders
import http.HttpResponse
import http.HttpRoute
import io.sentry.ILogger
import io.sentry.IScope
import io.sentry.PropagationContext
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.android.core.internal.gestures.SentryGestureListener
import io.sentry.android.replay.capture.BufferCaptureStrategy
import io.sentry.android.replay.capture.SessionCaptureStrategy
import io.sentry.util.HintUtils
import io.sentry.util.TracingUtils
import java.lang.reflect.Constructor
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import localdb.LocalMessageDao
import localdb.MessageDaoCallable
import logging.ChatLogger
import logging.LogCategory
import messages.ChatMessage
import metrics.DropReason
import network.ServerClient
import observers.StateObserver
import pairs.ValuePair
import priorities.PriorityCodes
import app.cache2.DbQuery
import requests.HttpRequest
import results.ResultCallback
import scheduling.EventUploader
import scheduling.WorkScheduleInitializer
import snapshots.ObserverRegistration
import snapshots.SnapshotRegistry
import state.ValueState
import timers.PeriodicTask
import transactions.TransactionRunner
import transformers.EventTransformer
import transport.DeliveryContext

/**
 * target is the receiver every method casts, and kind picks the branch in methods that switch on
 * it. Several methods ignore kind, so only the interface that is actually invoked decides the
 * cast. For example, kind 0 routes then(Task) to the session coordinator, but the same object's
 * handle would fall to its else branch and cast target to FirebaseAuthCredentialsProvider.
 */
class d_2(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : Continuation<Void?, Any?>,
    Deferred.DeferredHandler<Any?>,
    SuccessContinuation<ConfigContainer, Any?>,
    EventTransformer,
    ObjectConstructor<Any?>,
    ResultCallback,
    GuardedTask,
    OnSuccessListener<Any?>,
    ScopeCallback,
    HintUtils.SentryHintFallback,
    Scope.IWithPropagationContext,
    DbQuery,
    HttpAuthenticator,
    PeriodicTask,
    ObserverRegistration {
    /**
     * Kinds 0, 1 and 6 name their receivers. Any other kind falls to the else branch and needs
     * target to be a Task, so an unexpected kind fails at the cast rather than being ignored.
     */
    override fun then(then: Task<Void?>): Any? =
        when (kind) {
            0 -> {
                val receiver = target as SessionReportingCoordinator
                // The cast only drops nullability from the type argument, and generics are erased
                // at runtime, so it cannot throw here.
                @Suppress("UNCHECKED_CAST")
                SessionReportingCoordinator.b(receiver, then as Task<Void>)
            }

            1 -> {
                val receiver = target as CountDownLatch
                Utils.b(receiver, then)
            }

            6 -> {
                val receiver = target as Transaction
                @Suppress("UNCHECKED_CAST")
                Transaction.a(receiver, then as Task<Void>)
            }

            else -> {
                val receiver = target as Task<*>
                FirebaseRemoteConfig.d(receiver, then)
            }
        }

    @Suppress("UNCHECKED_CAST")
    override fun then(p0: ConfigContainer?): Task<Any?> {
        val receiver = target as ConfigFetchHandler.FetchResponse
        return ConfigFetchHandler.b(receiver, p0) as Task<Any?>
    }

    @Suppress("UNCHECKED_CAST")
    override fun handle(p0: Provider<Any?>) {
        when (kind) {
            2 -> {
                val receiver = target as AndroidAppCheckTokenProvider
                AndroidAppCheckTokenProvider.b(receiver, p0 as Provider<InternalAppCheckTokenProvider>)
            }

            3 -> {
                val receiver = target as AndroidAuthTokenProvider
                AndroidAuthTokenProvider.d(receiver, p0 as Provider<InternalAuthProvider>)
            }

            4 -> {
                val receiver = target as FirebaseAppCheckTokenProvider
                FirebaseAppCheckTokenProvider.a(receiver, p0 as Provider<InternalAppCheckTokenProvider>)
            }

            else -> {
                val receiver = target as FirebaseAuthCredentialsProvider
                FirebaseAuthCredentialsProvider.b(receiver, p0 as Provider<InternalAuthProvider>)
            }
        }
    }

    /**
     * Ignores kind. The nullable cast lets a null event pass through unchanged to the logger's
     * helper.
     */
    override fun apply(p0: Any?): Any {
        val receiver = target as EventGDTLogger
        return EventGDTLogger.a(receiver, p0 as SessionEvent?)
    }

    override fun dispatch(p0: Any?) {
        val receiver = target as ValueState
        // The function is read from the state on every dispatch, so replacing the stored value
        // between calls changes which function receives later arguments.
        val function = receiver.getValue() as SingleArgFunction
        function.invoke(p0)
    }

    override fun onSuccess(p0: Any?) {
        // Passes target as the restore-credential callback, together with the raw success value,
        // to the controller's static handler.
        CredentialProviderGetRestoreCredentialController.`$r8$lambda$LBZnVkbW_B8CRzdw0L5Xdm213kE`(
            target as RestoreCredentialCallback,
            p0,
        )
    }

    /**
     * Builds a retry request carrying credentials, or returns null so that no retry is made.
     */
    override fun addAuthorizationHeader(route: HttpRoute?, response: HttpResponse): HttpRequest? {
        val receiver = target as ServerClient
        val request = response.request
        val hasAuthHeader = (request.headers as HttpHeaders).get("Authorization") != null
        // If the rejected request already carried an Authorization header, the same stored
        // password is not sent again, which prevents repeating a failed challenge.
        if (!hasAuthHeader) {
            val serverRepository =
                ServerRepository(receiver.context as Context)
            val pass = serverRepository.getServerPass()
            // An empty stored password yields null, so the request is not retried with a bare
            // "Basic " header.
            if (pass.isNotEmpty()) {
                val builder = request.newBuilder()
                // The stored value is inserted unchanged after the scheme name. This method
                // performs no encoding step.
                builder.header("Authorization", "Basic $pass")
                return HttpRequest(builder)
            }
        }
        return null
    }

    /**
     * Kinds 18, 19 and 20 pass the scope to a gesture listener or to a replay capture strategy. In
     * the else branch, target is a propagation context, and the helper takes the scope first.
     */
    override fun run(scope: IScope) {
        when (kind) {
            18 -> {
                val receiver = target as SentryGestureListener
                SentryGestureListener.c(receiver, scope)
            }

            19 -> {
                val receiver = target as BufferCaptureStrategy
                BufferCaptureStrategy.c(receiver, scope)
            }

            20 -> {
                val receiver = target as SessionCaptureStrategy
                SessionCaptureStrategy.d(receiver, scope)
            }

            else -> {
                val receiver = target as PropagationContext
                TracingUtils.c(scope, receiver)
            }
        }
    }

    override fun accept(context: PropagationContext) {
        // Ignores kind. It is the mirror of run's else branch: here target is the scope and the
        // propagation context arrives as the argument.
        TracingUtils.b(target as IScope, context)
    }

    /**
     * Deletes the single message held in target from local storage. The message is wrapped in a
     * one-element list together with its own channel URL, the work runs inside TransactionRunner
     * on the DAO's database, and the callable's result becomes the query result.
     */
    override fun query(daoContext: DaoContext?): Any? {
        val receiver = target as ChatMessage
        val dao = daoContext as LocalMessageDao
        val channelUrl = receiver.channelUrl
        val messages = CollectionFactory.listOf(receiver)
        ChatLogger.log(LogCategory.DB, ">> MessageDaoImpl::deleteLocalMessages()")
        return TransactionRunner.runInTransaction(
            dao.database as SQLiteDatabase,
            MessageDaoCallable(messages, dao, channelUrl, 0),
        )
    }

    override fun runDatabaseTask(): Any? {
        val receiver = target
        when (kind) {
            13 -> {
                // Clears the dropped-event counters and stamps the metrics upload time
                val store = (receiver as EventUploader).metricsStore as SqliteEventStore
                val database = store.getDatabase()
                // Both statements share one transaction. If either throws,
                // setTransactionSuccessful is skipped and endTransaction rolls both back, so the
                // counters are never cleared without the timestamp also being stamped.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }

            14 -> {
                val store = receiver as SqliteEventStore
                // A fresh builder with empty source metrics is prepared on each call. It is filled
                // only through the cursor callback below.
                val builder = MultiBuilder(10, false)
                builder.window = null
                builder.sourceMetrics = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val map = HashMap<Any?, Any?>()
                val database = store.getDatabase()
                database.beginTransaction()
                val metrics =
                    try {
                        val result =
                            SqliteEventStore.tryWithCursor(
                                database.rawQuery(
                                    "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                    arrayOf<String>(),
                                ),
                                CursorCallback(store, map, builder, 10),
                            )
                        database.setTransactionSuccessful()
                        result
                    } finally {
                        database.endTransaction()
                    }
                return metrics
            }

            15 -> {
                // Records and deletes events older than the configured clean-up age
                val store = receiver as SqliteEventStore
                // Example: with a clock at 1_000_000 ms and a clean-up age of 600_000 ms, the
                // cutoff is 400_000. Events stamped 399_999 are counted and deleted, while an
                // event stamped exactly 400_000 is kept.
                val cutoff = store.clock.getTime() - store.config.eventCleanUpAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                val deleted =
                    try {
                        // The same argument array feeds both the count query and the delete, so
                        // both see an identical cutoff inside one transaction.
                        val args = arrayOf(cutoff.toString())
                        val cursor =
                            database.rawQuery(
                                "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                                args,
                            )
                        try {
                            // Each row is one transport_name group. Its count is recorded as
                            // dropped with MESSAGE_TOO_OLD before the rows are removed. If
                            // recording throws, the transaction rolls back and nothing is deleted.
                            while (cursor.moveToNext()) {
                                val count = cursor.getInt(0)
                                val transportName = cursor.getString(1)
                                store.recordLogEventDropped(count.toLong(), DropReason.MESSAGE_TOO_OLD, transportName)
                            }
                        } finally {
                            cursor.close()
                        }
                        // delete returns the number of removed rows, and that count is this
                        // branch's result.
                        val result = database.delete("events", "timestamp_ms < ?", args)
                        database.setTransactionSuccessful()
                        result
                    } finally {
                        database.endTransaction()
                    }
                return deleted
            }

            else -> {
                // Schedules every transport context that still has pending events
                val initializer = receiver as WorkScheduleInitializer
                // The remaining kinds all land here, with target treated as a work schedule
                // initializer whose event store must be the SQLite store.
                val database = (initializer.eventStore as SqliteEventStore).getDatabase()
                database.beginTransaction()
                val contexts =
                    try {
                        val cursor =
                            database.rawQuery(
                                "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
                                arrayOf<String>(),
                            )
                        val list =
                            try {
                                val result = ArrayList<DeliveryContext>()
                                while (cursor.moveToNext()) {
                                    val builder = DeliveryContext.builder()
                                    builder.setBackendName(cursor.getString(1))
                                    // The stored integer priority is mapped back through
                                    // PriorityCodes. The backend name and extras are copied from
                                    // their columns.
                                    builder.priority = PriorityCodes.fromCode(cursor.getInt(2))
                                    val extras = cursor.getString(3)
                                    // A null extras column stays null. Otherwise the text is
                                    // Base64-decoded with the default flags.
                                    builder.extras = if (extras == null) null else Base64.decode(extras, 0)
                                    result.add(builder.build())
                                }
                                result
                            } finally {
                                cursor.close()
                            }
                        database.setTransactionSuccessful()
                        list
                    } finally {
                        database.endTransaction()
                    }
                // Scheduling runs after the transaction has ended, so scheduler work happens
                // outside the database transaction, once per distinct context.
                for (context in contexts) {
                    initializer.scheduler.schedule(context, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Kind 21 hands the value and its class to the logger-based helper. Every other kind treats
     * target as a nullable consumer.
     */
    override fun accept(p0: Any?, p1: Class<out Any?>?) {
        when (kind) {
            21 -> {
                val receiver = target as ILogger
                HintUtils.a(receiver, p0, p1)
            }

            else -> {
                val receiver = target as HintUtils.SentryNullableConsumer
                HintUtils.b(receiver, p0, p1)
            }
        }
    }

    /**
     * Kind 10 builds objects through a reflective Constructor. Every other kind needs target to be
     * a Class and delegates to the class-based helper.
     */
    override fun construct(): Any? =
        when (kind) {
            10 -> {
                val receiver = target as Constructor<*>
                ConstructorConstructor.e(receiver)
            }

            else -> {
                val clazz = target as Class<*>
                ConstructorConstructor.a(clazz)
            }
        }

    /**
     * Drops typing entries whose stored time, the first element of the pair, is at least 10_000 ms
     * old. Example: an entry stamped 50_000 is removed at 60_000 but kept at 59_999.
     */
    override fun removeExpiredEntries() {
        val manager = target as ChannelManager
        val channelTypingModels = manager.getCacheManager().channelCache.channels.values
        val groupChannels = channelTypingModels.filterIsInstance<GroupChannel>()

        groupChannels.forEach { channel ->
            var modified = false
            // The channel's own monitor guards its typing map. The current time is read once
            // inside the lock, so every entry is compared against the same instant.
            synchronized(channel) {
                val currentTime = System.currentTimeMillis()
                for (entry in channel.typingStatus.entries) {
                    val streamId = entry.key
                    val typingModel = entry.value as ValuePair
                    if (currentTime - (typingModel.first as Number).toLong() >= 10_000L) {
                        channel.typingStatus.remove(streamId)
                        modified = true
                    }
                }
            }
            // Handlers are notified outside the lock and at most once per channel, and only when
            // that channel lost an entry.
            if (modified) {
                manager.notifyHandlers(ChannelCallback(1, 29))
            }
        }
    }

    override fun register() {
        val observer = target as StateObserver
        // The read of the observer list and the assignment of the extended list happen under one
        // lock, so concurrent registrations cannot overwrite each other's observer.
        synchronized(SnapshotRegistry.lock) {
            SnapshotRegistry.observers = CollectionOps.plus(SnapshotRegistry.observers as Iterable<*>, observer)
        }
        // The global snapshot is advanced after the lock is released, with the new observer
        // already in the list.
        SnapshotRegistry.advanceGlobalSnapshot()
    }
}
