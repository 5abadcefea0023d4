/*
 * Runs one small deferred action on _target, with _kind choosing the cast and call, and returns
 * that action's result or Unit. Most kinds forward to a single method; a few add guards, null
 * checks or a file path built from a holder's settings. The default kind gathers the class
 * loader's directory roots and opens every jar holding a manifest, parsing its zip end record,
 * optional zip64 records and central directory into an index of kept entries.
 */
package app.task2

import C0.e_2
import D0.q_2
import D0.r_2
import M8.F_2
import W0.k
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import c.x_2
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.ArrayList
import java.util.Collections
import kotlin.jvm.internal.y_2
import sa.I_2
import ta.i_2

/**
 * Kinds 0 through 28 have explicit branches; every other value falls to the classpath scan and
 * casts _target to ta.g_2.
 */
class ThunkRunner(@JvmField val _target: Any?, @JvmField val _kind: Int) : v9.a_2 {

    /**
     * Fixes the kind at 20; the Long argument is ignored, so any value yields a runner that reads
     * (target as r_2).c.
     */
    constructor(target: q_2, unused: Long) : this(target, 20)

    override fun invoke(): Any? {
        return when (_kind) {
            0  -> { (_target as com.lanvaria.tornv2301860.data.AdminPanelItem).action() ; Unit }
            1  -> { (_target as com.lanvaria.tornv2301860.model.AdminViewModel).showServerDropdown(false) ; Unit }
            2  -> CredentialProviderBeginSignInController.`$r8$lambda$OYhwB46TeeE95vp_UZIRG4p_SnE`(_target as CredentialProviderBeginSignInController)
            3  -> CredentialProviderCreatePasswordController.`$r8$lambda$GFlJXL_70gAT0nTUSI_7R5m2R5o`(_target as CredentialProviderCreatePasswordController)
            4  -> CredentialProviderCreatePublicKeyCredentialController.`$r8$lambda$GvK00uElfYLpBvi_bqSrzcaE3Io`(_target as CredentialProviderCreatePublicKeyCredentialController)
            5  -> CredentialProviderGetSignInIntentController.`$r8$lambda$0CceaXcXO808hVbG1PFwXNfQChw`(_target as CredentialProviderGetSignInIntentController)
            6  -> CreateDigitalCredentialController.`$r8$lambda$oEITb7BsTfA8aCvvb7LhtES9DOA`(_target as CreateDigitalCredentialController)
            7  -> androidx.lifecycle.W_2.g(_target as androidx.lifecycle.g0_2)
            8  -> { (_target as Runnable).run() ; Unit }
            9  -> (_target as java.util.concurrent.Callable<*>).call()
            10 -> x_2(_target as c.z_2)
            11 -> { k.l(_target as c0.a_2) ; Unit }
            12 -> {
                val eit = _target as app.ui.compose.H0_2
                // The callback b runs only while A holds false; a null b makes this a no-op, and
                // the result is Unit either way.
                if (!(eit.A.value as Boolean)) {
                    eit.b?.invoke()
                }
                Unit
            }
            13 -> { (_target as android.view.View).clearFocus() ; Unit }
            14 -> kotlin.jvm.internal.l_2.a(_target as Array<Any?>)
            15 -> (_target as java.util.ArrayList<*>).iterator()
            16 -> {
                val conn = _target as ia.o_2
                try {
                    // Calls x with 2, false and 0; an IOException from it goes to d with
                    // PROTOCOL_ERROR for both codes plus the exception, instead of propagating.
                    conn.J.x(2 as Int, 0 != 0, 0 as Int)
                } catch (e: java.io.IOException) {
                    conn.d(ia.b_2.PROTOCOL_ERROR, ia.b_2.PROTOCOL_ERROR, e)
                }
                Unit
            }
            17 -> (_target as H4.b_2).g(":memory:")
            18 -> { val tmp = _target as j3.s_2; tmp.a.g(tmp.b) }
            19 -> { (_target as n3.f_2).let { f -> f.lifecycle.a(n3.a_2(f, 0)) } ; Unit }
            20 -> { val q = _target as q_2; (q as r_2).c }
            21 -> {
                val objCol = _target as r1.b_2
                val bc = objCol.c
                val v0 = (bc.value as e_2).a
                // The result is null when the long equals the constant compared here or when e_2.c
                // returns true; only otherwise is renderer.c returned.
                if (v0 == 9205357640488583168L) null
                else if (e_2.c((bc.value as e_2).a)) null
                else {
                    val renderer = objCol.a
                    (bc.value as e_2).a
                    renderer.c
                }
            }
            22 -> { ca.e_2.b(_target as ra.j_2) ; Unit }
            23 -> { ca.e_2.b((_target as y_2).a as Closeable) ; Unit }
            24 -> { val tmp = (_target as ra.f_2).h!!; tmp.d(); Unit }
            25 -> (_target as s1.o_2?)
            26 -> {
                val sl = _target as t0.c_2
                val tmp = sl.a
                val tmp0 = sl.d
                // A null d is rejected with IllegalArgumentException before a.a is called.
                if (tmp0 == null) throw IllegalArgumentException("Value should be initialized")
                tmp.a(sl, tmp0)
            }
            27 -> {
                val col = _target as t0.j_2
                val msgCol = col.c
                if (msgCol != null) {
                    val androidMsg = ma.g_2.i()
                    // The object from ma.g_2.i() is handed to msgCol.c and returned only if it is
                    // not empty afterwards; a null c also yields null.
                    msgCol.c(androidMsg)
                    if (!androidMsg.isEmpty) androidMsg else null
                } else null
            }
            28 -> {
                val holder = _target as t3.g_2
                when {
                    // With a name in b and d set, the name becomes an absolute path under the
                    // no-backup files directory, e.g. b = "x.db" gives that directory plus /x.db;
                    // otherwise b passes through unchanged, null included. Both paths then apply t
                    // as the write-ahead logging flag.
                    holder.b != null && holder.d -> t3.f_2(
                        holder.a, File(holder.a.getNoBackupFilesDir(), holder.b).absolutePath,
                        app.state.L0_2(19), holder.c, holder.e
                    )
                    else -> t3.f_2(holder.a, holder.b, app.state.L0_2(19), holder.c, holder.e)
                }.also { it.setWriteAheadLoggingEnabled(holder.t) }
            }
            else -> {
                val g = _target as ta.g_2
                val cl = g.b
                val ident = g.c
                val paths = ArrayList<Any>()
                // Only file: URLs from the loader's root locations are kept, each converted to a
                // path and passed with c to g9.l_2.
                for (url in Collections.list(cl.getResources(""))) {
                    val entry = if (url.protocol != "file") null
                    else g9.l_2(ident, n6.j_2.k(File(url.toURI())))
                    if (entry != null) paths.add(entry)
                }
                val zips = ArrayList<Any>()
                for (url in Collections.list(cl.getResources("META-INF/MANIFEST.MF"))) {
                    val s = url.toString()
                    // Only manifests inside local jars qualify; a URL without the jar:file: prefix
                    // or without the ! separator is skipped.
                    if (!E9.x_2.Z(s, "jar:file:", false)) continue
                    val bang = E9.q_2.p0(6, s, "!")
                    if (bang == -1) continue
                    // substring(4, bang) drops the jar: prefix and the in-jar path, e.g.
                    // jar:file:/a/b.jar!/META-INF/MANIFEST.MF yields file:/a/b.jar.
                    val zipPath = n6.j_2.k(File(URI.create(s.substring(4, bang))))
                    val handle = ident.H(zipPath)
                    val zipFs = try {
                        // The fixed part of the end of central directory record is 22 bytes, so a
                        // shorter file cannot be a zip; e.g. size 100 starts the scan at offset
                        // 78.
                        var scanOffset = handle.size() - 22
                        if (scanOffset < 0L) {
                            throw IOException("not a zip: size=" + handle.size())
                        }
                        // The scan floor lies 65536 bytes before the first candidate, enough to
                        // pass a comment of the largest 16-bit length; with scanOffset 78 the
                        // floor is max(78 - 65536, 0) = 0.
                        val stopOffset = Math.max(scanOffset - 65536L, 0L)
                        lateinit var record: F_2
                        var commentLength = 0
                        // scan backwards for the end of central directory record
                        while (true) {
                            val source = K3.w_2.I(handle.d(scanOffset))
                            try {
                                if (source.j() == 101010256) {
                                    val diskNumber = source.u().toInt() and 0xffff
                                    val diskWithCentralDir = source.u().toInt() and 0xffff
                                    val entryCount = (source.u().toInt() and 0xffff).toLong()
                                    // Differing per-disk and total entry counts, or a non-zero
                                    // disk number, mean a multi-disk archive, which is rejected.
                                    if (entryCount != (source.u().toInt() and 0xffff).toLong() || diskNumber != 0 || diskWithCentralDir != 0) {
                                        throw IOException("unsupported zip: spanned")
                                    }
                                    source.skip(4L)
                                    // Masking keeps offsets at or above 2^31 positive instead of
                                    // sign-extending into a negative long.
                                    val centralDirOffset = source.j().toLong() and 0xffffffffL
                                    commentLength = source.u().toInt() and 0xffff
                                    record = F_2(entryCount, centralDirOffset, commentLength)
                                    source.x(commentLength.toLong())
                                    break
                                }
                            } finally {
                                source.close()
                            }
                            // No signature at this offset, so the search moves one byte earlier,
                            // since a trailing comment can leave the record anywhere above the
                            // floor.
                            scanOffset -= 1L
                            if (scanOffset < stopOffset) {
                                throw IOException("not a zip: end of central directory signature not found")
                            }
                        }
                        // a zip64 locator, if present, sits just before the end record
                        val locatorOffset = scanOffset - 20
                        // The locator is 20 bytes, so it is looked for only when more than that
                        // many bytes precede the end record.
                        if (locatorOffset > 0L) {
                            K3.w_2.I(handle.d(locatorOffset)).use { locator ->
                                if (locator.j() == 117853008) {
                                    val diskWithCentralDir = locator.j()
                                    val zip64RecordOffset = locator.q()
                                    if (locator.j() != 1 || diskWithCentralDir != 0) {
                                        throw IOException("unsupported zip: spanned")
                                    }
                                    K3.w_2.I(handle.d(zip64RecordOffset)).use { zip64 ->
                                        val signature = zip64.j()
                                        if (signature != 101075792) {
                                            throw IOException(
                                                "bad zip: expected " + ta.b_2.c(101075792) + " but was " + ta.b_2.c(signature)
                                            )
                                        }
                                        // Skips the 8-byte record size and two 2-byte version
                                        // fields to reach the disk numbers.
                                        zip64.skip(12L)
                                        val diskNumber = zip64.j()
                                        val diskWithCentralDir64 = zip64.j()
                                        val entryCount = zip64.q()
                                        if (entryCount != zip64.q() || diskNumber != 0 || diskWithCentralDir64 != 0) {
                                            throw IOException("unsupported zip: spanned")
                                        }
                                        // Skips the 8-byte central directory size; the 64-bit
                                        // count and offset replace the classic values while the
                                        // comment length is kept.
                                        zip64.skip(8L)
                                        val centralDirOffset = zip64.q()
                                        record = F_2(entryCount, centralDirOffset, commentLength)
                                    }
                                }
                            }
                        }
                        val entries = ArrayList<i_2>()
                        // record.c is used as the central directory offset, and ta.b_2.d is called
                        // record.b times on the source opened there.
                        K3.w_2.I(handle.d(record.c)).use { source ->
                            val entryCount = record.b
                            var index = 0L
                            while (index < entryCount) {
                                val entry = ta.b_2.d(source)
                                // A local header offset h that does not lie before the central
                                // directory aborts the whole archive.
                                if (entry.h >= record.c) {
                                    throw IOException("bad zip: local file header offset >= central directory offset")
                                }
                                // Only entries whose a passes n6.k.b are kept; the rest are read
                                // and dropped.
                                if (n6.k.b(entry.a)) {
                                    entries.add(entry)
                                }
                                index += 1L
                            }
                        }
                        I_2(zipPath, ident, ta.b_2.b(entries))
                    } catch (e: Throwable) {
                        if (handle != null) {
                            try {
                                handle.close()
                            } catch (closeError: Throwable) {
                                e.addSuppressed(closeError)
                            }
                        }
                        throw e
                    }
                    // Errors from close are ignored here, so an index that was already built is
                    // kept even if closing fails.
                    try {
                        handle.close()
                    } catch (ignored: Throwable) {
                    }
                    zips.add(g9.l_2(zipFs, ta.g_2.e))
                }
                h9.m_2.w0(zips, paths)
            }
        }
    }
}
