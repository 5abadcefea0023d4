/*
 * Bridges three callback styles to one suspended coroutine: Play Services task completion, a JSON
 * result with a response code, and Y1.l_2 success and failure callbacks. Each resumes cont with a
 * value, an exception or cancellation.
 */
package app.tasks2

import app.browser3.JsonCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import kotlinx.coroutines.CancellableContinuation
import n6.k
import org.json.JSONObject

class TaskResultCallback(cont: CancellableContinuation<Any?>) :
    OnCompleteListener<Any?>,
    JsonCallback,
    Y1.l_2<Y1.u_2, Z1.g_2> {

    private val cont: CancellableContinuation<Any?> = cont

    override fun a(e: Z1.g_2) {
        // The isActive check avoids resuming a continuation that has already completed or been
        // cancelled.
        if (cont.isActive) {
            cont.resumeWith(Result.failure(e))
        }
    }

    override fun b(result: Y1.u_2) {
        if (cont.isActive) {
            cont.resumeWith(Result.success(result))
        }
    }

    override fun onResult(json: JSONObject, responseCode: Int) {
        Gson().toJson(json)
        k.e()
        when (responseCode) {
            // A 401 response discards the received JSON.
            401 -> {
                // Unauthorized: hand back a fresh object that only carries the error flag
                val errorJson = JSONObject()
                errorJson.put("error", true)
                cont.resumeWith(Result.success(errorJson))
            }
            // This response code resumes with null instead of the JSON.
            1001001 -> {
                cont.resumeWith(Result.success(null))
            }
            else -> {
                cont.resumeWith(Result.success(json))
            }
        }
    }

    override fun onComplete(task: Task<Any?>) {
        val exception = task.exception
        // The exception is checked first. A cancelled task without an exception cancels the
        // coroutine instead of resuming it.
        if (exception != null) {
            cont.resumeWith(Result.failure(exception))
        } else if (!task.isCanceled) {
            cont.resumeWith(Result.success(task.result))
        } else {
            cont.cancel()
        }
    }
}
