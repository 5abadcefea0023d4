/*
 * Builds a cache key from a Uri; for android.resource URIs it appends the night-mode bits of the
 * callback's resource configuration, so day and night variants get distinct keys.
 */
package app.cache

import android.content.ContentResolver
import android.net.Uri
import e4.m_2

class UriCacheKeyFactory : CacheKeyFactory {
    override fun key(data: Any, callback: m_2): String {
        val uri = data as Uri
        return if (uri.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            val uriString = uri.toString()
            val night = callback.a.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
            uriString + "-" + night
        } else {
            uri.toString()
        }
    }
}
