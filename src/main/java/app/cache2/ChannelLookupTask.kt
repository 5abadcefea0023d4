/*
 * Loads a channel through the DAO or checks whether the channel table has a row for the URL,
 * depending on kind. After a successful run it stores a post log for the same channel URL in the
 * key-value store.
 */
package app.cache2

import android.database.sqlite.SQLiteDatabase
import app.log.LogTag
import app.log.Logger2
import channel.handler.SqlDaoContext
import listener.ResultListener
import report.PostLog
import store.KeyValueStore
import java.io.IOException

internal class ChannelLookupTask(
    private val channelUrl: String,
    private val kind: Int,
) : DbQuery<SqlDaoContext>, ResultListener {

    /**
     * Kind 0 and any value other than 1 both load the channel. Only kind 1 runs the row-existence
     * query.
     */
    @Throws(IOException::class)
    override fun query2(dao: SqlDaoContext): Any = when (kind) {

        // 채널 URL 로 채널 정보 조회
        0 -> dao.loadChannel(channelUrl)

        // 채널 테이블에 해당 URL 의 행이 있는지 확인
        1 -> {
            Logger2.log(LogTag.DB, ">> BaseChannelDaoImpl::hasChannel(), channelUrl=$channelUrl")
            val cursor = (dao.database as SQLiteDatabase)
                .query("sendbird_channel_table", null, "channel_url = ?", arrayOf(channelUrl), null, null, null)
            // A null cursor counts as no row, and use closes the cursor after counting.
            cursor?.use { it.count > 0 } ?: false
        }

        else -> dao.loadChannel(channelUrl)
    }

    override fun onResult(success: Boolean) {
        if (success) {
            try {
                val postLog = PostLog(channelUrl)
                // The log is stored only when both head and tail are set. Any exception thrown
                // while building or storing it is caught and dropped here.
                if (postLog.head != null && postLog.tail != null) {
                    KeyValueStore.put(postLog.key, postLog.toString())
                }
            } catch (e: Exception) {
            }
        }
    }
}
