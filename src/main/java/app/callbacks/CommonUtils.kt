/*
 * Collects unrelated static helpers in the companion of an abstract callback class. They cover
 * dense tensor math on row-major float arrays, a chained hash table packed into int arrays, HTTP
 * body and status-line helpers, chat messages built from JSON commands, pointer-gesture loops and
 * Compose UI functions. Every tensor helper first asks ReflectionGuard.isDisabled about this
 * class. When that is true, or when any Throwable escapes, it logs through
 * ReflectionGuard.logError and returns null, or simply returns for the in-place ones. linearLayer
 * builds on matMul, and findEntryIndex builds on getUnsigned, setUnsigned and maskBits.
 */
package app.callbacks

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Binder
import android.os.Build

import com.google.gson.JsonObject
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.model.NotificationViewModel

import guard.ReflectionGuard

import java.io.Reader
import java.io.StringWriter
import java.net.ProtocolException
import java.nio.charset.Charset
import java.util.Objects
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import org.json.JSONException
import org.json.JSONObject

abstract class CommonUtils {
    abstract fun onError(code: Int)

    abstract fun onTypeface(typeface: Typeface, flag: Boolean)

    companion object {
        // Picks the narrowest array for n slots: a ByteArray up to 256, a ShortArray up to 65536
        // and an IntArray beyond that, so n = 512 yields a ShortArray. The check rejects 1,
        // anything above 2^30 and any n whose highest set bit is not n itself, such as 24. The
        // result is typed Any, so callers go through getUnsigned and setUnsigned.
        @JvmStatic fun newPowerOfTwoArray(n: Int): Any {
            if (n < 2 || n > 1 shl 30 || Integer.highestOneBit(n) != n) {
                throw IllegalArgumentException(com.google.crypto.tink.shaded.protobuf.T_2.j(n, "must be power of 2 between 2^1 and 2^30: "))
            }
            return if (n <= 1 shl 8) ByteArray(n) else if (n <= 1 shl 16) ShortArray(n) else IntArray(n)
        }
        // Byte and short entries are masked so they read back as 0..255 and 0..65535, not as
        // negatives; a stored byte 0xC8 reads as 200 rather than -56. Any other type is cast to
        // IntArray and read as is, so a wrong type fails with ClassCastException.
        @JvmStatic fun getUnsigned(i: Int, v: Any): Int {
            return (if (v is ByteArray) v[i].toInt() and 0xFF else if (v is ShortArray) v[i].toInt() and 0xFFFF else (v as IntArray)[i])
        }
        // Narrowing keeps only the low 8 or 16 bits. Writing 300 into a ByteArray stores 300 and
        // 0xFF, which reads back as 44, so values must fit the width newPowerOfTwoArray chose.
        @JvmStatic fun setUnsigned(v: Any, i: Int, value: Int) {
            if (v is ByteArray) v[i] = value.toByte() else if (v is ShortArray) v[i] = value.toShort() else (v as IntArray)[i] = value
        }

        // Produces a one-field JSON object with the current epoch milliseconds under "init". If
        // put throws JSONException, the catch only evaluates p4.s_2.a and the object is serialized
        // without the field.
        @JvmStatic fun createE2eJson(): String {
            val o = JSONObject()
            try { o.put("init", System.currentTimeMillis()) } catch (e: JSONException) { p4.s_2.a }
            return o.toString()
        }

        // Collapses every axis after the first into one, in place, so shape [2, 3, 4] becomes [2,
        // 12]. A tensor with a single axis is left alone. The data array is replaced by a fresh
        // one sized by TensorHelper.capacity for the new shape, and the values keep their flat
        // order.
        @JvmStatic fun reshapeToRows(x: Tensor) {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return
            try {
                if (x.shape.size > 1) {
                    var r = 1; for (i in 1 until x.shape.size) r *= x.shape[i]
                    x.shape = intArrayOf(x.shape[0], r)
                    val total = TensorHelper.capacity(x.shape)
                    val nd = FloatArray(total)
                    // Copying min(x.size, total) keeps the copy inside both arrays when the stored
                    // size and the new capacity differ.
                    System.arraycopy(x.data, 0, nd, 0, Math.min(x.size, total))
                    x.data = nd; x.size = total
                }
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java) }
        }
        // Joins 2-D tensors side by side. The row count comes from parts[0] and the column count
        // is the sum of every part's second axis, so all parts must share that row count. With
        // widths 2 and 3, cols is 5, and row 1 takes part 0 elements 2..3 at offsets 5..6, then
        // part 1 elements 3..5 at offsets 7..9. An empty array fails on parts[0] and returns null
        // after logging.
        @JvmStatic fun concatColumns(parts: Array<Tensor>): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val rows = parts[0].shape[0]
                var cols = 0; for (p in parts) cols += p.shape[1]
                val res = Tensor(intArrayOf(rows, cols))
                val c = res.data
                for (i in 0 until rows) {
                    var off = i * cols
                    for (p in parts) {
                        val d = p.data; val per = p.shape[1]
                        System.arraycopy(d, i * per, c, off, per); off += per
                    }
                }
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // Encodes the string with the charset that Z9.v_2.a resolves from the content type, or
        // else with E9.a_2.a. When a type is given but Z9.v_2.a returns null, the type is rebuilt
        // from its text plus "; charset=utf-8", while the bytes stay encoded with E9.a_2.a. A null
        // content type passes through as null.
        @JvmStatic fun toRequestBody(s: String, contentType: Z9.v_2?): Z9.A_2 {
            var charset: Charset = E9.a_2.a
            var type = contentType
            if (type != null) {
                val resolved = Z9.v_2.a(type)
                if (resolved == null) {
                    // no charset in the media type: append UTF-8 explicitly
                    type = C4.f_2.H("$type; charset=utf-8")
                } else {
                    charset = resolved
                }
            }
            val bytes = s.toByteArray(charset)
            val length = bytes.size
            ca.e_2.a(bytes.size.toLong(), 0L, length.toLong())
            return Z9.A_2(type, length, bytes)
        }
        // Wraps block in a q2.h_2 and suspends on store.a with it, returning whatever that call
        // yields.
        @JvmStatic suspend fun runWithSession(store: n2.h_2, block: v9.e_2): Any? {
            return store.a(q2.h_2(block, null))
        }

        // Builds a [batch, 128, d] tensor, where d is the width of w. For each string it copies
        // the row of w picked by each of its first 128 token ids. TensorHelper.shared.vectorize
        // must return at least 128 ids per string, each below w's row count, or the copy throws
        // and null is returned. For batch item 1, position 2 and d = 4, the row lands at offset
        // 1*128*4 + 2*4 = 520.
        @JvmStatic fun embedTokens(batch: Array<String>, w: Tensor): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                // The sequence length is fixed at 128, and ids beyond that are ignored.
                val seq = 128
                val d = w.shape[1]
                val b0 = batch.size
                val res = Tensor(intArrayOf(b0, seq, d))
                val o = res.data
                val weights = w.data
                for (b in 0 until b0) {
                    val toks = TensorHelper.shared.vectorize(batch[b])
                    for (t in 0 until seq) {
                        System.arraycopy(weights, toks[t] * d, o, b * seq * d + t * d, d)
                    }
                }
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // goAsync is called before launching, so the broadcast stays pending after onReceive
        // returns. Its PendingResult goes into the A2.D_2 coroutine body together with block and
        // the scope. Since goAsync is only valid during onReceive, this method must be called from
        // there.
        @JvmStatic fun goAsyncLaunch(receiver: BroadcastReceiver, context: l9.i_2, block: v9.e_2) {
            val scope = H9.B_2.c(z6.d0_2.r(H9.B_2.e(), context))
            val pendingResult = receiver.goAsync()
            H9.B_2.z(scope, null, null, A2.D_2(block, scope, pendingResult, null), 3)
        }
        @JvmStatic fun currentThreadId(): Long {
            return Thread.currentThread().id
        }
        // Returns field B of node.z() only when that object is a U0.y_2; any other type, or null,
        // gives null.
        @JvmStatic fun getAttachedValue(node: U0.N_2): Any? {
            val metaRoot = node.z()
            return (metaRoot as? U0.y_2)?.B
        }

        // Delegates to the instance returned by p.J0_2.d(), passing the context and drawable id
        // unchanged.
        @JvmStatic fun getDrawable(context: Context, drawableId: Int): Drawable? {
            return p.J0_2.d().f(context, drawableId)
        }
        @JvmStatic fun createFromParams(vararg params: z2.d_2): z2.f_2 {
            val pairList = ArrayList<g9.l_2<*, *>>(params.size)
            if (params.isNotEmpty()) {
                val first = params[0]
                throw NullPointerException()
            }
            // This point is reached only when no params were given, so the array handed to
            // h9.z_2.M is empty.
            val pairs = pairList.toTypedArray()
            val map = h9.z_2.M(*pairs)
            return z2.f_2(map)
        }
        // Copies the reader into a string in 8192-char chunks until read returns -1; an empty
        // reader yields an empty string. The reader is not closed here, so the caller keeps
        // ownership of it.
        @JvmStatic fun readAll(reader: Reader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            var count = reader.read(buffer)
            while (count >= 0) {
                writer.write(buffer, 0, count)
                count = reader.read(buffer)
            }
            return writer.toString()
        }
        // Orders doubles with NaN below every number. compareDouble(NaN, 1.0) is -1,
        // compareDouble(1.0, NaN) is 1 and two NaNs compare as 0. The == test makes -0.0 and 0.0
        // equal. The last branch is reached only when a side is NaN, since for other values one of
        // <, > or == holds.
        @JvmStatic fun compareDouble(d1: Double, d2: Double): Int {
            return if (d1 < d2) -1 else if (d1 > d2) 1 else (if (d1 == d2) 0 else (if (!java.lang.Double.isNaN(d2)) -1 else if (!java.lang.Double.isNaN(d1)) 1 else 0))
        }

        // Computes x·w and adds b[j] to column j of every row, so x is [m, k], w is [k, n] and b
        // holds n values. With m = 2 and n = 3, the bias loop touches yd[0..5]. If matMul yields
        // null, the !! throws inside the try, which logs and returns null.
        @JvmStatic fun linearLayer(x: Tensor, w: Tensor, b: Tensor): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val m = x.shape[0]; val n = b.shape[0]
                val y = matMul(x, w)!!
                val yd = y.data; val bd = b.data
                for (i in 0 until m) for (j in 0 until n) yd[i * n + j] += bd[j]
                return y
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // Normalizes each first-axis slice of length shape[1] in place so it sums to 1. The slice
        // maximum is subtracted before exp so the exponent stays small. For the slice [1, 2], mx
        // is 2, the exps are 0.368 and 1.0 with sum 1.368, giving [0.269, 0.731].
        @JvmStatic fun softmaxRows(x: Tensor) {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return
            try {
                val batches = x.shape[0]; val rows = x.shape[1]; val d = x.data
                for (b in 0 until batches) {
                    val base = b * rows
                    var mx = Float.MIN_VALUE
                    for (i in base until base + rows) if (d[i] > mx) mx = d[i]
                    var e = 0f; for (i in base until base + rows) { d[i] = Math.exp((d[i] - mx).toDouble()).toFloat(); e += d[i] }
                    for (i in base until base + rows) d[i] /= e
                }
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java) }
        }
        // Zeroes every negative element in place over the whole data array, whatever the shape;
        // NaN stays, since NaN < 0f is false.
        @JvmStatic fun applyReLU(x: Tensor) {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return
            try {
                val o = x.data
                for (i in o.indices) if (o[i] < 0f) o[i] = 0f
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java) }
        }

        // Treats Integer.MAX_VALUE as an unbounded value that subtraction never lowers, and floors
        // every other result at 0: (5, 8) gives 0 and (8, 5) gives 3.
        @JvmStatic fun subtractClamped(value: Int, second: Int): Int {
            if (value == Integer.MAX_VALUE) return Integer.MAX_VALUE
            val ret = value - second
            return if (ret >= 0) ret else 0
        }
        // Finds and unlinks the entry matching key, and also value when values is non-null. Each
        // table bucket holds a 1-based entry index, with 0 for empty. Each entries slot packs its
        // hash bits above mask and the 1-based next index below it. With mask 7 and hash 0x2D, the
        // bucket is 5 and the prefix is 0x28. On a match the 0-based index is returned; -1 means
        // no match and nothing changed.
        @JvmStatic fun findEntryIndex(key: Any?, value: Any?, mask: Int, table: Any, entries: IntArray, keys: Array<Any?>, values: Array<Any?>?): Int {
            val hash = J3.K_2.O(key)
            val tableIndex = hash and mask
            var next = getUnsigned(tableIndex, table)
            if (next == 0) {
                return -1
            }
            // Each entry stores the bits above mask beside its link, so comparing them rejects
            // most other keys before the t7.e_2.o checks run.
            val hashPrefix = hash and mask.inv()
            var lastEntryIndex = -1
            while (true) {
                val entryIndex = next - 1
                val entry = entries[entryIndex]
                if ((entry and mask.inv()) == hashPrefix && t7.e_2.o(key, keys[entryIndex]) && (values == null || t7.e_2.o(value, values[entryIndex]))) {
                    val newNext = entry and mask
                    // lastEntryIndex is -1 only when the match heads the chain, whose link lives
                    // in the table. A later match patches its predecessor's low bits through
                    // maskBits, which keeps the predecessor's hash prefix.
                    if (lastEntryIndex == -1) {
                        setUnsigned(table, tableIndex, newNext)
                    } else {
                        entries[lastEntryIndex] = maskBits(entries[lastEntryIndex], newNext, mask)
                    }
                    return entryIndex
                }
                next = entry and mask
                if (next == 0) {
                    return -1
                }
                lastEntryIndex = entryIndex
            }
        }
        // Replaces the bits of value selected by mask with those of newBits.
        @JvmStatic fun maskBits(value: Int, newBits: Int, mask: Int): Int {
            // With mask 7, value 0x2B and newBits 4 give 0x28 | 4 = 0x2C.
            return (value and mask.inv()) or (newBits and mask)
        }

        // Takes the first change of event as the down. It returns without any observer call when
        // D.N_2.b gives null, or when C0.b_2.c of C0.b_2.e(down.c, position) is not below slop.
        // Otherwise observer.d gets the position, and the D.N_2.d loop result picks onStop or
        // onCancel.
        @JvmStatic suspend fun observeTouch(scope: Q0.N_2, observer: N.n0_2, event: Q0.m_2) {
            try {
                val down = h9.m_2.h0(event.a as List<*>) as Q0.v_2
                val drag = D.N_2.b(scope, down.a) as Q0.v_2? ?: return
                val position = drag.c
                val slop = D.N_2.f(scope.e(), down.i)
                if (!(C0.b_2.c(C0.b_2.e(down.c, position)) < slop)) {
                    return
                }
                observer.d(position, Y.M_2.a)
                val finished = D.N_2.d(scope, drag.a, N.e0_2(observer, 1)) as Boolean
                if (finished) {
                    // Only after a finished loop are the current changes that pass Q0.u_2.c given
                    // change.a(), and this happens before onStop.
                    val changes = scope.f.F.a as List<*>
                    for (i in 0 until changes.size) {
                        val change = changes[i] as Q0.v_2
                        if (Q0.u_2.c(change)) {
                            change.a()
                        }
                    }
                    observer.onStop()
                } else {
                    observer.onCancel()
                }
            } catch (e: CancellationException) {
                observer.onCancel()
                throw e
            }
        }
        // Maps a four-letter command code to one of three operations. ADMM, AEDI and BRDM go to
        // admin, FEDI and FILE to file, and MEDI and MESG to user. Any other code is logged as
        // discarded and gives null, so callers must handle null.
        @JvmStatic fun createMessageByType(context: x8.f_2, channelManager: q8.p_2, messageType: String, obj: JsonObject): M8.g_2? {
            val operation: y8.x_2? = when (messageType) {
                "ADMM" -> y8.x_2.ADMIN_MESSAGE
                "AEDI" -> y8.x_2.ADMIN_MESSAGE
                "BRDM" -> y8.x_2.ADMIN_MESSAGE
                "FEDI" -> y8.x_2.FILE_MESSAGE
                "FILE" -> y8.x_2.FILE_MESSAGE
                "MEDI" -> y8.x_2.USER_MESSAGE
                "MESG" -> y8.x_2.USER_MESSAGE
                else -> null
            }
            if (operation == null) {
                w8.g_2.c("Discard a command: $messageType")
                return null
            }
            return when (operation) {
                y8.x_2.USER_MESSAGE -> M8.X_2(context, channelManager, obj)
                y8.x_2.FILE_MESSAGE -> {
                    val files = q4.g_2.A(obj, "files")
                    val isMultiple = q4.g_2.v(obj, "is_multiple_files_message", false)
                    // && binds tighter than ||, so M8.y_2 is used for two or more files or
                    // whenever the flag is true. A single file or a missing files entry, with the
                    // flag false, gives M8.l_2.
                    if (files != null && files.size() >= 2 || isMultiple) {
                        M8.y_2(context, channelManager, obj)
                    } else {
                        M8.l_2(context, channelManager, obj)
                    }
                }
                y8.x_2.ADMIN_MESSAGE -> M8.a_2(context, channelManager, obj)
            }
        }
        // Only S7.j_2 events produce a message, using the event's a.name as the command code and d
        // as the body. A built message gets SUCCEEDED through B before return; an unknown code
        // returns null.
        @JvmStatic fun createFromMessage(context: x8.f_2, channelManager: q8.p_2, evt: M7.b_2): M8.g_2? {
            if (evt !is S7.j_2) {
                return null
            }
            val m = createMessageByType(context, channelManager, evt.a.name, evt.d)
            m?.B(M8.S_2.SUCCEEDED)
            return m
        }
        // Writes channel_url and channel_type into obj itself, so the caller's object changes even
        // when null is returned. channel_type falls back to GROUP's value when channelType is
        // null. The code is then read from the "type" field; when q4.g_2.H gives null, the call is
        // logged and returns null.
        @JvmStatic fun createMessage2(context: x8.f_2, channelManager: q8.p_2, obj: JsonObject, channelUrl: String, channelType: g8.h_2?): M8.g_2? {
            obj.addProperty("channel_url", channelUrl)
            val v2 = channelType?.value ?: g8.h_2.GROUP.value
            obj.addProperty("channel_type", v2)
            val type = q4.g_2.H(obj, "type")
            if (type == null) {
                w8.g_2.c("createMessage() with unknown message type : $obj")
                return null
            }
            return createMessageByType(context, channelManager, type, obj)
        }

        // Slides a window of b rows down axis 1 with stride 1 and keeps the column-wise maximum,
        // so [batches, rows, cols] becomes [batches, rows - b + 1, cols]; rows 5 and b 2 give 4
        // output rows. Each cell starts at negative infinity, so any input wins, even an
        // all-negative one.
        @JvmStatic fun maxPool1d(a: Tensor, b: Int): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val batches = a.shape[0]; val rows = a.shape[1]; val cols = a.shape[2]
                val outRows = rows - b + 1
                val res = Tensor(intArrayOf(batches, outRows, cols))
                val d = a.data; val o = res.data
                // inIdx is the window's first row, and the ki loop steps down by whole rows of
                // cols floats.
                for (bi in 0 until batches) for (ci in 0 until cols) for (oi in 0 until outRows) {
                    val outIdx = bi * outRows * cols + oi * cols + ci
                    val inIdx = bi * rows * cols + oi * cols + ci
                    o[outIdx] = Float.NEGATIVE_INFINITY
                    for (ki in 0 until b) o[outIdx] = Math.max(o[outIdx], d[inIdx + ki * cols])
                }
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // Triple loop over row-major data: a is [m, k], b is [k, n] and the result is [m, n]. For
        // m = 2, k = 3 and n = 4, cell (1, 2) is index 6 and multiplies x[3..5] with y[2], y[6]
        // and y[10]. b.shape[0] is never read, so the caller must keep it equal to k.
        @JvmStatic fun matMul(a: Tensor, b: Tensor): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val m = a.shape[0]; val k = a.shape[1]; val n = b.shape[1]
                val res = Tensor(intArrayOf(m, n))
                val x = a.data; val y = b.data; val o = res.data
                for (i in 0 until m) for (j in 0 until n) {
                    val idx = i * n + j; o[idx] = 0f
                    for (p in 0 until k) o[idx] += x[i * k + p] * y[p * n + j]
                }
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // Copies element (i, j) of a [rows, cols] tensor to (j, i) of a new [cols, rows] tensor.
        // With rows 2 and cols 3, d[1*3 + 2] = d[5] lands at o[2*2 + 1] = o[5].
        @JvmStatic fun transpose2d(a: Tensor): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val rows = a.shape[0]; val cols = a.shape[1]
                val res = Tensor(intArrayOf(cols, rows))
                val d = a.data; val o = res.data
                for (i in 0 until rows) for (j in 0 until cols) o[j * rows + i] = d[i * cols + j]
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // Swaps the first and last axes while the middle one stays put. Element (i, j, k) of [d0,
        // d1, d2] goes to (k, j, i) of [d2, d1, d0]. For shape [2, 3, 4], input (1, 0, 0) at flat
        // index 12 moves to output index 1.
        @JvmStatic fun permute3d(a: Tensor): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val d0 = a.shape[0]; val d1 = a.shape[1]; val d2 = a.shape[2]
                val res = Tensor(intArrayOf(d2, d1, d0))
                val d = a.data; val o = res.data
                for (i in 0 until d0) for (j in 0 until d1) for (k in 0 until d2) o[j * d0 + k * d0 * d1 + i] = d[j * d2 + i * d1 * d2 + k]
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }

        // Adds shift[k] in place to every element whose last index is k, so shift needs at least
        // shape[2] values. For [2, 3, 4], each of the 4 shift values is added 6 times.
        @JvmStatic fun addBias3d(a: Tensor, shift: Tensor) {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return
            try {
                val d1 = a.shape[0]; val d2 = a.shape[1]; val d3 = a.shape[2]
                val dst = a.data; val s = shift.data
                for (i in 0 until d1) for (j in 0 until d2) for (k in 0 until d3) dst[i * d2 * d3 + j * d3 + k] += s[k]
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java) }
        }
        // Chooses one of two ways to handle a press from the lowest bit of dst.e. Both branches
        // cancel state.l when present, call samples.l and then run the D.N_2.d loop on the first
        // change's pointer. Each puts samples.f() in a finally, so it runs after the loop on
        // normal return, exception or cancellation. Either branch returns before that try when its
        // layout test fails.
        @JvmStatic suspend fun processSamples(scope: Q0.N_2, samples: K7.b_2, mediaCelebrator: J.T_2, dst: Q0.m_2) {
            val first = (dst.a as List<*>)[0] as Q0.v_2
            if ((dst.e and 1) != 0) {
                val lastSampleTime = first.c
                val state = samples.d as Y.j0_2
                val layout = state.d
                val started: Boolean
                // This branch needs state.d with a non-null d() and state.k() true. It resets
                // state.t to -1 and calls samples.l with false and Y.B_2.d.
                if (layout != null && layout.d() != null && state.k()) {
                    state.t = -1
                    val job = state.l
                    if (job != null) {
                        B0.w_2.a(job)
                    }
                    samples.l(state.n(), lastSampleTime, false, Y.B_2.d)
                    started = true
                } else {
                    started = false
                }
                if (!started) {
                    return
                }
                try {
                    first.a()
                    val finished = D.N_2.d(scope, first.a, B.I_2(samples, 22)) as Boolean
                    if (finished) {
                        val changes = scope.f.F.a as List<*>
                        for (i in 0 until changes.size) {
                            val change = changes[i] as Q0.v_2
                            if (Q0.u_2.c(change)) {
                                change.a()
                            }
                        }
                    }
                } finally {
                    samples.f()
                }
            } else {
                // The click count picks the adjustment: 1 gives Y.B_2.d, 2 gives Y.B_2.e, and 0 or
                // 3 and more give Y.B_2.f.
                val clicks = mediaCelebrator.b
                val adjustment = if (clicks == 1) Y.B_2.d else if (clicks == 2) Y.B_2.e else Y.B_2.f
                val lastSampleTime = first.c
                val state = samples.d as Y.j0_2
                // The layout is used only when state.k() holds and state.n().a.b has non-zero
                // length.
                val layout = if (state.k() && state.n().a.b.length != 0) state.d else null
                val started: Boolean
                if (layout != null && layout.d() != null) {
                    val job = state.l
                    if (job != null) {
                        B0.w_2.a(job)
                    }
                    state.o = lastSampleTime
                    state.t = -1
                    state.h(true)
                    val range = samples.l(state.n(), state.o, true, adjustment)
                    // From two clicks on, samples.b is set and samples.c keeps the range returned
                    // by samples.l.
                    if (clicks >= 2) {
                        samples.b = true
                        samples.c = h1.L_2(range)
                    }
                    started = true
                } else {
                    started = false
                }
                if (!started) {
                    return
                }
                try {
                    val moved = Ref.BooleanRef()
                    // moved starts true for every adjustment except Y.B_2.d. With a single click,
                    // changes are consumed only if the D.g_2 callback sets moved during the loop.
                    moved.element = adjustment != Y.B_2.d
                    val finished = D.N_2.d(scope, first.a, D.g_2(samples, adjustment, moved, 10)) as Boolean
                    if (finished && moved.element) {
                        val changes = scope.f.F.a as List<*>
                        for (i in 0 until changes.size) {
                            val change = changes[i] as Q0.v_2
                            if (Q0.u_2.c(change)) {
                                change.a()
                            }
                        }
                    }
                } finally {
                    samples.f()
                }
            }
        }

        // Returns 0 when the permission is granted and its app op, if any, is allowed. It returns
        // -1 when the platform check fails or no package is known for the uid. It returns -2 when
        // the op mode is anything but 0, AppOpsManager.MODE_ALLOWED. A permission with no app op
        // skips the op check, and the pid and uid are this process's own.
        @JvmStatic fun checkOpPermission(context: Context, permission: String): Int {
            val myPid = android.os.Process.myPid()
            val uid = android.os.Process.myUid()
            var packageName: String? = context.packageName
            if (context.checkPermission(permission, myPid, uid) == -1) {
                return -1
            }
            val op = AppOpsManager.permissionToOp(permission) ?: return 0
            // Without a package name, the first package registered for the uid is used; a uid with
            // none counts as denied.
            if (packageName == null) {
                val packages = context.packageManager.getPackagesForUid(uid)
                if (packages == null || packages.isEmpty()) {
                    return -1
                }
                packageName = packages[0]
            }
            val myUid = android.os.Process.myUid()
            val callingPackage = context.packageName
            val mode: Int
            // Both uids come from Process.myUid(), so only the package comparison can send control
            // to the noteProxyOpNoThrow path below.
            if (myUid == uid && Objects.equals(callingPackage, packageName)) {
                // From API 29 the op is checked first for Binder.getCallingUid(). Only if that is
                // allowed is it checked again for this uid with the package from
                // H1.f_2.a(context). A missing AppOpsManager counts as mode 1, which ends as -2.
                if (Build.VERSION.SDK_INT >= 29) {
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)
                    val callerUid = Binder.getCallingUid()
                    var checked = appOpsManager?.checkOpNoThrow(op, callerUid, packageName) ?: 1
                    if (checked == 0) {
                        val opPackageName = H1.f_2.a(context)
                        checked = appOpsManager?.checkOpNoThrow(op, uid, opPackageName) ?: 1
                    }
                    mode = checked
                } else {
                    // Below API 29 the op is noted as a proxy for the package, which records the
                    // access as well as returning the mode.
                    mode = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
                }
            } else {
                mode = context.getSystemService(AppOpsManager::class.java)!!.noteProxyOpNoThrow(op, packageName)
            }
            return if (mode != 0) -2 else 0
        }
        // Slides each filter down axis 1 and takes a dot product. The input is [batches, inRows,
        // inCols] and the weights are laid out [kernelRows, inCols, kernelCols], with b.shape[1]
        // unread. The output is [batches, inRows - kernelRows + 1, kernelCols], and each (bi, oj,
        // oi) combines input rows oj through oj + kernelRows - 1 with filter oi. With inRows 10
        // and kernelRows 3 there are 8 output rows.
        @JvmStatic fun convolve(a: Tensor, b: Tensor): Tensor? {
            if (ReflectionGuard.isDisabled(CommonUtils::class.java)) return null
            try {
                val batches = a.shape[0]; val inRows = a.shape[1]; val inCols = a.shape[2]
                val kernelRows = b.shape[0]; val kernelCols = b.shape[2]
                val outRows = inRows - kernelRows + 1
                val res = Tensor(intArrayOf(batches, outRows, kernelCols))
                val d = a.data; val o = res.data; val w = b.data
                for (bi in 0 until batches) for (oi in 0 until kernelCols) for (oj in 0 until outRows) {
                    var dot = 0f
                    for (ki in 0 until kernelRows) {
                        val windowOffset = bi * inRows * inCols + (oj + ki) * inCols
                        val wOffset = ki * inCols * kernelCols + oi
                        for (ci in 0 until inCols) dot += d[windowOffset + ci] * w[wOffset + ci * kernelCols]
                    }
                    o[bi * outRows * kernelCols + oj * kernelCols + oi] = dot
                }
                return res
            } catch (t: Throwable) { ReflectionGuard.logError(t, CommonUtils::class.java); return null }
        }
        // Starts observer.d at the down position, with Y.B_2.f when clickCount is above 2 and
        // Y.B_2.e otherwise. It then calls scope.h with the timeout from scope.e().b(), treating a
        // null result as Timeout. Cancel calls onCancel and Up calls onStop, each ending the
        // method. Drag first passes dragOffset to observer.c, and both Drag and Timeout go on into
        // the D.N_2.d loop.
        @JvmStatic suspend fun observeTimedDrag(scope: Q0.N_2, observer: N.n0_2, handler: Q0.m_2, clickCount: Int) {
            try {
                val down = h9.m_2.h0(handler.a as List<*>) as Q0.v_2
                val pointerId = down.a
                observer.d(down.c, if (clickCount > 2) Y.B_2.f else Y.B_2.e)
                val dragOffset = Ref.LongRef()
                // dragOffset is handed to Y.K_2 and read only on the Drag result.
                dragOffset.element = 9205357640488583168L
                val timeout = scope.e().b()
                var result = scope.h(timeout, Y.K_2(pointerId, dragOffset, null)) as Y.l_2?
                if (result == null) {
                    result = Y.l_2.Timeout
                }
                if (result == Y.l_2.Cancel) {
                    observer.onCancel()
                    return
                }
                if (result == Y.l_2.Up) {
                    observer.onStop()
                    return
                }
                if (result == Y.l_2.Drag) {
                    observer.c(dragOffset.element)
                }
                val finished = D.N_2.d(scope, pointerId, N.e0_2(observer, 2)) as Boolean
                if (finished) {
                    val changes = scope.f.F.a as List<*>
                    for (i in 0 until changes.size) {
                        val change = changes[i] as Q0.v_2
                        if (Q0.u_2.c(change)) {
                            change.a()
                        }
                    }
                    observer.onStop()
                } else {
                    observer.onCancel()
                }
            } catch (e: CancellationException) {
                observer.onCancel()
                throw e
            }
        }

        // Awaits main-pass pointer events until every change in one event passes the check.
        @JvmStatic suspend fun awaitAllChangesMatch(scope: Q0.N_2): Q0.m_2 {
            // The scan restarts on a fresh event at the first change that fails Q0.u_2.a, so the
            // method suspends until one event passes in full. An event with no changes returns at
            // once.
            var event = scope.a(Q0.n_2.Main) as Q0.m_2
            outer@ while (true) {
                val changes = event.a as List<*>
                for (i in 0 until changes.size) {
                    if (!Q0.u_2.a(changes[i] as Q0.v_2)) {
                        event = scope.a(Q0.n_2.Main) as Q0.m_2
                        continue@outer
                    }
                }
                return event
            }
        }

        // Accepts three layouts. "HTTP/1.x " takes x of 0 or 1 with the code at index 9. "ICY "
        // maps to HTTP 1.0 with the code at 4, and "SOURCETABLE " maps to HTTP 1.1 with the code
        // at 12. Any text after the three code digits must start with a space. "HTTP/1.1 404 Not
        // Found" yields HTTP_1_1, 404 and "Not Found", while "HTTP/1.1 404" yields an empty
        // message. Every mismatch throws ProtocolException.
        @JvmStatic fun parseStatusLine(statusLine: String): J.T_2 {
            val codeStart: Int
            val protocol: Z9.y_2
            if (E9.x_2.Z(statusLine, "HTTP/1.", false)) {
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                // Subtracting 48, the code of '0', turns the version character into its digit, so
                // "HTTP/1.2 " gives 2 and is rejected.
                val minorVersion = statusLine[7].code - 48
                protocol = when (minorVersion) {
                    0 -> Z9.y_2.HTTP_1_0
                    1 -> Z9.y_2.HTTP_1_1
                    else -> throw ProtocolException("Unexpected status line: $statusLine")
                }
                codeStart = 9
            } else if (E9.x_2.Z(statusLine, "ICY ", false)) {
                protocol = Z9.y_2.HTTP_1_0
                codeStart = 4
            } else if (E9.x_2.Z(statusLine, "SOURCETABLE ", false)) {
                protocol = Z9.y_2.HTTP_1_1
                codeStart = 12
            } else {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val codeEnd = codeStart + 3
            if (statusLine.length < codeEnd) {
                throw ProtocolException("Unexpected status line: $statusLine")
            }
            val code = E9.x_2.a0(statusLine.substring(codeStart, codeEnd))
                ?: throw ProtocolException("Unexpected status line: $statusLine")
            var message = ""
            if (statusLine.length > codeEnd) {
                if (statusLine[codeEnd] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                // codeStart + 4 equals codeEnd + 1, which skips the space after the code.
                message = statusLine.substring(codeStart + 4)
            }
            return J.T_2(protocol, code, message, 10)
        }

        // Moves a packed range to account for a deleted span. Both are read through h1.L_2.f as
        // start and h1.L_2.e as end, and the new pair is packed by h1.D_2.b. A deletion wholly
        // before the range shifts both ends down by h1.L_2.d(deleted), and one wholly after leaves
        // it unchanged.
        @JvmStatic fun adjustRangeForDeletion(range: Long, deleted: Long): Long {
            var start = h1.L_2.f(range)
            var end = h1.L_2.e(range)
            // Together the two tests mean the spans overlap. Touching spans, such as a deletion
            // ending exactly where the range starts, do not count and take the shifting branch.
            if ((h1.L_2.f(deleted) < h1.L_2.e(range)) and (h1.L_2.f(range) < h1.L_2.e(deleted))) {
                // A deletion covering the whole range collapses it to the deletion start, so range
                // 10..20 with deletion 5..25 gives 5..5.
                if ((h1.L_2.f(deleted) <= h1.L_2.f(range)) and (h1.L_2.e(range) <= h1.L_2.e(deleted))) {
                    start = h1.L_2.f(deleted)
                    end = start
                } else if ((h1.L_2.f(range) <= h1.L_2.f(deleted)) and (h1.L_2.e(deleted) <= h1.L_2.e(range))) {
                    end -= h1.L_2.d(deleted)
                } else {
                    // The spans overlap only partly here, and overlap already means start is below
                    // the deletion end. The outcome therefore rests on deletedStart > start. A
                    // deletion starting inside the range cuts its tail, so 10..20 with deletion
                    // 15..25 becomes 10..15. One starting before the range moves start to the
                    // deletion start and pulls end in by h1.L_2.d(deleted).
                    val deletedStart = h1.L_2.f(deleted)
                    if (start >= h1.L_2.e(deleted) || deletedStart > start) {
                        end = h1.L_2.f(deleted)
                    } else {
                        start = h1.L_2.f(deleted)
                        end -= h1.L_2.d(deleted)
                    }
                }
            } else if (end > h1.L_2.f(deleted)) {
                start -= h1.L_2.d(deleted)
                end -= h1.L_2.d(deleted)
            }
            return h1.D_2.b(start, end)
        }

        // Composes an image whose drawable y7.c_2.f(context) selects, padded 5 on top and bottom
        // and 0 at the sides, inside androidx.room.I_2.a. When changed is 0 and c.A() is true,
        // only c.R() runs. In either case the object from c.r(), if any, gets its d built from
        // changed.
        @JvmStatic fun themedLogo(composer: g0.l_2, changed: Int) {
            val c = composer as g0.H_2
            c.a0(1269121314)
            if (changed == 0 && c.A()) {
                c.R()
            } else {
                val context = c.j(y2.g_2.b) as Context
                val iconRes = if (y7.c_2.f(context)) 2131231429 else 2131231441
                val base = F2.n_2(K2.d_2.a)
                val modifier = base.d(F2.t_2(K2.b_2(3)))
                val edge = 5f
                val none = 0f
                val left = ma.g_2.Z(none)
                val top = ma.g_2.Z(edge)
                val right = ma.g_2.Z(none)
                val bottom = ma.g_2.Z(edge)
                androidx.room.I_2.a(modifier.d(F2.p_2(left, top, right, bottom)), null,
                        q0.e_2.e(-365891324, u7.c_2(iconRes, 0), c), c, 384, 2)
            }
            val restartScope = c.r()
            if (restartScope != null) {
                restartScope.d = h1.y_2(changed, 25)
            }
        }

        // Dirty is changed plus 4 or 2 for entry and 32 or 16 for stateHolder, depending on c.h.
        // Masked with 0x93, it must equal 146 (2, 16 and 128 set, bit 1 clear) before c.A() is
        // tested; changed 128 with both c.h false gives exactly 146. Otherwise three values
        // derived from entry are provided through g0.r_2.b around the W2.m_2 content.
        @JvmStatic fun provideEntryLocals(entry: V2.d_2, stateHolder: t0.d_2, content: q0.d_2, composer: g0.l_2, changed: Int) {
            val c = composer as g0.H_2
            c.a0(233973821)
            if ((((if (c.h(entry)) 4 else 2) or changed or (if (c.h(stateHolder)) 32 else 16)) and 0x93) == 146 && c.A()) {
                c.R()
            } else {
                g0.r_2.b(arrayOf<g0.t0_2>(Q2.a_2.a.a(entry), N2.f_2.a.a(entry), o3.a_2.a.a(entry)),
                        q0.e_2.e(1808964477, W2.m_2(1, stateHolder, content), c), c, 56)
            }
            val restartScope = c.r()
            if (restartScope != null) {
                restartScope.d = D.S0(changed, 3, entry, stateHolder, content)
            }
        }

        // Composes one notification row. It holds a box with the item name, its sound, an arrow
        // icon and a d0.d_2.a dropdown over soundItems, then a spacer and three J3.K_2.a calls
        // tied to config values 1, 2 and 0. Each parameter adds 4 or 2, 32 or 16, 256 or 128 to
        // dirty only while its bits in changed are 0. Dirty masked with 0x93 must equal 146 before
        // c.A() is tested.
        @JvmStatic fun notificationRow(item: NotificationData, soundItems: List<*>, viewModel: NotificationViewModel, composer: g0.l_2, changed: Int) {
            val c = composer as g0.H_2
            c.a0(-2038770667)
            var dirty = if ((changed and 6) == 0) (if (c.h(item)) 4 else 2) or changed else changed
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (c.h(soundItems)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (c.h(viewModel)) 256 else 128)
            }
            if ((dirty and 0x93) == 146 && c.A()) {
                c.R()
            } else {
                // When c.L() returns g0.k.a, a new g0.r_2.v value is made and passed to c.j0;
                // otherwise the stored object is reused. expanded and selectedIndex therefore
                // persist across calls only while the order of these slot reads stays the same.
                c.Y(1666328675)
                var expandedSlot = c.L()
                val empty = g0.k.a
                if (expandedSlot == empty) {
                    expandedSlot = g0.r_2.v(false)
                    c.j0(expandedSlot)
                }
                val expanded = expandedSlot as g0.b0_2
                c.p(false)
                c.Y(1666330591)
                var selectedSlot = c.L()
                if (selectedSlot == empty) {
                    selectedSlot = g0.r_2.v(0)
                    c.j0(selectedSlot)
                }
                val selectedIndex = selectedSlot as g0.b0_2
                c.p(false)
                // config 1, 2 and 0 select the enable, silent and disable flags. At most one is
                // true, and any other config selects none.
                val enabled = item.config == 1
                val silent = item.config == 2
                val disabled = item.config == 0
                val localContext: app.state.Z0 = X0.N_2.b
                val context = c.j(localContext) as Context
                val screenWidth = (c.j(X0.N_2.a) as Configuration).screenWidthDp.toFloat()
                val compact = t1.g_2.a(screenWidth, 400f) < 0
                // Compact layouts size the menu at 80% of the screen width, 288 for a 360 dp
                // screen, and cut row height to 140 and spacing to 8. Otherwise 250, 170 and 12
                // are used.
                val menuWidth = if (compact) screenWidth * 0.8f else 250f
                val rowHeight = if (compact) 140f else 170f
                val spacing = if (compact) 8f else 12f
                item.toString()
                n6.k.e(arrayOfNulls<Any>(0))
                var contract = androidx.fragment.app.c0_2(1)
                c.Y(1666355914)
                // onResult is rebuilt whenever c.h reports viewModel or item as changed, so R3.n_2
                // always holds the current pair.
                val resultChanged = c.h(viewModel) or c.h(item)
                var resultSlot = c.L()
                if (resultChanged || resultSlot == empty) {
                    resultSlot = R3.n_2(14, viewModel, item)
                    c.j0(resultSlot)
                }
                val onResult = resultSlot as v9.c_2
                c.p(false)
                g0.r_2.B(contract, c)
                val currentOnResult = g0.r_2.B(onResult, c)
                var keySlot = c.L()
                if (keySlot == empty) {
                    keySlot = Z.g1_2(13)
                    c.j0(keySlot)
                }
                val key = t0.l_2.d(arrayOfNulls<Any>(0), keySlot as v9.a_2, c) as String
                // The d.j_2.a local is tried first, and the context fallback runs only when it
                // yields null. Both paths end in the null check that throws IllegalStateException.
                var owner = c.j(d.j_2.a) as g.i_2?
                if (owner == null) {
                    c.Y(1213380307)
                    // walk the context wrappers up to the registry owner
                    var ctx: Context? = c.j(localContext) as Context
                    while (ctx is ContextWrapper && ctx !is g.i_2) {
                        ctx = ctx.baseContext
                    }
                    // The loop stops at a g.i_2 or at a context that is not a wrapper, so a
                    // wrapper reaching this line is always a g.i_2.
                    owner = if (ctx is ContextWrapper) ctx as g.i_2 else null
                } else {
                    c.Y(1213379439)
                }
                c.p(false)
                if (owner == null) {
                    throw IllegalStateException("No ActivityResultRegistryOwner was provided via LocalActivityResultRegistryOwner")
                }
                var registry = owner.activityResultRegistry
                var holderSlot = c.L()
                if (holderSlot == empty) {
                    holderSlot = d.a_2()
                    c.j0(holderSlot)
                }
                val holder = holderSlot as d.a_2
                var launcherSlot = c.L()
                if (launcherSlot == empty) {
                    launcherSlot = d.l_2(holder)
                    c.j0(launcherSlot)
                }
                val launcher = launcherSlot as d.l_2
                // effect depends on holder, registry, key, contract and currentOnResult, while the
                // disposable slot below depends only on registry, key and contract. A new
                // currentOnResult alone therefore rebuilds effect but keeps the existing
                // disposableSlot.
                val launcherChanged = c.h(holder) or c.h(registry) or c.f(key) or c.h(contract) or c.f(currentOnResult)
                var effectSlot = c.L()
                if (launcherChanged || effectSlot == empty) {
                    effectSlot = D.v0_2(holder, registry, key, contract, currentOnResult, 4)
                    c.j0(effectSlot)
                }
                val effect = effectSlot as v9.c_2
                val effectChanged = c.f(registry) or c.f(key) or c.f(contract)
                var disposableSlot = c.L()
                if (effectChanged || disposableSlot == empty) {
                    disposableSlot = g0.y_2(effect)
                    c.j0(disposableSlot)
                }
                val disposableEffect = disposableSlot as g0.y_2
                val modifier = w0.n_2.a
                val fullWidth = androidx.compose.foundation.layout.b_2.b(modifier, 1.0f)
                val padding = 5f
                val rowModifier = G.b_2.o(fullWidth, 0.0f, padding, 1)
                val centerVertically = w0.b_2.x
                val arrangementStart = G.h_2.a
                val rowPolicy = G.e0_2.a(arrangementStart, centerVertically, c, 48)
                val rowKey = c.T
                val rowLocals = c.l()
                // Folds the 64-bit c.T into 32 bits by xoring its halves; 0x0000000100000002 gives
                // 3.
                val rowHash = (rowKey xor (rowKey ushr 32)).toInt()
                val rowMaterialized = w0.a_2.c(c, rowModifier)
                val factory = W0.f_2.b
                // For every node in this function, c.S chooses between c.k(factory) and c.m0().
                // Then the measure policy, locals, hash, composite-key setter and modifier are
                // applied in this fixed order.
                c.c0()
                if (c.S) {
                    c.k(factory)
                } else {
                    c.m0()
                }
                val setMeasurePolicy = W0.f_2.e
                g0.r_2.D(c, rowPolicy, setMeasurePolicy)
                val setLocals = W0.f_2.d
                g0.r_2.D(c, rowLocals, setLocals)
                val setHash = W0.f_2.f
                g0.r_2.D(c, rowHash, setHash)
                val setCompositeKeyHash = W0.f_2.g
                g0.r_2.z(c, setCompositeKeyHash)
                val setModifier = W0.f_2.c
                g0.r_2.D(c, rowMaterialized, setModifier)
                val boxBase = androidx.compose.foundation.layout.b_2.c(G.e_2.X(modifier), 50f)
                val white = D0.u_2.f
                val corner = 7f
                val flat = 0f
                val boxBackground = B.C_2.d(boxBase, white, M.e_2.c(corner, corner, flat, flat))
                val borderColor = D0.u_2.d
                val boxModifier = w0.a_2.a(boxBackground, Z6.b_2(1, borderColor))
                val boxPolicy = G.m_2.d(w0.b_2.a, false)
                val boxKey = c.T
                val boxHash = (boxKey xor (boxKey ushr 32)).toInt()
                val boxLocals = c.l()
                val boxMaterialized = w0.a_2.c(c, boxModifier)
                c.c0()
                if (c.S) {
                    c.k(factory)
                } else {
                    c.m0()
                }
                g0.r_2.D(c, boxPolicy, setMeasurePolicy)
                g0.r_2.D(c, boxLocals, setLocals)
                A1.c_2.D(boxHash, c, setHash, c, setCompositeKeyHash)
                g0.r_2.D(c, boxMaterialized, setModifier)
                val innerBase = androidx.compose.foundation.layout.b_2.b(G.b_2.m(modifier, padding), 1.0f)
                c.Y(-1266961954)
                var openSlot = c.L()
                if (openSlot == empty) {
                    openSlot = I.i_2(expanded, 7)
                    c.j0(openSlot)
                }
                val onOpen = openSlot as v9.a_2
                c.p(false)
                val innerModifier = B.C_2.g(innerBase, false, null, onOpen, 15)
                val innerPolicy = G.e0_2.a(arrangementStart, centerVertically, c, 48)
                val innerKey = c.T
                val innerHash = (innerKey xor (innerKey ushr 32)).toInt()
                val innerLocals = c.l()
                val innerMaterialized = w0.a_2.c(c, innerModifier)
                c.c0()
                if (c.S) {
                    c.k(factory)
                } else {
                    c.m0()
                }
                g0.r_2.D(c, innerPolicy, setMeasurePolicy)
                g0.r_2.D(c, innerLocals, setLocals)
                A1.c_2.D(innerHash, c, setHash, c, setCompositeKeyHash)
                g0.r_2.D(c, innerMaterialized, setModifier)
                val columnModifier = androidx.compose.foundation.layout.b_2.m(G.b_2.q(G.e_2.X(modifier), padding, 0.0f, 0.0f, 0.0f, 14))
                val columnPolicy = G.s_2.a(G.h_2.b, w0.b_2.z, c, 0)
                val columnKey = c.T
                val columnHash = (columnKey xor (columnKey ushr 32)).toInt()
                val columnLocals = c.l()
                val columnMaterialized = w0.a_2.c(c, columnModifier)
                c.c0()
                if (c.S) {
                    c.k(factory)
                } else {
                    c.m0()
                }
                g0.r_2.D(c, columnPolicy, setMeasurePolicy)
                g0.r_2.D(c, columnLocals, setLocals)
                A1.c_2.D(columnHash, c, setHash, c, setCompositeKeyHash)
                g0.r_2.D(c, columnMaterialized, setModifier)
                d0.e1_2.b(item.name, null, D0.u_2.b, if (compact) s4.b_2.p(12) else s4.b_2.p(14), null, 0L, null, s4.b_2.p(18), 0,
                        false, 0, 0, null, c, 384, 48, 260074)
                d0.e1_2.b(item.soundEnum.a, null, borderColor, s4.b_2.p(if (compact) 11 else 13), null, 0L, null, s4.b_2.p(18), 0, false, 0,
                        0, null, c, 384, 48, 260074)
                // Each c.c0() above is matched by one c.p(true), in reverse order. This one
                // follows the column's texts. The two after the dropdown match the inner row and
                // the box, and the two after the buttons match the buttons row and the outer row.
                c.p(true)
                B.C_2.b(android.support.v4.media.session.a_2.w(2131231089, c, 6), "arrow",
                        androidx.compose.foundation.layout.b_2.k(G.b_2.q(modifier, 8f, 0.0f, 0.0f, 0.0f, 14), if (compact) 14f else 18f), null,
                        null, 0.0f, null, c, 56, 120)
                val isExpanded = expanded.value as Boolean
                c.Y(700764370)
                var dismissSlot = c.L()
                if (dismissSlot == empty) {
                    dismissSlot = I.i_2(expanded, 8)
                    c.j0(dismissSlot)
                }
                val onDismiss = dismissSlot as v9.a_2
                c.p(false)
                // The b7.g_2 content receives context, soundItems, launcher, item, viewModel,
                // compact, selectedIndex and expanded, which is every piece of state this row
                // holds.
                d0.d_2.a(isExpanded, onDismiss, B.C_2.d(androidx.compose.foundation.layout.b_2.k(modifier, menuWidth), white, D0.C_2.b), 0L,
                        null, null, null, 0L, 0.0f, 0.0f,
                        q0.e_2.e(-1558598142, b7.g_2(context, soundItems, launcher, item, viewModel, compact, selectedIndex, expanded), c), c, 48)
                c.p(true)
                c.p(true)
                G.b_2.c(c, androidx.compose.foundation.layout.b_2.k(modifier, spacing))
                val buttonsModifier = androidx.compose.foundation.layout.b_2.c(androidx.compose.foundation.layout.b_2.k(modifier, rowHeight), 20f)
                val buttonsPolicy = G.e0_2.a(G.h_2.e, w0.b_2.w, c, 6)
                val buttonsKey = c.T
                val buttonsHash = (buttonsKey xor (buttonsKey ushr 32)).toInt()
                val buttonsLocals = c.l()
                val buttonsMaterialized = w0.a_2.c(c, buttonsModifier)
                c.c0()
                if (c.S) {
                    c.k(factory)
                } else {
                    c.m0()
                }
                g0.r_2.D(c, buttonsPolicy, setMeasurePolicy)
                g0.r_2.D(c, buttonsLocals, setLocals)
                A1.c_2.D(buttonsHash, c, setHash, c, setCompositeKeyHash)
                g0.r_2.D(c, buttonsMaterialized, setModifier)
                val enableColor = m7.c_2.u
                // Each tag joins the item name with an action, so buttons in different rows get
                // distinct tags as long as item names differ.
                val enableTag = item.name + "enable"
                c.Y(-1266851051)
                // The three callbacks are rebuilt whenever item or viewModel changes. Silent and
                // disable pass 2 and 0 to b7.d_2, the same numbers their flags test, with
                // viewModel first.
                val enableChanged = c.h(item) or c.h(viewModel)
                var enableSlot = c.L()
                if (enableChanged || enableSlot == empty) {
                    enableSlot = b7.d_2(item, viewModel)
                    c.j0(enableSlot)
                }
                val onEnable = enableSlot as v9.a_2
                c.p(false)
                J3.K_2.a(2131231094, enableColor, enabled, enableTag, onEnable, c, 54)
                val silentColor = m7.c_2.g
                val silentTag = item.name + "silent"
                c.Y(-1266834292)
                val silentChanged = c.h(viewModel) or c.h(item)
                var silentSlot = c.L()
                if (silentChanged || silentSlot == empty) {
                    silentSlot = b7.d_2(viewModel, item, 2)
                    c.j0(silentSlot)
                }
                val onSilent = silentSlot as v9.a_2
                c.p(false)
                J3.K_2.a(2131231095, silentColor, silent, silentTag, onSilent, c, 54)
                val disableColor = m7.c_2.w
                val disableTag = item.name + "disable"
                c.Y(-1266821044)
                val disableChanged = c.h(viewModel) or c.h(item)
                var disableSlot = c.L()
                if (disableChanged || disableSlot == empty) {
                    disableSlot = b7.d_2(viewModel, item, 0)
                    c.j0(disableSlot)
                }
                val onDisable = disableSlot as v9.a_2
                c.p(false)
                J3.K_2.a(2131231093, disableColor, disabled, disableTag, onDisable, c, 54)
                c.p(true)
                c.p(true)
            }
            // restartScope.d is built from changed, item, soundItems and viewModel whether the
            // body ran or was skipped.
            val restartScope = c.r()
            if (restartScope != null) {
                restartScope.d = C.i_2(changed, 11, item, soundItems, viewModel)
            }
        }

        // Obtains a W2.a_2 model from the ViewModelStoreOwner returned by Q2.a_2.a, using a
        // factory that holds the remembered N.r0_2 initializer. The creation extras are the
        // owner's defaults when it is an androidx.lifecycle.k, else P2.a_2.b. The model's c is set
        // to W.x_2(stateHolder), and then stateHolder.a runs with model.b and content. A missing
        // owner throws IllegalStateException, and dirty masked with 0x13 must equal 18 before
        // c.A() is tested.
        @JvmStatic fun provideSaveableState(stateHolder: t0.d_2, content: q0.d_2, composer: g0.l_2, changed: Int) {
            val c = composer as g0.H_2
            c.a0(832919318)
            val dirty = (if (c.h(stateHolder)) 4 else 2) or changed or (if (c.h(content)) 32 else 16)
            if ((dirty and 0x13) == 18 && c.A()) {
                c.R()
            } else {
                var initializerSlot = c.L()
                if (initializerSlot == g0.k.a) {
                    initializerSlot = N.r0_2(25)
                    c.j0(initializerSlot)
                }
                val initializer = initializerSlot as v9.c_2
                val owner = Q2.a_2.a(c)
                        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                val modelClass = W2.a_2::class
                val factoryBuilder = A2.B0_2(3)
                factoryBuilder.a(W2.a_2::class, initializer)
                val model = s4.b_2.C(modelClass, owner, factoryBuilder.d(),
                        if (owner is androidx.lifecycle.k) owner.defaultViewModelCreationExtras else P2.a_2.b, c) as W2.a_2
                model.c = W.x_2(stateHolder)
                // Shifts dirty bits 1..3, set for stateHolder, up by 6 and keeps bits 4..6, set
                // for content; dirty 18 gives 128 | 16 = 144.
                stateHolder.a(model.b, content, c, ((dirty shl 6) and 0x380) or (dirty and 0x70))
            }
            val restartScope = c.r()
            if (restartScope != null) {
                restartScope.d = B.O_2(stateHolder, content, changed, 11)
            }
        }
    }
}
