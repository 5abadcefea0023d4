/*
 * Stand-in for the WebView cache library (ren.yale.android:cachewebviewlib), which no registry
 * serves. This build intercepts no WebView requests, so the stand-in caches nothing and clearing
 * its cache has nothing to remove.
 */
package ren.yale.android.cachewebviewlib;

public final class WebViewCacheInterceptorInst {
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptorInst() {
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void clearCache() {
    }
}
