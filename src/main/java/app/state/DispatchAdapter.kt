/*
 * Multiplexes many unrelated callback and helper roles in one class: each constructor stores a
 * numeric tag in a and a role-specific payload in b. Most methods cast b to the one type they need
 * without checking, so calling a method on an instance built by a non-matching constructor throws
 * ClassCastException. The tag itself is read only by onFailure and onResponse; elsewhere the
 * payload type alone decides. The HashMap built for tag 15 is state shared by o, p, q, s and t,
 * which all lock on this instance, so o can call s while holding the lock.
 */
package app.state

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.MenuItem
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.compose.runtime.snapshots.Snapshot

import com.google.android.material.behavior.SwipeDismissBehavior

import app.state.K0_2
import app.state.X_2
import app.state.Y0
import app.state.a0
import app.state.c0_2
import app.state.q0_2
import app.state.r_2

import io.sentry.Sentry

import java.io.IOException

import network.CallbackHolder
import network.ResponseCallback

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class DispatchAdapter : p.C0_2, Callback, o.w_2, o.j_2, p.W_2, U1.q_2, t5.b_2, r3.b_2, s3.f_2, z.s_2 {

	/**
	 * Tag set by each constructor; onFailure and onResponse take the ResponseCallback path for 9
	 * and the CallbackHolder path for any other value.
	 */
	@JvmField
	val a: Int

	/**
	 * Payload whose runtime type depends on the constructor used; w replaces it when it promotes a
	 * manager.
	 */
	@JvmField
	var b: Any? = null

	/**
	 * Sets only the tag, so b stays null.
	 */
	constructor(i: Int, z: Boolean) {
		this.a = i
	}

	constructor(b: Any?, a: Int) {
		this.a = a
		this.b = b
	}

	/**
	 * Tag 15 gets an empty state map, 19 leaves b null, and any other tag gets an object built
	 * with 25 by H5.f_2 on API 28 and later or by R3.d_2 below that.
	 */
	constructor(i: Int) {
		this.a = i
		when (i) {
			15 -> this.b = HashMap<q4.b_2, q4.r_2>()
			19 -> this.b = null
			else -> this.b = if (Build.VERSION.SDK_INT >= 28) H5.f_2(25) else R3.d_2(25)
		}
	}

	constructor(context: Context) {
		this.a = 16
		this.b = q4.j_2(context, null)
	}

	constructor(density: t1.d_2) {
		this.a = 27
		val calculator = r2.e_2(0)
		calculator.a = y.W_2.a
		// With density 2.0 this is 2.0 × 386.0878 × 160 × 0.84, about 103780.4.
		calculator.b = density.density * 386.0878f * 160.0f * 0.84f
		this.b = calculator
	}

	constructor(context: Context, id: String?) {
		this.a = 16
		this.b = q4.j_2(context, id)
	}

	constructor(openHelper: s3.d_2) {
		this.a = 24
		this.b = openHelper
	}

	constructor(arcModes: IntArray, timePoints: FloatArray, values: Array<FloatArray>) {
		this.a = 28

		// One segment lies between each pair of neighbouring time points, so three points give two
		// segments and one point gives none.
		val numSegments = timePoints.size - 1
		val result = arrayOfNulls<Array<z.t_2?>>(numSegments)
		var prevGradientIndex = 1
		var gradientIndex = 1
		var i = 0
		while (i < numSegments) {
			// With no else branch, a mode outside 0..5 reuses the previous segment's
			// gradientIndex, which starts at 1. Modes 0, 4 and 5 leave prevGradientIndex alone, so
			// arcModes [3, 3, 0, 3] give 2, 1, 3, 2.
			when (arcModes[i]) {
				0 -> gradientIndex = 3
				1 -> {
					prevGradientIndex = 1
					gradientIndex = prevGradientIndex
				}
				2 -> {
					prevGradientIndex = 2
					gradientIndex = prevGradientIndex
				}
				3 -> {
					// Alternates between the two arc directions.
					prevGradientIndex = if (prevGradientIndex != 1) 1 else 2
					gradientIndex = prevGradientIndex
				}
				4 -> gradientIndex = 4
				5 -> gradientIndex = 5
			}

			val values0 = values[i]
			val values1 = values[i + 1]
			val startTime = timePoints[i]
			val endTime = timePoints[i + 1]

			// Each entry takes two neighbouring values from the segment's start and end arrays, so
			// four values give two entries built from indices 0–1 and 2–3.
			val colors = arrayOfNulls<z.t_2>((values0.size / 2) + (values0.size % 2))
			var j: Int
			var k = 0
			while (k < colors.size) {
				j = k * 2
				colors[k] = z.t_2(gradientIndex, startTime, endTime, values0[j], values0[j + 1], values1[j], values1[j + 1])
				k++
			}

			result[i] = colors
			i++
		}

		this.b = result
	}

	constructor(view: TextView) {
		this.a = 23
		this.b = u2.g_2(view)
	}

	constructor(text: EditText) {
		this.a = 22
		this.b = c0_2(text)
	}

	constructor(values: LongArray?) {
		this.a = 21
		val list: w.z_2
		if (values != null) {
			// The copy keeps later changes to the caller's array out of the list.
			val copy = values.copyOf()
			list = w.z_2(copy.size)
			val size = list.b
			if (size < 0) {
				x.a_2.d("")
				throw NullPointerException()
			}
			if (copy.size != 0) {
				val newSize = copy.size + size
				val content = list.a
				if (content.size < newSize) {
					// Growth takes the larger of the needed size and 1.5 times capacity: capacity
					// 4 needing 10 becomes 10, while capacity 20 needing 21 becomes 30.
					list.a = content.copyOf(maxOf(newSize, content.size * 3 / 2))
				}
				val grown = list.a
				val currentSize = list.b
				if (size != currentSize) {
					grown.copyInto(grown, copy.size + size, size, currentSize)
				}
				copy.copyInto(grown, size, 0, copy.size)
				list.b += copy.size
			}
		} else {
			list = w.z_2()
		}
		this.b = list
	}

	constructor(dampingRatio: Float, stiffness: Float, anims: z.r_2) {
		this.a = 29
		val size = anims.b()
		this.b = Array(size) { i -> z.C_2(dampingRatio, stiffness, anims.a(i)) }
	}

	/**
	 * Binds arguments from index 1 to size - 1 by the code stored in statement.d, skipping index 0
	 * and any code outside 1..5; codes 3 and 4 assert a non-null value.
	 */
	override fun a(program: s3.e_2) {
		val statement = this.b as u3.e_2

		val size = statement.d.size
		for (index in 1..<size) {
			when (statement.d[index]) {
				1 -> program.b(index, statement.e[index])
				2 -> program.V(statement.f[index], index)
				3 -> program.n(index, statement.t[index]!!)
				4 -> program.c(index, statement.u[index]!!)
				5 -> program.e(index)
			}
		}
	}

	/**
	 * Runs menu.z.k().c(false) first for a ui.D_2, then forwards to the presenter's callback e if
	 * one is set.
	 */
	override fun b(menu: o.l_2, allMenusAreClosing: Boolean) {
		if (menu is ui.D_2) {
			menu.z.k().c(false)
		}

		val callback = (this.b as p.j_2).e
		callback?.b(menu, allMenusAreClosing)
	}

	override fun c(menu: o.l_2, item: MenuItem) {
		(this.b as o.f_2).f.removeCallbacksAndMessages(menu)
	}

	override fun d(view: View): Boolean {
		val behavior = this.b as SwipeDismissBehavior<*>
		if (behavior.r(view)) {
			val isRtl = view.layoutDirection == 1
			val swipeDirection = behavior.d
			// Layout direction 1 is right-to-left. Direction 0 in right-to-left or 1 in
			// left-to-right shifts left; anything else shifts right, so a 300-pixel view with
			// direction 0 in left-to-right moves +300.
			val offset = if ((swipeDirection == 0 && isRtl) || (swipeDirection == 1 && !isRtl)) {
				-view.width
			} else {
				view.width
			}
			view.offsetLeftAndRight(offset)
			view.alpha = 0.0f
			return true
		}
		return false
	}

	override fun e(menu: o.l_2, item: MenuItem): Boolean {
		val listener = (this.b as ActionMenuView).M
		return listener != null && (listener as p.T0_2).a.T.a(item)
	}

	override fun f(menu: o.l_2, item: o.n_2) {
		val popup = this.b as o.f_2
		val handler = popup.f
		// A null token clears every pending message on the handler, not only those for this menu.
		handler.removeCallbacksAndMessages(null)
		val infos = popup.u
		val size = infos.size
		var index = -1
		for (i in 0 until size) {
			if (menu === (infos[i] as o.e_2).b) {
				index = i
				break
			}
		}
		// Infos are matched by identity; an unmatched menu posts nothing.
		if (index == -1) {
			return
		}
		val nextIndex = index + 1
		// With three infos and a match at index 2, nextInfo is null. The runnable fires 200 ms
		// later unless c or the next f call removes it first.
		val nextInfo = if (nextIndex < infos.size) infos[nextIndex] as o.e_2 else null
		handler.postAtTime(T1.h0_2(this, nextInfo, item, menu, 5), menu, SystemClock.uptimeMillis() + 200L)
	}

	override fun g(fileName: String): r3.a_2 {
		val openHelper = this.b as s3.d_2

		val databaseName = openHelper.databaseName
		// Without a name only ":memory:" is accepted. A named helper accepts the same path or the
		// same last segment, so /data/db/app.db accepts "app.db". A mismatch throws
		// IllegalArgumentException before anything is opened.
		if (databaseName == null) {
			require(fileName == ":memory:") { "This driver is configured to open an in-memory database but a file-based named '$fileName' was requested." }
		} else {
			require(databaseName == fileName || databaseName.substringAfterLast('/') == fileName.substringAfterLast('/')) {
				"This driver is configured to open a database named '" + openHelper.databaseName + "' but '" + fileName + "' was requested."
			}
		}

		val db = openHelper.K()

		return u3.a_2(db)
	}

	override fun get(index: Int): z.B_2 {
		@Suppress("UNCHECKED_CAST")
		return (this.b as Array<z.C_2>)[index]
	}

	override fun h(index: Int) {}

	override fun i(): String {
		return (b as u3.e_2).b
	}

	/**
	 * Returns false for the presenter's root menu c. Any other menu must be a ui.D_2 or the cast
	 * throws, and the result is false when no callback is set.
	 */
	override fun j(menu: o.l_2): Boolean {
		val presenter = this.b as p.j_2
		if (menu === presenter.c) {
			return false
		}
		(menu as ui.D_2).A
		val callback = presenter.e
		return callback?.j(menu) ?: false
	}

	override fun k(index: Int) {}

	override fun l(index: Int, value: Float) {}

	override fun m(): Boolean {
		return true
	}

	override fun n(menu: o.l_2) {
		(this.b as ActionMenuView).H?.n(menu)
	}

	/**
	 * Replays persisted events into per-key states from s, which creates them on demand; events
	 * whose key gets no state are dropped.
	 */
	@Synchronized
	fun o(persistedEvents: q4.q_2) {
		var entries: Set<Map.Entry<*, *>>? = null
		if (!O4.a_2.b(persistedEvents)) {
			try {
				entries = persistedEvents.a.entries
			} catch (throwable: Throwable) {
				O4.a_2.a(throwable, persistedEvents)
			}
		}

		for (entry in entries!!) {
			val state = s(entry.key as q4.b_2)
			if (state != null) {
				@Suppress("UNCHECKED_CAST")
				for (appEvent in entry.value as List<q4.e_2>) {
					state.a(appEvent)
				}
			}
		}
	}

	override fun onFailure(call: Call, e: IOException) {
		when (a) {
			// Both paths report the fixed code 1001001; the lambda path gets an empty string where
			// the ResponseCallback path gets null.
			9 -> (b as ResponseCallback).onResult(null, 1001001)
			else -> {
				@Suppress("UNCHECKED_CAST")
				((b as CallbackHolder).callback as (String?, Int) -> Unit).invoke("", 1001001)
			}
		}
	}

	@Throws(IOException::class)
	override fun onResponse(call: Call, response: Response) {
		when (a) {
			9 -> {
				val callback = b as ResponseCallback
				try {
					// The body is read once in full; a missing body trips the !! into the catch.
					val body = response.body!!.string()
					n6.k.e(arrayOf<Any?>())
					callback.onResult(JSONObject(body), response.code)
				} catch (e: Exception) {
					// Only malformed JSON and a missing body are reported here.
					if (e !is JSONException && e !is NullPointerException) {
						throw e
					}
					e.message
					n6.k.e(arrayOf<Any?>())
					Sentry.captureException(e)
					// The callback gets null and code 0 instead of the real status.
					callback.onResult(null, 0)
				}
			}
			else -> {
				@Suppress("UNCHECKED_CAST")
				val responseData = (b as CallbackHolder).callback as (String?, Int) -> Unit

				try {
					// A NullPointerException thrown inside the callback is caught too, causing a
					// second call with null and 0.
					responseData.invoke(response.body!!.string(), response.code)
				} catch (e: NullPointerException) {
					e.message
					n6.k.e(arrayOf<Any?>())
					Sentry.captureException(e)
					responseData.invoke(null, 0)
				}
			}
		}
	}

	@Synchronized
	fun p(accessTokenAppIdPair: q4.b_2): q4.r_2? {
		@Suppress("UNCHECKED_CAST")
		val stateMap = this.b as HashMap<q4.b_2, q4.r_2>

		return stateMap[accessTokenAppIdPair]
	}

	@Synchronized
	fun q(): Int {
		var result = 0

		@Suppress("UNCHECKED_CAST")
		val stateMap = this.b as HashMap<q4.b_2, q4.r_2>
		stateMap.values.forEach {
			result += it.c()
		}

		return result
	}

	/**
	 * If emojiCompat.c() is 1, returns p1.k(true) at once; otherwise registers p1.g_2 over the new
	 * r_2.v(false) result and returns that result.
	 */
	fun r(): Y0 {
		val emojiCompat = s2.i_2.a()

		return if (emojiCompat.c() == 1) {
			p1.k(true)
		} else {
			val loaded = r_2.v(false)

			emojiCompat.h(p1.g_2(loaded, this))

			loaded
		}
	}

	@Synchronized
	fun s(accessTokenAppId: q4.b_2): q4.r_2? {
		@Suppress("UNCHECKED_CAST")
		val stateMap = this.b as HashMap<q4.b_2, q4.r_2>

		var state = stateMap[accessTokenAppId]
		// When J4.f_2.b returns null, nothing is stored and null is returned, so a later call
		// tries again.
		if (state == null) {
			val context = p4.s_2.a()
			val identifiers = J4.f_2.b(context)
			if (identifiers != null) {
				state = q4.r_2(identifiers, K3.w_2.Z(context))
			}
		}
		if (state == null) {
			return null
		}
		stateMap[accessTokenAppId] = state
		return state
	}

	@Synchronized
	fun t(): MutableSet<q4.b_2> {
		@Suppress("UNCHECKED_CAST")
		return (this.b as HashMap<q4.b_2, q4.r_2>).keys
	}

	fun u(extras: Bundle?, uuid: String?) {
		if (p4.J_2.c()) {
			(this.b as q4.j_2).g(extras, uuid)
		}
	}

	fun v(view: View, virtualId: Int, visible: Boolean) {
		if (Build.VERSION.SDK_INT >= 27) {
			(this.b as AutofillManager).notifyViewVisibilityChanged(view, virtualId, visible)
		}
	}

	/**
	 * Runs block in a read-observed snapshot for channel, first promoting a K0_2 manager bound to
	 * a different channel.
	 */
	fun w(channel: J9.i_2, block: () -> Any?): Any? {
		if (this.b as W8.m0_2? == null) {
			q0_2.b("Called runAndWatch on a manager that has been disposed of")
		}
		val manager = this.b as W8.m0_2?

		if (manager is K0_2) {
			val current = manager.f
			// Promotion copies every old subscriber into a new a0 under the old channel, calls h
			// on it and j on the old manager, then replaces b.
			if (current != null && !current.equals(channel)) {
				val promoted = a0()
				val promotedChannel = manager.f
				if (promotedChannel == null) {
					q0_2.b("promote must only be called when a manager is managing subscriptions for one channel and needs to start managing them for a second")
				}
				val subscribers = manager.d
				val subscriptions = promoted.c
				if (subscribers == null) {
					subscriptions.add(X_2(promotedChannel, manager.b!!))
				} else {
					// Walks the occupied slots of the subscriber set, eight metadata bytes per word.
					val elements = subscribers.b
					val metadata = subscribers.a
					val lastIndex = metadata.size - 2
					// Metadata shorter than two words yields no subscribers.
					if (lastIndex >= 0) {
						var w = 0
						while (true) {
							var word = metadata[w]
							// A word is skipped only when each of its eight bytes has the top bit
							// set and the lowest bit clear; otherwise each byte below 128 marks an
							// element at w * 8 + idx.
							if ((word.inv() shl 7 and word and -9187201950435737472L) != -9187201950435737472L) {
								// m is 8 before lastIndex and 7 at lastIndex, where the walk
								// stops: metadata of size 3 scans 8 bytes of word 0 and 7 of word
								// 1.
								val m = 8 - ((w - lastIndex).inv() ushr 31)
								for (idx in 0..<m) {
									if ((word and 0xFFL) < 128L) {
										subscriptions.add(X_2(promotedChannel, elements[(w shl 3) + idx]))
									}
									word = word shr 8
								}
								if (m != 8) {
									break
								}
							}
							if (w == lastIndex) {
								break
							}
							w++
						}
					}
				}
				promoted.h()
				manager.j()
				this.b = promoted
			}
		}

		val observer = this.b as W8.m0_2
		val readObserver = observer.w(channel)
		val snapshot = Snapshot.takeSnapshot(readObserver)
		// If block throws, the snapshot is still disposed but h() is skipped.
		observer.g(channel)
		val result = try {
			snapshot.enter(block)
		} finally {
			snapshot.dispose()
		}
		observer.h()
		return result
	}
}
