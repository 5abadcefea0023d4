/*
 * Runs two JavaScript snippets in the page. One collects img sources whose URL contains
 * "/images/", and the other collects script src and link href values containing "/builds/". Each
 * snippet returns a JSON-stringified array. A UrlListCallback parses that array and stores it in
 * the matching ObjectRef, and it leaves the ref unchanged if parsing fails.
 */
package app.browser

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/**
 * The connection ref receives the image URLs, and the visible ref receives the script and
 * stylesheet URLs.
 */
internal class UrlScanner(
    private val webView: WebView,
    private val connection: Ref.ObjectRef<List<String>>,
    private val visible: Ref.ObjectRef<List<String>>,
) {
    /**
     * evaluateJavascript delivers its results asynchronously, so this returns before the refs are
     * filled. Callers have to wait before reading them, and this call has to run on the main
     * thread.
     */
    suspend fun run() {
        // All webView calls must run on the Main thread
        // Extract image URLs
        webView.evaluateJavascript(
            """
            (function() {
                var images = document.getElementsByTagName('img');
                var urls = [];
                for (var i = 0; i < images.length; i++) {
                    if (images[i].src && images[i].src.includes('/images/')) {
                        urls.push(images[i].src);
                    }
                }
                return JSON.stringify(urls);
            })();
            """.trimIndent(),
            UrlListCallback(connection, 0)
        )

        // Extract script and link URLs
        webView.evaluateJavascript(
            """
                (function() {
                    var urls = [];
                    // Get all script tags
                    var scripts = document.getElementsByTagName('script');
                    for (var i = 0; i < scripts.length; i++) {
                        if (scripts[i].src && scripts[i].src.includes('/builds/')) {
                            urls.push(scripts[i].src);
                        }
                    }
                    // Get all link tags (CSS)
                    var links = document.getElementsByTagName('link');
                    for (var i = 0; i < links.length; i++) {
                        if (links[i].href && links[i].href.includes('/builds/')) {
                            urls.push(links[i].href);
                        }
                    }
                    return JSON.stringify(urls);
                })();
            """.trimIndent(),
            UrlListCallback(visible, 1)
        )
    }
}
