/*
 * Bundles several unrelated roles in one class, chosen by constructor. With an e_2 it guesses text
 * direction from the first strong character. With a u_2, c() loads pending and failed messages
 * from SQLite into the cache's per-key lists. d() forwards billing events to a q_2 unless b is
 * set. With a W9.a_2, toString prints a JSON configuration.
 */
package R1

import M8.S_2
import Y.A_2
import Y4.q_2
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import com.google.android.gms.internal.play_billing.zzc
import com.google.android.gms.internal.play_billing.zzkh
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.cache2.u_2
import app.cache2.z_2
import app.ui2.i_2
import app.log.h_2
import app.message3.j_2

class f_2 : m8.a_2<Any?> {

    /**
     * Records which constructor built the instance: 0 for e_2, 1 for W9.a_2, 2 for none, 3 for
     * u_2, 4 for BottomSheetBehavior. Only toString reads it.
     */
    var a: Int = 0
    var c: Any? = null
    /**
     * Depending on role, this is the fallback direction from a(), the auto-resend flag in c(), the
     * skip-logging flag in d(), or ignoreUnknownKeys in toString.
     */
    var b: Boolean = false

    constructor() {
        a = 2
    }

    constructor(b: Boolean, c: u_2) {
        a = 3
        this.b = b
        this.c = c
    }

    constructor(b: Boolean, c: W9.a_2) {
        a = 1
        this.b = b
        this.c = c
    }

    constructor(c: e_2?, b: Boolean) {
        a = 0
        this.c = c
        this.b = b
    }

    constructor(c: BottomSheetBehavior<*>?, b: Boolean) {
        a = 4
        this.c = c
        this.b = b
    }

    fun a(): Boolean {
        return b
    }

    fun b(sequence: CharSequence?, i: Int): Boolean {
        // i is the count of leading characters to examine, so it must lie between 0 and the
        // length.
        if (sequence == null || i < 0 || sequence.length - i < 0) {
            throw IllegalArgumentException()
        }
        // Without an e_2 no scanning happens, and the fallback flag is the answer.
        if ((c as e_2?) == null) {
            return a()
        }
        // The first strong character decides: 0 = right-to-left, 1 = left-to-right, 2 = undecided
        var state = 2
        // Example: for "12 abc" the digits and space are not strong and 'a' is left-to-right,
        // giving false. If no strong character appears within the first i characters, a() decides.
        for (index in 0 until i) {
            if (state != 2) {
                break
            }
            val d = Character.getDirectionality(sequence[index])
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
                d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
                d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE
            ) {
                state = 0
            } else if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT ||
                d == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
                d == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE
            ) {
                state = 1
            }
        }
        return when (state) {
            0 -> true
            1 -> false
            else -> {
                a()
            }
        }
    }

    /**
     * Runs two loads in order: pending messages into cache.d, then failed messages into cache.e.
     * Both are grouped by message.q, and the method always returns null.
     */
    override fun c(a_: n8.a_2): Any? {
        val job = a_ as j_2
        val autoResend = this.b
        w8.g_2.f(h_2.DB, "deleteInvalidAndLoadAllPendingMessages. autoResendEnabled=$autoResend")
        // M8.f_2 gets the constant 1, the job and the auto-resend flag. The result is treated as a
        // list of M8.g_2.
        val pending = i_2.B(job.a as SQLiteDatabase, M8.f_2(1, job, autoResend)) as List<M8.g_2>
        val cache = this.c as u_2
        val lock = cache.f
        for (message in pending) {
            // The lock is taken per message rather than once per list, so other users of the cache
            // can interleave. A key's list is created on first use.
            lock.lock()
            try {
                val map = cache.d
                val key = message.q
                var list = map[key]
                if (list == null) {
                    list = ArrayList()
                    map[key] = list
                }
                list.add(message)
            } finally {
                lock.unlock()
            }
        }
        w8.g_2.f(h_2.DB, "loadAllFailedMessages")
        // The builder and its selection arguments come from j_2.v for the FAILED status. The
        // arguments are converted to an array for the query.
        val query: z_2 = j_2.v(job, null, S_2.FAILED)
        val builder: SQLiteQueryBuilder = query.a
        val args = (query.b as Collection<String>).toTypedArray()
        for (message in j_2.A(job, builder, args, 8) as ArrayList<M8.g_2>) {
            lock.lock()
            try {
                val map = cache.e
                val key = message.q
                var list = map[key]
                if (list == null) {
                    list = ArrayList()
                    map[key] = list
                }
                list.add(message)
            } finally {
                lock.unlock()
            }
        }
        w8.g_2.c("load all local messages finished()")
        return null
    }

    fun d(zzkh1: zzkh) {
        // When b is set, nothing is sent.
        if (b) {
            zzc.zzo("BillingLogger", "Skipping logging since initialization failed.")
            return
        }
        try {
            (c as q_2).a(V4.a_2(zzkh1, V4.d_2.DEFAULT, null), A_2(1))
        } catch (e: Throwable) {
            // Any Throwable from building or sending the event is caught and only logged, so
            // callers never see a logging failure.
            zzc.zzo("BillingLogger", "logging failed.")
        }
    }

    override fun toString(): String {
        // Only kind 1 produces the configuration text, taking ignoreUnknownKeys from b and
        // classDiscriminatorMode from c. Other kinds fall back to Object's default.
        return when (a) {
            1 -> {
                "JsonConfiguration(encodeDefaults=false, " +
                        "ignoreUnknownKeys=" + b +
                        ", isLenient=false, " +
                        "allowStructuredMapKeys=false, " +
                        "prettyPrint=false, " +
                        "explicitNulls=true, " +
                        "prettyPrintIndent=\'    \', " +
                        "coerceInputValues=false, " +
                        "useArrayPolymorphism=false, " +
                        "classDiscriminator=\'type\', " +
                        "allowSpecialFloatingPointValues=false, " +
                        "useAlternativeNames=true, " +
                        "namingStrategy=null, " +
                        "decodeEnumsCaseInsensitive=false, " +
                        "allowTrailingComma=false, " +
                        "allowComments=false, " +
                        "classDiscriminatorMode=" + c as W9.a_2 +
                        ")"
            }

            else -> {
                super.toString()
            }
        }
    }
}
