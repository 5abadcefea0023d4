/* Stand-in for the WebView cache library (ren.yale.android:cachewebviewlib), which no registry serves: its settings. */
package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

public final class WebViewCacheInterceptor {
    /**
     * Collects where the cache is kept; WebViewCacheInterceptorInst.init takes it. Size, timeouts
     * and type concern intercepted requests, which this build has none of.
     */
    public static final class Builder {
        File cachePath;
        File dynamicCachePath;

        public Builder(Context context) {
        }

        public Builder setCachePath(File file) {
            cachePath = file;
            return this;
        }

        public Builder setDynamicCachePath(File file) {
            dynamicCachePath = file;
            return this;
        }

        public Builder setCacheSize(long size) {
            return this;
        }

        public Builder setConnectTimeoutSecond(int seconds) {
            return this;
        }

        public Builder setReadTimeoutSecond(int seconds) {
            return this;
        }

        public Builder setCacheType(CacheType type) {
            return this;
        }
    }
}
