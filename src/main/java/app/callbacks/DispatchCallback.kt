/*
 * A single callback object implements many one-method callback interfaces, so one class can stand
 * in for many small handlers. Methods that carry several behaviours branch on kind, and first and
 * second hold the two captured values, which each branch casts to the types it needs. The branches
 * cover several areas: event-store database work, server response and timeout handling, motion
 * stepping, purchase acknowledgement, a two-factor login check, and forwarding to Sentry, Firebase
 * and credential helpers. No state is shared apart from the two captured values. A kind paired
 * with the wrong values fails with a ClassCastException at the first cast.
 */
package app.callbacks

import api.request.AckDispatcher
import ack.PendingAck
import ack.TimeoutListener
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.CancellationSignal
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import billing.BillingResponse
import channel.BaseChannel
import channel.ChannelType
import channel.EnterHandler
import channel.EnterSuccessCall
import channel.OpenChannel
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import com.google.gson.Gson
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.ui.MainActivity
import concurrency.CancelFlagRunnable
import concurrency.CompleterRunnable
import concurrency.DirectExecutor
import core.GsonHolder
import core.Reconnector
import dao.Dao
import dbtask.DaoCall
import errors.SdkException
import files.FileReadyCallback
import functions.Producer
import guard.CriticalSection
import http.JsonResultListener
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.Scope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import io.sentry.android.core.internal.gestures.SentryGestureListener
import java.io.File
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import lambdas.ErrorCall
import log.AppLog
import logging.ClientLog
import app.message3.MessageDaoImpl
import metrics.DropReason
import model.ChannelInfo
import motion.FrameWindow
import motion.MotionState
import org.json.JSONException
import org.json.JSONObject
import persistence.DbFunction
import persistence.EventMetadata
import persistence.PersistedEvent
import persistence.SqliteEventStore
import prefs.PrefsExtensions
import priority.Priority
import app.session2.PushDeviceInfo
import app.session2.PushManager
import app.task.ErrorResponse
import app.task.Response
import request.ResponseHandler
import app.task.SuccessResponse
import app.task.TimeoutLock
import scheduling.EventUploader
import sdklog.LogCategory
import sdklog.SdkLogger
import services.BillingManager
import services.LoginFlow
import services.SessionBootstrap
import session.SessionState
import sqlite.DbTransactions
import storage.KeyValueStore
import sync.ChannelRefresher
import threading.MainThread
import timer.TimerListener
import transactions.DeleteByIdsBlock
import transport.TransportContext
import ui.StepCondition
import app.widget.update.WidgetJobScheduler

/**
 * One callback object shared by many call sites: [kind] selects the behaviour,
 * [first] and [second] hold the captured values.
 */
@Suppress("UNCHECKED_CAST")
class DispatchCallback(
	@JvmField val kind: Int,
	@JvmField val first: Any?,
	@JvmField val second: Any?
) : FileReadyCallback, ResponseHandler, StepCondition, CallbackToFutureAdapter.Resolver<Any?>, JsonResultListener,
	TimeoutListener, TimerListener, OnFailureListener, OnCompleteListener<Any?>, Continuation<Any?, Any?>,
	CriticalSection, DbFunction, Scope.IWithTransaction, ScopeCallback, DaoCall {

	/**
	 * Sets the owner and the file on the captured handle before running its onReady hook, so the
	 * hook sees both already assigned; a null hook is skipped.
	 */
	override fun onFileReady(file: File) {
		val slave = first as SlaveHandle
		val owner = second as FileOwner
		slave.owner = owner
		slave.file = file
		slave.onReady?.run()
	}

	override fun accept(transaction: ITransaction?) {
		val listener = first as SentryGestureListener
		SentryGestureListener.d(second as IScope, transaction, listener)
	}

	/**
	 * Kind 22 purges events that have reached 16 or more attempts; any other kind loads one upload
	 * batch together with each event's metadata.
	 */
	override fun apply(input: Any?): Any? {
		when (kind) {
			22 -> {
				val store = first as SqliteEventStore
				val sql = second as String
				val database = input as SQLiteDatabase
				// Runs the SQL captured in second first, so its effect is in place before the
				// counts below are taken.
				database.compileStatement(sql).execute()
				// Counts are grouped per transport, so each transport gets its own drop total: 3
				// rows for "a" and 1 for "b" give two recordDropped calls, with 3 and 1. The
				// delete below runs after this, so the removed rows are first reported with
				// MAX_RETRIES_REACHED.
				val cursor = database.rawQuery(
					"SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
					null
				)
				try {
					while (cursor.moveToNext()) {
						val count = cursor.getInt(0)
						val transportName = cursor.getString(1)
						store.recordDropped(count.toLong(), DropReason.MAX_RETRIES_REACHED, transportName)
					}
				} finally {
					cursor.close()
				}
				database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
				return null
			}
			else -> {
				val store = first as SqliteEventStore
				val transportContext = second as TransportContext
				val database = input as SQLiteDatabase
				val config = store.config
				// Starts with up to maxBatchSize events of the context's own priority.
				val events = store.loadEvents(database, transportContext, config.maxBatchSize)
				// Fill the rest of the batch with events of the other priorities
				for (priority in Priority.values()) {
					if (priority != transportContext.priority) {
						// With maxBatchSize 100 and 70 events already loaded, 30 remain, so the
						// next priority is asked for at most 30; once the batch is full the loop
						// stops.
						val remaining = config.maxBatchSize - events.size
						if (remaining <= 0) {
							break
						}
						events.addAll(store.loadEvents(database, transportContext.withPriority(priority), remaining))
					}
				}
				// Metadata is grouped per event id in a set, so duplicate name/value pairs
				// collapse to one entry.
				val metadataById = HashMap<Long, MutableSet<EventMetadata>>()
				// Builds the IN list from the loaded ids; ids 4, 7 and 9 give "event_id IN
				// (4,7,9)".
				val builder = StringBuilder("event_id IN (")
				for (i in 0 until events.size) {
					builder.append(events[i].id)
					if (i < events.size - 1) {
						builder.append(',')
					}
				}
				builder.append(')')
				val cursor = database.query(
					"event_metadata", arrayOf("event_id", "name", "value"),
					builder.toString(), null, null, null, null
				)
				try {
					while (cursor.moveToNext()) {
						val id = cursor.getLong(0)
						var entries = metadataById[id]
						if (entries == null) {
							entries = HashSet()
							metadataById[id] = entries
						}
						entries.add(EventMetadata(cursor.getString(1), cursor.getString(2)))
					}
				} finally {
					cursor.close()
				}
				// Replaces, in place and keeping the order, each event that has metadata with a
				// copy carrying those entries; events without metadata stay as loaded.
				val iterator = events.listIterator()
				while (iterator.hasNext()) {
					val event = iterator.next()
					val id = event.id
					if (!metadataById.containsKey(id)) {
						continue
					}
					val eventBuilder = event.event.toBuilder()
					for (entry in metadataById[id]!!) {
						eventBuilder.addMetadata(entry.key, entry.value)
					}
					iterator.set(PersistedEvent(id, event.transportContext, eventBuilder.build()))
				}
				return events
			}
		}
	}

	/**
	 * Advances the motion one step unless it has finished. The window start is realigned to the
	 * state's clock before stepping, and the state becomes finished when step returns false. Once
	 * finished, later calls only return true.
	 */
	override fun check(): Boolean {
		val state = first as MotionState
		val window = second as FrameWindow
		if (!state.finished) {
			state.update()
			val start = FrameWindow.alignStart(state.clock, window.startTime)
			window.startTime = start
			state.finished = !state.step(state.target, start + window.duration)
		}
		return state.finished
	}

	/**
	 * Kind 28 deletes messages by id within one channel; any other kind hands the items to
	 * applyToChannel for the channel's url.
	 */
	override fun runWith(dao: Dao): Any? {
		when (kind) {
			28 -> {
				val channelUrl = first as String
				val ids = second as List<*>
				val messageDao = dao as MessageDaoImpl
				val message = ">> MessageDaoImpl::deleteAllByIds(), url: $channelUrl, size=${ids.size}"
				var deleted = 0
				SdkLogger.log(LogCategory.DB, message)
				// An empty id list skips the transaction and returns 0; otherwise the deleted
				// count is the transaction's result read as a Number.
				if (!ids.isEmpty()) {
					val counter = Ref.IntRef()
					deleted = (DbTransactions.runInTransaction(
						messageDao.database as SQLiteDatabase,
						DeleteByIdsBlock(ids, counter, channelUrl, messageDao)
					) as Number).toInt()
				}
				return deleted
			}
			else -> {
				val channel = first as BaseChannel
				val items = second as List<*>
				val messageDao = dao as MessageDaoImpl
				return messageDao.applyToChannel(channel.channelUrl(), items)
			}
		}
	}

	/**
	 * Cancelling the future sets the shared flag through a listener run directly on the cancelling
	 * thread, while the block runs on the captured executor with that same flag.
	 */
	override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
		val executor = first as Executor
		val block = second as Producer
		val cancelled = AtomicBoolean(false)
		val onCancel = CancelFlagRunnable(cancelled, 1)
		completer.addCancellationListener(onCancel, DirectExecutor.INSTANCE)
		executor.execute(CompleterRunnable(cancelled, completer, block, 1))
		return Unit
	}

	override fun onResponse(response: Response) {
		when (kind) {
			8 -> {
				// Only a success stores its value; after an error the result keeps its previous
				// value. Release and the latch countdown happen for every response, so a waiting
				// thread is woken either way.
				val result = first as Ref.ObjectRef<Any?>
				val timeoutLock = second as TimeoutLock
				if (response is SuccessResponse) {
					result.element = response.value
				}
				ClientLog.trace(">> TimeoutLock::release($timeoutLock)")
				timeoutLock.release()
				(timeoutLock.latch as CountDownLatch).countDown()
			}
			19 -> {
				val pushManager = first as PushManager
				val info = second as PushDeviceInfo
				// Only on success is the device info kept in memory and persisted as JSON under
				// KEY_PUSH_DEVICE_INFO; a failure is only logged.
				if (response is SuccessResponse) {
					ClientLog.debug("updating device push info succeeded " + response.value)
					pushManager.deviceInfo = info
					val store = KeyValueStore.shared
					val json = GsonHolder.gson.toJson(info)
					PrefsExtensions.putString(store, "KEY_PUSH_DEVICE_INFO", json)
				} else if (response is ErrorResponse) {
					ClientLog.debug("updating device push info failed " + response.error)
				}
			}
			else -> {
				val channel = first as OpenChannel
				val handler = second as EnterHandler?
				if (response is SuccessResponse) {
					// The channel is recorded as entered only while a user is set; the shared
					// static map is locked for the write.
					if (SessionState.currentUser() != null) {
						val entered = OpenChannel.enteredChannels
						synchronized(entered) {
							entered[channel.url] = channel
						}
					}
					val info = response.value as? ChannelInfo
					if (info != null) {
						val count = info.participantCount
						// The participant count is applied only when the response value is a
						// ChannelInfo with a non-null count.
						if (count != null) {
							channel.updateParticipantCount(count.toInt(), info.updatedAt)
						}
					}
					// A refresh failure is logged and swallowed, and the finally block still
					// delivers success to the possibly null handler on the main thread.
					try {
						ChannelRefresher.refresh(channel.client, ChannelType.OPEN, channel.url, false)
					} catch (e: Exception) {
						SdkLogger.warning("failed to refresh after entering the channel: " + e.message)
					} finally {
						MainThread.deliver(EnterSuccessCall.INSTANCE, handler)
					}
				} else if (response is ErrorResponse) {
					// An error is wrapped in ErrorCall and delivered to the same handler on the
					// main thread.
					MainThread.deliver(ErrorCall(response, 27), handler)
				}
			}
		}
	}

	/**
	 * Kind 20 deletes uploaded events by _id; any other kind records drop counts.
	 */
	override fun execute(): Any? {
		when (kind) {
			20 -> {
				val uploader = first as EventUploader
				val ids = second as Iterable<*>
				val store = uploader.storeHandle as SqliteEventStore
				// An empty id collection skips the delete, so no statement is built with an empty
				// list.
				if (ids.iterator().hasNext()) {
					val sql = "DELETE FROM events WHERE _id in " + SqliteEventStore.inClause(ids)
					store.database().compileStatement(sql).execute()
				}
				return null
			}
			else -> {
				val uploader = first as EventUploader
				// Each entry maps a transport name to a count, and that count is recorded as
				// dropped for an invalid payload.
				for ((key, value) in second as HashMap<*, *>) {
					val eventStore = uploader.eventStore
					val count = (value as Int).toLong()
					(eventStore as SqliteEventStore).recordDropped(count, DropReason.INVALID_PAYLOD, key as String)
				}
				return null
			}
		}
	}

	/**
	 * Kind 1 drives the reconnect timer; any other kind expires a pending acknowledgement.
	 */
	override fun onTimeout() {
		when (kind) {
			1 -> {
				val reconnector = first as Reconnector
				val context = second as Context
				// A stopped reconnector cancels and clears its timer. Otherwise the delay grows by
				// step on each timeout before rescheduling: delay 2 with step 3 gives 5, then 8.
				if (reconnector.stopped) {
					reconnector.timer?.cancel(true)
					reconnector.timer = null
				} else {
					reconnector.delay += reconnector.step
					reconnector.schedule(context)
				}
			}
			else -> {
				val pending = first as PendingAck
				val dispatcher = second as AckDispatcher
				val requestId = pending.requestId
				ClientLog.debug(">> AckDispatcher::onTimeout($requestId)")
				// If the request is no longer in the pending map, remove returns null and nothing
				// is completed; otherwise it completes with an ErrorResponse carrying code 0.
				val removed = dispatcher.pendingAcks.remove(requestId) as PendingAck?
				removed?.complete(ErrorResponse(SdkException("ack timeout[" + pending.command + "]", 0), false), false)
			}
		}
	}

	/**
	 * Response code 0 is the success path. On success the purchase is applied at most once, for
	 * the first configured product id found in the purchase's first product string, matched
	 * case-sensitively.
	 */
	fun onAcknowledged(billingResult: BillingResponse) {
		val billing = first as BillingManager
		val purchase = second as Purchase
		val code = billingResult.responseCode
		if (code == 0) {
			BillingManager.log("acknowledgePurchase(): BillingResponseCode.OK")
			Objects.toString(purchase.b().first())
			billingResult.toString()
			AppLog.debug()
			val productIds = billing.productIds as Iterable<*>
			for (productId in productIds) {
				productId as String
				val product = purchase.b().first()
				if (product.contains(productId, false)) {
					billing.applyPurchase(purchase)
					break
				}
			}
		} else {
			BillingManager.log("acknowledgePurchase(): " + code + " / " + billingResult.debugMessage)
			Sentry.captureMessage("acknowledgePurchase Issue")
			Objects.toString(purchase.b().first())
			AppLog.debug()
		}
		// The status is recorded and saved for both outcomes: acknowledged is true only for code
		// 0, and the debug message is stored even on success.
		billing.purchaseStatus.setAcknowledged(billingResult.responseCode == 0)
		billing.purchaseStatus.setAcknowledgedError(billingResult.debugMessage)
		billing.saveStatus()
	}

	/**
	 * A null result is ignored. When "2fa" is false the check passes; otherwise "valid" decides.
	 * Passing completes the login, starts the session bootstrap and schedules a widget update.
	 * With {"2fa":true,"valid":false}, is2faPassed becomes false and nothing starts. A missing key
	 * throws JSONException, which also marks the check as not passed.
	 */
	override fun onJsonResult(json: JSONObject?, status: Int) {
		val loginFlow = first as LoginFlow
		val userRepository = second as UserRepository
		if (json != null) {
			val context = loginFlow.context
			try {
				Gson().toJson(json)
				AppLog.debug()
				val twoFactorEnabled = json.getBoolean("2fa")
				val valid = if (twoFactorEnabled) json.getBoolean("valid") else true
				userRepository.is2faPassed = !twoFactorEnabled || valid
				if (!twoFactorEnabled || valid) {
					loginFlow.complete()
					SessionBootstrap(context).start()
					WidgetJobScheduler.scheduleUpdate(context)
				}
				AppLog.debug()
			} catch (e: JSONException) {
				AppLog.error()
				userRepository.is2faPassed = false
			}
		}
	}

	/**
	 * Kind 14 pairs the runner with a captured task and any other kind pairs it with a captured
	 * transaction; both pass the completed task along.
	 */
	override fun onComplete(task: Task<Any?>) {
		when (kind) {
			14 -> TransactionRunner.c(first as TransactionRunner, second as Task<*>, task)
			else -> TransactionRunner.a(first as TransactionRunner, second as Transaction, task)
		}
	}

	/**
	 * Kind 11 logs the failure and still handles the intent; kinds 12 and other pass the optional
	 * cancellation signal and the exception to the matching credential controller.
	 */
	override fun onFailure(e: Exception) {
		when (kind) {
			11 -> {
				val activity = first as MainActivity
				val intent = second as Intent
				AppLog.warn()
				activity.handleIntent(intent)
			}
			12 -> CredentialProviderBeginSignInController.`$r8$lambda$X7C_ZlfIYxWiFWlSmjScArT1Nl0`(
				first as CredentialProviderBeginSignInController,
				second as CancellationSignal?, e
			)
			else -> CredentialProviderGetSignInIntentController.`$r8$lambda$a0GrM5QukP6bmXo0cH2qcS_PXsk`(
				first as CredentialProviderGetSignInIntentController,
				second as CancellationSignal?, e
			)
		}
	}

	override fun run(scope: IScope) {
		val listener = first as SentryGestureListener
		SentryGestureListener.a(scope, second as ITransaction, listener)
	}

	/**
	 * Kinds 16 and 17 forward to the fetch handler with a captured date or map; any other kind
	 * forwards to the realtime client. The forwarded call's return value becomes the
	 * continuation's result.
	 */
	override fun then(task: Task<Any?>): Any? {
		return when (kind) {
			16 -> ConfigFetchHandler.c(first as ConfigFetchHandler, second as Date, task)
			17 -> ConfigFetchHandler.d(first as ConfigFetchHandler, second as HashMap<*, *>, task)
			else -> ConfigRealtimeHttpClient.a(first as ConfigRealtimeHttpClient, second as Task<*>, task)
		}
	}
}
