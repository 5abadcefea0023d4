/*
 * Runs one of many unrelated jobs chosen by taskType, and each branch reads the three stored
 * values target, argument and extra and casts them to the types it expects. A taskType that does
 * not match the kind of objects stored therefore fails with ClassCastException at run time. The
 * primary constructor stores the values as given, while the secondary constructors fix the task
 * type or move a Runnable into extra. Two branches call private helpers that share a work
 * processor's lock and maps. enqueueWorkSpec starts a runner and registers a type-4 TaskRunnable
 * as its future's listener. That listener runs notifyExecutionFinished, which unregisters the
 * runner and tells the completion listeners.
 */
package app.io

import android.content.Context
import android.os.Bundle
import android.view.ActionMode
import android.view.View
import android.view.ViewGroup

import androidx.concurrent.futures.n_2
import androidx.fragment.app.F0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.o_2
import androidx.fragment.app.t0_2
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec

import app.auth.LoginHandler
import app.auth.LoginRequest
import app.auth.WebLoginHandler
import app.auth.error.AuthException
import app.auth.error.AuthServiceException
import app.billing.StatementLambda
import app.bytes.BinaryData
import app.tasks.CallbackLambda
import app.callbacks.TransactionCallable
import app.command.Command
import app.context.ContextUtils
import app.coroutines.CoroutineLauncher
import app.crash.CrashShield
import app.db.QueryRunner
import app.errors.IllegalEnumException
import app.function.Block
import app.function.Callback
import app.future.FutureLauncher
import app.handlers.CommandHandler
import app.logging.Logger
import app.task.DbResult
import app.task.DbResultError
import app.task.DbResultSuccess
import app.net.core.TrackingExecutor
import app.net.error.SocketError
import app.net.log.SocketLogger
import app.net.model.SocketEvent
import app.net.socket.ConnectionStateMachine
import app.connection.state.SessionState
import app.socket.WebSocketClientImpl
import app.scheduling.WorkStarter
import app.sync.LatchLambda
import app.events.DispatchTask
import app.text.TextCharsets
import app.text.io.TextReaders
import app.toolbar.ActionModeToolbar
import app.toolbar.FloatingActionModeCallback
import app.toolbar.ToolbarCallback
import app.toolbar.ToolbarSession
import app.work.WorkCompletionListener
import app.work.WorkController
import app.work.WorkLaunchLambda
import app.work.WorkProcessor
import app.work.WorkRunner
import app.work.WorkToken
import app.work.util.WorkCanceller
import app.worker.RunnerBuilder

import com.google.android.gms.common.util.BiConsumer
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue
import com.google.firebase.perf.session.PerfSession
import com.google.firebase.perf.session.SessionManager
import com.google.firebase.perf.transport.TransportManager
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.GaugeMetric
import com.google.firebase.perf.v1.NetworkRequestMetric
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.internal.ConfigContainer
import com.google.firebase.remoteconfig.internal.ConfigGetParameterHandler

import io.sentry.SentryOptions
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.ExecutorsKt

import java.io.ByteArrayInputStream
import java.io.Serializable
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.zip.GZIPInputStream

import kotlin.jvm.internal.Ref

// Runnable that performs one of several tasks, selected by taskType, on the three stored values.
class TaskRunnable(
    val target: Any?,
    val argument: Any?,
    val extra: Any?,
    val taskType: Int
) : Runnable {

    /**
     * Fixes the task type to 11, the branch that asks the machine's current session state to
     * connect; fileName becomes argument and is logged as the uri in that branch.
     */
    constructor(slave: ConnectionStateMachine?, fileName: String, callback: Callback) : this(slave, fileName, callback, 11)
    /**
     * Moves the runnable into extra, which is where branches 0, 1, 3, 21 and the fallback cast
     * extra to Runnable; target and argument keep their roles.
     */
    constructor(runnable: Runnable, target: Any?, argument: Serializable?, taskType: Int) : this(target, argument, runnable, taskType)

    /**
     * Dispatches on taskType; any value not matched by 0 through 28, including negative ones,
     * falls through to the last branch.
     */
    override fun run() {
        when (taskType) {
            // Case 0 builds a dynamic proxy implementing the wrapper's listener interface and
            // reflectively calls the query method with the request value and that proxy. If
            // CrashShield reports ReflectiveClient's class as crashing, the whole branch is
            // skipped; if it reports the wrapper, only the client lookup is skipped and the call
            // gets a null receiver.
            0 -> {
                val wrapper = target as ReflectiveClient
                val request = argument as ReflectiveQuery
                val callback = extra as Runnable
                if (!CrashShield.isCrashing(ReflectiveClient::class.java)) {
                    try {
                        val listenerClass = wrapper.listenerClass
                        // ListenerInvocationHandler receives the wrapper, request and callback, so
                        // every call made on the proxy is routed to it.
                        val listener = Proxy.newProxyInstance(
                            listenerClass.classLoader,
                            arrayOf<Class<*>>(listenerClass),
                            ListenerInvocationHandler(wrapper, request, callback)
                        )
                        val clientClass = wrapper.clientClass
                        val queryMethod = wrapper.queryMethod
                        var client: Any? = null
                        if (!CrashShield.isCrashing(wrapper)) {
                            try {
                                client = wrapper.client
                            } catch (e: Throwable) {
                                // A failed client lookup is reported against the wrapper, client
                                // stays null and execution still reaches the reflective call
                                // below.
                                CrashShield.handleThrowable(e, wrapper)
                            }
                        }
                        CommonUtils.invokeMethod(clientClass, queryMethod, client, request.value, listener)
                    } catch (e: Throwable) {
                        // Any failure in proxy creation or the reflective call is reported against
                        // ReflectiveClient's class instead of escaping run().
                        CrashShield.handleThrowable(e, ReflectiveClient::class.java)
                    }
                }
            }

            // Case 1 follows case 0, but the query takes a built parameter object instead of the
            // raw value, and the proxy's handler gets the request and callback packed into an
            // array.
            1 -> {
                val wrapper = target as ReflectiveParamsClient
                val request = argument as ReflectiveQuery
                val callback = extra as Runnable
                if (!CrashShield.isCrashing(ReflectiveParamsClient::class.java)) {
                    try {
                        val listenerClass = wrapper.listenerClass
                        val listener = Proxy.newProxyInstance(
                            listenerClass.classLoader,
                            arrayOf<Class<*>>(listenerClass),
                            ProxyInvocationHandler(wrapper, arrayOf<Any?>(request, callback), 1)
                        )
                        val clientClass = wrapper.clientClass
                        val queryMethod = wrapper.queryMethod
                        var client: Any? = null
                        if (!CrashShield.isCrashing(wrapper)) {
                            try {
                                client = wrapper.client
                            } catch (e: Throwable) {
                                CrashShield.handleThrowable(e, wrapper)
                                client = null
                            }
                        }
                        val builderClass = wrapper.builderClass
                        var params: Any? = null
                        // If the wrapper is reported as crashing, or any of the three builder
                        // calls throws, params stays null and the query is still invoked with null
                        // parameters.
                        if (!CrashShield.isCrashing(wrapper)) {
                            try {
                                // Builds the query parameters reflectively: newBuilder(), set the value, build().
                                val builder = CommonUtils.invokeMethod(wrapper.paramsClass, wrapper.newBuilderMethod, null)
                                val configured = CommonUtils.invokeMethod(builderClass, wrapper.setValueMethod, builder, request.value)
                                params = CommonUtils.invokeMethod(builderClass, wrapper.buildMethod, configured)
                            } catch (e: Throwable) {
                                CrashShield.handleThrowable(e, wrapper)
                            }
                        }
                        CommonUtils.invokeMethod(clientClass, queryMethod, client, params, listener)
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(e, ReflectiveParamsClient::class.java)
                    }
                }
            }

            // Case 2 hands the command to the handler stored as the map entry's key; the entry's
            // value is not read, and the latch reaches the handler only wrapped in a LatchLambda.
            2 -> {
                val entry = target as Map.Entry<*, *>
                val command = argument as Command
                val latch = extra as CountDownLatch
                (entry.key as CommandHandler).handle(command, LatchLambda(latch, 7))
            }

            // Case 3 runs the wrapped task first and only afterwards drops its future from the
            // executor's tracked set, so the future stays tracked for the whole run; if the task
            // throws, the removal is not reached.
            3 -> {
                val r = extra as Runnable
                val f = target as TrackingExecutor
                val future = argument as Ref.ObjectRef<*>
                r.run()
                // Removal synchronizes on the futures collection itself, and the future is read
                // from the Ref's element at this moment rather than when this object was built.
                synchronized(f.futures) {
                    f.futures.remove(future.element as Future<*>)
                }
            }

            // Case 4 is the completion listener that enqueueWorkSpec attaches to each runner's
            // future.
            4 -> notifyExecutionFinished()

            // Case 5 starts a runner for a work token; see enqueueWorkSpec.
            5 -> enqueueWorkSpec()

            // Case 6 invokes the block with argument and, on any throwable, extends that
            // throwable's own stack trace with the stored frames. For example, 3 own frames and 5
            // stored frames give an 8-frame trace with the stored frames at indices 3 to 7.
            6 -> {
                val block = target as Block
                val stackTrace = extra as Array<StackTraceElement>
                try {
                    block.invoke(argument)
                } catch (e: Throwable) {
                    // Append the stored stack trace to the failure's own one.
                    val curState = e.stackTrace
                    (curState.size + stackTrace.size).let { targetSize ->
                        e.stackTrace = curState.copyOf(targetSize).also { array ->
                            System.arraycopy(stackTrace, 0, array, curState.size, stackTrace.size)
                        } as Array<StackTraceElement>
                    }
                    // The same throwable object is rethrown, so callers still see its original
                    // type and message.
                    throw e
                }
            }

            // Case 7 processes the result bundle, then completes with the bundle and a null error.
            // An AuthException from either call instead leads to complete with a null bundle and
            // that exception.
            7 -> {
                val callback = target as LoginHandler
                val request = argument as LoginRequest
                val exception = extra as Bundle
                try {
                    callback.handleResult(request, exception)
                    callback.complete(request, exception, null)
                } catch (e: AuthException) {
                    callback.complete(request, null, e)
                }
            }

            // Case 8 works like case 7 for the web handler but splits failures.
            // AuthServiceException is caught first and reports its request error's type, message
            // and code, the code turned into a string. Other AuthExceptions report only the
            // message, with null type and code.
            8 -> {
                val callback = target as WebLoginHandler
                val request = argument as LoginRequest
                val DataHolder = extra as Bundle
                try {
                    callback.handleResult(request, DataHolder)
                    callback.onSuccess(request, DataHolder)
                } catch (e: AuthServiceException) {
                    val error = e.requestError
                    callback.onFailure(request, error.errorType, error.errorMessage(), error.errorCode.toString())
                } catch (e: AuthException) {
                    callback.onFailure(request, null, e.message, null)
                }
            }

            // Case 9 starts a floating action mode on the toolbar's view. startActionMode returns
            // null when no mode was started, and only then is the session closed; a started mode
            // leaves it open.
            9 -> {
                val View = target as ActionModeToolbar
                val SavedAction = argument as ToolbarCallback
                val MediaFile = extra as ToolbarSession
                val mode = View.view.startActionMode(FloatingActionModeCallback(SavedAction), ActionMode.TYPE_FLOATING)
                if (mode == null) {
                    MediaFile.close()
                }
            }

            // Case 10 runs a query built from name and cancels, through the controller, each id in
            // the returned list in list order; an empty list cancels nothing.
            10 -> {
                val database = target as WorkDatabase
                val name = argument as String
                val controller = extra as WorkController
                val dao = database.g()
                for (id in QueryRunner.run(dao.database, true, false, StatementLambda(name, 11)) as List<String>) {
                    WorkCanceller.cancel(controller, id)
                }
            }

            // Case 11 reads whatever state object the machine holds at this moment and delegates
            // connect to it, so the current state decides the behaviour; the log line records that
            // state first.
            11 -> {
                val channelHandle = target as ConnectionStateMachine
                val uri = argument as String
                val callback = extra as Callback
                val state = channelHandle.stateRef.get() as SessionState
                SocketLogger.log("[$uri] CSM.connect() called. currentState=$state")
                state.connect(channelHandle, callback)
            }

            // Case 12 likewise forwards the event and its error to the current state's onEvent.
            12 -> {
                val channelHandle = target as ConnectionStateMachine
                val state = argument as SocketEvent
                val SensitiveArrayWrapper = extra as SocketError
                (channelHandle.stateRef.get() as SessionState).onEvent(channelHandle, state, SensitiveArrayWrapper)
            }

            // Case 13 does nothing on this thread except post a CallbackLambda carrying the uri
            // and event to the session's listener.
            13 -> {
                val session = target as WebSocketClientImpl
                val uri = argument as String
                val event = extra as SocketEvent
                session.listener.post(CallbackLambda(13, uri, event))
            }

            // Case 14 turns one received frame into text and splits it into lines. DbResultSuccess
            // carries text as is, DbResultError carries gzip-compressed bytes that are inflated
            // and read with TextCharsets.charset, and any other subtype throws
            // IllegalEnumException.
            14 -> { // onDataReceived
                val bytesResult = target as DbResult<*>
                val uri = argument as String
                val session = extra as WebSocketClientImpl
                val inputBuffer = session.inputBuffer

                val str = when (bytesResult) {
                    is DbResultSuccess -> bytesResult.data as String
                    is DbResultError -> {
                        val byteString = bytesResult.data as BinaryData
                        var json: String? = null
                        try {
                            // Inflating and reading share one try, use closes the reader, and any
                            // exception, such as a malformed gzip stream, leaves json null.
                            GZIPInputStream(ByteArrayInputStream(byteString.toByteArray()))
                                .bufferedReader(TextCharsets.charset).use { reader ->
                                    json = TextReaders.readText(reader)
                                }
                        } catch (e: Exception) {
                            // json stays null and the failure is logged below
                        }
                        // When decompression failed, the raw bytes are logged and run() returns
                        // before the buffer is touched, so the frame is dropped.
                        json ?: run {
                            SocketLogger.log("Failed to decompress gzip data. websocketId: $uri, raw bytes: ${byteString.toDisplayString()}")
                            return
                        }
                    }

                    else -> throw IllegalEnumException()
                }
                // Text goes into the session's shared buffer, so a line split across several
                // frames is joined here before it is posted.
                inputBuffer.append(str)

                // Hand over each complete newline-terminated line.
                var idx: Int
                // Each pass takes the text before the first newline, deletes it together with that
                // newline and posts it as a line. For example, buffered "ab" plus a frame of "c",
                // newline, "de", newline, "f" posts "abc" and "de" and keeps "f"; a frame without
                // a newline posts nothing.
                while (inputBuffer.indexOf("\n").also { idx = it } >= 0) {
                    val line = inputBuffer.substring(0, idx)
                    inputBuffer.delete(0, idx + 1)
                    session.listener.post(CallbackLambda(12, uri, line))
                }
            }

            // Case 15 ends the view's transition on the group first, and only then makes the call
            // reached through the stored object, passing that object itself.
            15 -> { // remove transition
                val tx = target as ViewGroup
                val view = argument as View
                val runnable = extra as e_2
                tx.endViewTransition(view)
                runnable.c.a.c(runnable)
            }

            16 -> {
                val inFragment = (target as F0_2).c
                val outFragment = (argument as F0_2).c
                val isPop = (extra as o_2).o
                val transitionImpl = t0_2.a
                if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }

            // Cases 17 through 20 forward the fields unchanged to static Firestore methods, and
            // the casts fix which field fills which parameter.
            17 -> {
                AsyncEventListener.a(target as AsyncEventListener<Any?>, argument, extra as FirebaseFirestoreException?)
            }

            18 -> {
                FirestoreClient.c(target as FirestoreClient, argument as BundleReader, extra as LoadBundleTask)
            }

            19 -> {
                FirestoreClient.e(target as FirestoreClient, argument as List<Any?>, extra as TaskCompletionSource<Any?>)
            }

            20 -> {
                val str = argument as String
                val source = extra as TaskCompletionSource<Any?>
                FirestoreClient.i(target as FirestoreClient, str, source);

            }

            // Case 21 passes the runnable first, then the throwable array and the semaphore, an
            // order that differs from how the fields are stored.
            21 -> {
                val throwables = target as Array<Throwable?>
                val semaphore = argument as Semaphore
                val callback = extra as Runnable
                AsyncQueue.b(callback, throwables, semaphore)
            }
            // Cases 22 to 25 forward to performance-monitoring helpers; cases 23, 24 and 25 share
            // the transport manager and process state and differ only in the metric type and the
            // static method called.
            22 -> {
                val sessionManager = target as SessionManager
                val context = argument as Context
                val str = extra as PerfSession

                SessionManager.a(sessionManager, context, str)
            }
            23 -> {
                val transportManager = target as TransportManager
                val gaugeMetric = argument as GaugeMetric
                val str = extra as ApplicationProcessState

                TransportManager.f(transportManager, gaugeMetric, str)
            }
            24 -> {
                val transportManager = target as TransportManager
                val traceMetric = argument as TraceMetric
                val str = extra as ApplicationProcessState
                TransportManager.c(transportManager, traceMetric, str)
            }
            25 -> {
                val transportManager = target as TransportManager
                val networkRequestMetricBuilder = argument as NetworkRequestMetric
                val str = extra as ApplicationProcessState

                TransportManager.d(transportManager, networkRequestMetricBuilder, str)
            }

            // Case 26 forwards the consumer, the string and the config container as stored.
            26 -> {
                ConfigGetParameterHandler.a(target as BiConsumer<Any?, Any?>,
                    argument as String, extra as ConfigContainer)
            }

            // Cases 27 and 28 forward to Sentry helpers with the fields in stored order.
            27 -> {
                NdkScopeObserver.h(target as NdkScopeObserver, argument as ByteArray, extra as String)
            }
            28 -> {
                val sentryOptions = target as PixelCopyStrategy
                val window = argument as View
                val origin = extra as List<Any?>

                PixelCopyStrategy.e(sentryOptions, window, origin)
            }

            else -> {
                // Every other taskType lands here, with the fields reordered so that the Runnable
                // from extra comes first.
                ExecutorsKt.a(extra as Runnable, target as SentryOptions, argument as String)
            }
        }
    }

    /**
     * Reads whether the finished work asks for a reschedule, drops its runner if it is still the
     * registered one, and tells every completion listener. It holds eventsQueue.lock, the same
     * lock enqueueWorkSpec holds while registering runners.
     */
    private fun notifyExecutionFinished() {
        val eventsQueue = target as WorkProcessor
        val work = argument as n_2
        val job = extra as WorkRunner

        // Starts as true, so an interrupted wait or a failed computation is reported to listeners
        // as needing a reschedule.
        var needsReschedule = true
        try {
            needsReschedule = work.b.get() as Boolean
        } catch (exception: InterruptedException) {
            // needsReschedule stays true.
        } catch (exception: ExecutionException) {
            // needsReschedule stays true.
        }

        synchronized(eventsQueue.lock) {
            val specInfo = CommonUtils.generationalIdOf(job.workSpec)
            val workSpecId = specInfo.id
            // The identity check leaves a different runner stored under the same id in place, and
            // removes the entry only when it still points to this job.
            if (eventsQueue.getRunner(workSpecId) === job) {
                eventsQueue.removeRunner(workSpecId)
            }

            Logger.get().debug(WorkProcessor.TAG,
                (WorkProcessor::class.java.simpleName
                        + " "
                        + workSpecId
                        + " executed; reschedule = "
                        + needsReschedule))
            // Listeners are called in list order while the lock is held, each receiving the spec
            // info and the reschedule flag.
            for (listener in eventsQueue.listeners as ArrayList<WorkCompletionListener>) {
                listener.onExecuted(specInfo, needsReschedule)
            }
        }
    }

    /**
     * Starts and registers a runner for the token's work spec unless the spec is missing, already
     * enqueued or of another generation. In those cases a DispatchTask for the handle is posted to
     * the executor, or the token joins the existing set, and no runner is started.
     */
    private fun enqueueWorkSpec() {
        val eventsQueue = target as WorkStarter
        val request = argument as WorkToken
        val manager = eventsQueue.processor as WorkProcessor
        val handle = request.workKey
        val workSpecId = handle.id
        val leases = ArrayList<Any?>()

        // The leases list is shared with the transaction callable and afterwards passed unchanged
        // to the runner builder.
        val workSpec = manager.database.runInTransaction(TransactionCallable(manager, leases, workSpecId, 2)) as WorkSpec?

        if (workSpec == null) {
            Logger.get().warning(WorkProcessor.TAG, "Didn't find WorkSpec for id " + handle)
            manager.taskExecutor.executor.execute(DispatchTask(5, manager, handle))
            return
        }

        // Everything from the enqueued check to registration runs under manager.lock, so two
        // tokens for the same id cannot both pass the check and start two runners.
        synchronized(manager.lock) {
            val isEnqueued: Boolean = manager.isEnqueued(workSpecId)

            if (isEnqueued) {
                val workRequests = manager.tokensById[workSpecId] as MutableSet<WorkToken>
                // Only the first token of the existing set is compared; this method adds a token
                // to a set only when its generation matches that first token's, so all tokens in a
                // set share one generation.
                val p = workRequests.iterator().next()
                if (p.workKey.generation == handle.generation) {
                    workRequests.add(request)
                    Logger.get().debug(WorkProcessor.TAG, "Work " + handle + " is already enqueued for processing")
                } else {
                    manager.taskExecutor.executor.execute(DispatchTask(5, manager, handle))
                }
                return
            }

            // A spec whose t field differs from the token's generation is not started.
            if (workSpec.t != handle.generation) {
                manager.taskExecutor.executor.execute(DispatchTask(5, manager, handle))
                return
            }

            val workerWrapperBuilder = RunnerBuilder(
                    manager.appContext,
                    manager.config,
                    manager.taskExecutor,
                    manager,
                    manager.database,
                    workSpec,
                    leases
                )
            val job = WorkRunner(workerWrapperBuilder)
            val dispatcher = job.taskExecutor.dispatcher
            // The runner's work is launched on the task executor's dispatcher combined with a new
            // parent job, and the returned future carries its completion.
            val parentJob = CoroutineLauncher.newJob()
            val future = FutureLauncher.launch(ContextUtils.combine(dispatcher, parentJob), WorkLaunchLambda(job, null))

            // Once the future completes, the listener, a type-4 TaskRunnable, runs
            // notifyExecutionFinished on the task executor.
            future.addListener(TaskRunnable(manager, future, job, 4), manager.taskExecutor.executor)
            // The runner and a fresh set holding only this token are stored before the lock is
            // released. notifyExecutionFinished takes the same lock, so on another thread it
            // cannot look up the runner before it is stored.
            manager.runnersById[workSpecId] = job
            val requestSet: MutableSet<WorkToken> = HashSet()
            requestSet.add(request)
            manager.tokensById[workSpecId] = requestSet
        }
        // The log runs after the lock is released; the missing-spec and mismatch paths return
        // earlier and never reach it.
        Logger.get().debug(WorkProcessor.TAG, WorkProcessor::class.java.simpleName + ": processing " + handle)
    }
}
