/*
 * A numbered worker that repeatedly takes SyncTask items from the sync manager's shared blocking
 * deque and runs each one in turn. It keeps going while I_2.v accepts the executor and the
 * connection context's active flag is true, and it returns UnitResult.INSTANCE when it stops.
 */
package app.message3;

import androidx.room.I_2;

import app.connection.ConnectionContext;
import app.log.LogTag;
import app.log.Logger2;
import app.result.UnitResult;
import app.sync.MessageSyncManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncWorker implements Callable {
    public final MessageSyncManager context;
    public final int workerId;
    public final ExecutorService executor;
    
    public SyncWorker(MessageSyncManager context, int workerId, ExecutorService executor) {
        this.context = context;
        this.workerId = workerId;
        this.executor = executor;
    }
    
    @Override
    public final Object call() {
        MessageSyncManager ctx = this.context;
        LinkedBlockingDeque taskQueue = (LinkedBlockingDeque) ctx.taskQueue;
        int i = this.workerId;
        Logger2.logDebug(LogTag.MESSAGE_SYNC, "running worker#" + i + ".");
        // Both conditions are checked only between tasks; a worker blocked in take does not see
        // the flag change until a task arrives or the thread is interrupted.
        while (I_2.v(this.executor) && ((AtomicBoolean) ((ConnectionContext) ctx.context).active).get()) {
            Logger2.logDebug(LogTag.MESSAGE_SYNC, "worker#" + i + " waiting...");
            SyncTask task = null;
            try {
                task = (SyncTask) taskQueue.take();
                Logger2.logDebug(LogTag.MESSAGE_SYNC, "worker#" + i + " take " + task + ", remaining queueSize: " + taskQueue.size());
                task.execute();
                Logger2.logDebug(LogTag.MESSAGE_SYNC, "worker#" + i + " run done for " + task);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logger2.logDebug(LogTag.MESSAGE_SYNC, "worker#" + i + " interrupted " + task);
                break;
            } catch (Exception e) {
                Logger2.logDebug(LogTag.MESSAGE_SYNC, "worker#" + i + " failed " + task + ": " + e);
            }
        }
        Logger2.logDebug(LogTag.MESSAGE_SYNC, "finished worker#" + i);
        return UnitResult.INSTANCE;
    }
}
