/*
 * Saves one browser history entry through the owning tab's database DAO via insertAndCleanup.
 */
package app.browser

import com.lanvaria.tornv2301860.database.entity.BrowserHistory

internal class HistoryInsertTask(
    private val owner: TornWebViewClient,
    private val history: BrowserHistory,
) {
    suspend fun run() {
        owner.browserTab.appDatabase.browserHistoryDao().insertAndCleanup(history)
    }
}
