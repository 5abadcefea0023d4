/*
 * Loads browsing history from the app database and publishes it to a Compose state as title and
 * shortened-URL pairs, in reversed order, with auth-session entries dropped and duplicate URLs
 * removed.
 */
package app.browser2

import androidx.compose.runtime.MutableState
import com.lanvaria.tornv2301860.database.AppDatabase
import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import com.lanvaria.tornv2301860.model.BrowserViewModel

class HistoryLoader(private val model: BrowserViewModel, private val history: MutableState<List<Pair<String, String>>>) {

    /**
     * This function is suspending, so it must be called from a coroutine; each call replaces the
     * whole state value rather than adding to it.
     */
    suspend fun loadHistory() {
        val newest = AppDatabase.getAppDatabase(model.activity).browserHistoryDao().getAll()
        // newest entries first, without auth-session URLs
        val breached = newest.asReversed().filter { !it.url.contains("sid=Auth") }

        // list unique by URL while preserving order
        val seen = HashSet<String>()
        val unique = ArrayList<BrowserHistory>()

        // HashSet.add returns false for a URL already seen, so only the first occurrence after
        // reversal is kept: URLs a, b, c, b from getAll reverse to b, c, b, a and leave b, c, a.
        breached.forEach { if (seen.add(it.url)) unique.add(it) }
        // Every occurrence of the base URL string is removed, so a URL made of the base followed
        // by /x is stored as /x.
        history.value = unique.map { Pair(it.title, it.url.replace(model.serverService.baseUrl(), "")) }
    }
}
