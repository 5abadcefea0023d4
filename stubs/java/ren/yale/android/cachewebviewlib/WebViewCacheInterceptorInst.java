/*
 * Stand-in for the WebView cache library (ren.yale.android:cachewebviewlib), which no registry
 * serves. This build intercepts no WebView requests, so the stand-in writes nothing into its cache
 * folders; it keeps the settings it is given and clearing its cache empties those folders.
 */
package ren.yale.android.cachewebviewlib;

import android.webkit.WebView;

import java.io.File;

public final class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private WebViewCacheInterceptor.Builder settings;

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        settings = builder;
    }

    /** Nothing is taken from the cache, as no request is intercepted. */
    public void enableForce(boolean force) {
    }

    /** The page itself is loaded by the caller; without interception there is nothing to note. */
    public void loadUrl(WebView webView, String url) {
    }

    public void clearCache() {
        if (settings == null) return;
        delete(settings.cachePath);
        delete(settings.dynamicCachePath);
    }

    private static void delete(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
