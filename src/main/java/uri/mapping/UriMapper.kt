/*
 * Turns request data into another form, chosen by [type]: byte arrays into ByteBuffers, file Uris
 * into Files, resource ids into android.resource Uris, and name-based resource Uris into id-based
 * ones. It returns null when the input does not fit the selected mapping.
 */
package uri.mapping

import Z9.t_2

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri

import e4.m_2

import h4.e_2

import java.io.File
import java.nio.ByteBuffer

/**
 * Maps request data to another form; [type] selects the mapping.
 */
class UriMapper(@JvmField val type: Int) {

    fun map(data: Any?, options: m_2): Any? {
        when (type) {
            // Map from [ByteArray] to [ByteBuffer].
            0 -> return ByteBuffer.wrap(data as ByteArray)

            // Map from a file [Uri] to [File].
            1 -> {
                data as Uri
                if (e_2.c(data)) {
                    return null
                }
                val scheme = data.scheme
                // A Uri with no scheme passes, and "content" gives null.
                if (scheme != null && scheme != ContentResolver.SCHEME_FILE) {
                    return null
                }
                // "/sdcard/a.mp3" passes, a relative path gives null, and "/" gives null because
                // it has no segments.
                if (!data.path.orEmpty().startsWith('/') || data.pathSegments.firstOrNull() == null) {
                    return null
                }
                // A Uri with no scheme becomes File of its whole string; a file Uri uses only its
                // path.
                return if (data.scheme != ContentResolver.SCHEME_FILE) {
                    File(data.toString())
                } else {
                    data.path?.let(::File)
                }
            }

            // Unwrap [t_2].
            2 -> return (data as t_2).h

            // Map from a resource [Int] to [Uri].
            3 -> {
                val resId = (data as Number).toInt()
                val context: Context = options.a
                // An id with no entry gives null instead of throwing.
                try {
                    if (context.resources.getResourceEntryName(resId) == null) {
                        return null
                    }
                } catch (e: Resources.NotFoundException) {
                    return null
                }
                return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$resId")
            }

            // Format a drawable [Uri].
            4 -> {
                data as Uri
                if (data.scheme != ContentResolver.SCHEME_ANDROID_RESOURCE) {
                    return null
                }
                val authority = data.authority
                if (authority.isNullOrBlank() || data.pathSegments.size != 2) {
                    return null
                }
                // Ensure the resource used in the Uri is an integer type.
                val packageName = data.authority.orEmpty()
                // An unknown package makes this throw, and the exception is not caught here.
                val packageResources = options.a.packageManager.getResourcesForApplication(packageName)
                val resourceId = run {
                    val (type, name) = data.pathSegments
                    val id = packageResources.getIdentifier(name, type, packageName)
                    // getIdentifier returns 0 for an unknown name, which fails here with
                    // IllegalStateException.
                    check(id != 0) { "Invalid android.resource URI: $data" }
                    id
                }
                return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://$packageName/$resourceId")
            }

            // Map from [String] to [Uri].
            else -> return Uri.parse(data as String)
        }
    }
}
