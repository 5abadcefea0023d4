/* Stand-in for the WebView cache library (ren.yale.android:cachewebviewlib), which no registry serves: its cache modes. */
package ren.yale.android.cachewebviewlib;

public enum CacheType {
    NORMAL,
    FORCE
}
