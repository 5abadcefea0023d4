/*
 * Builds a coroutine scope's context lazily on first read: the parent context plus a child of the
 * parent's Job, plus a G0_2 element when the parent holds a v0.d_2. a and b cancel the scope.
 * Before the first read they leave the UNSET marker, so that read builds an already-cancelled Job;
 * after it, they cancel the built context. The getter checks outside the lock and rechecks inside
 * it, so concurrent first reads share one context.
 */
package app.state

import app.state.C_2
import app.state.E0_2
import app.state.G0_2
import app.state.f_2
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel

class LazyCoroutineScope(val parentContext: CoroutineContext) : CoroutineScope, E0_2 {
	@Volatile
	var context: CoroutineContext? = null
	val lock = this

	override fun a() {
		cancelPending()
	}

	override fun b() {
		cancelPending()
	}

	override fun c() {}

	fun cancelPending() {
		synchronized(lock) {
			val ctx = context
			if (ctx == null) {
				context = UNSET
			} else {
				ctx.cancel(C_2(0))
			}
		}
	}

	override val coroutineContext: CoroutineContext
		get() {
			var ctx = context
			if (ctx == null || ctx === UNSET) {
				val element = parentContext[v0.d_2.b] as v0.d_2?
				val extraContext: CoroutineContext = if (element != null) G0_2(element, this) else EmptyCoroutineContext
				synchronized(lock) {
					ctx = context
					if (ctx == null) {
						val parentJob = parentContext[Job]
						ctx = parentContext
							.plus(Job(parentJob))
							.plus(EmptyCoroutineContext)
							.plus(extraContext)
					} else if (ctx === UNSET) {
						// The scope was cancelled before its context was first requested.
						val parentJob = parentContext[Job]
						val job = Job(parentJob)
						job.cancel(C_2(0))

						ctx = parentContext
							.plus(job)
							.plus(EmptyCoroutineContext)
							.plus(extraContext)
					}
					context = ctx
				}
			}
			return ctx!!
		}

	companion object {
		@JvmField
		val UNSET = f_2()
	}
}
