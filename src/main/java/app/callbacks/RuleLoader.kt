/*
 * Decodes a binary rule file into named float tables and renames them through RuleSet.mappings. It
 * builds a RuleSet from them and hands each RuleDescriptor in items its local rule file through a
 * DispatchCallback, first downloading the file with RuleFileTask when a URL is given and the file
 * is missing. query2 instead picks a branch by kind and runs a DbOperation over items inside a
 * transaction on the context's SQLiteDatabase.
 */
package app.callbacks

import android.database.sqlite.SQLiteDatabase
import app.cache2.DbQuery
import app.dao.DbOperation
import app.dao.UserDaoContext
import app.diagnostics.ResponseListener
import app.diagnostics.RuleFileTask
import app.log.LogTag
import app.log.Logger2
import app.ui2.runInTransaction
import channel.handler.SqlDaoContext
import E9.TextCharsets
import O4.ReflectionGuard
import kotlin.jvm.internal.w_2
import n8.DaoContext
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

/**
 * kind selects the query2 branch; items holds RuleDescriptor elements for loadRuleFile and the
 * rows handed to DbOperation for query2.
 */
class RuleLoader(
    val kind: Int,
    val items: ArrayList<*>
) : ResponseListener, DbQuery {

    /**
     * Any failure while decoding, renaming or building the RuleSet leaves nothing to dispatch, so
     * the method ends without notifying any item.
     */
    override fun loadRuleFile(file: File) {
        var tensorMap: HashMap<String, RuleTable>? = null
        if (!ReflectionGuard.isDisabled(RuleStorage::class.java)) {
            try {
                val stream = FileInputStream(file)
                // The buffer is sized from available() and readFully then fills exactly that many
                // bytes.
                val `fun` = stream.available()
                val data = DataInputStream(stream)
                val buffer = ByteArray(`fun`)
                data.readFully(buffer)
                data.close()
                // Layout: a 4-byte little-endian header length, a JSON header mapping each name
                // to its shape, then the little-endian float values of each table in sorted name order.
                if (`fun` >= 4) {
                    val header = ByteBuffer.wrap(buffer, 0, 4)
                    header.order(ByteOrder.LITTLE_ENDIAN)
                    val headerLength = header.getInt()
                    // offset starts at the first float after the header, e.g. a 20-byte header
                    // gives offset 24.
                    var offset = headerLength + 4
                    if (`fun` >= offset) {
                        val json = String(buffer, 4, headerLength, TextCharsets.utf8)
                        val table = JSONObject(json)
                        val names = table.names()
                        val count = names.length()
                        val sorted = arrayOfNulls<String>(count)
                        var i = 0
                        while (i < count) {
                            sorted[i] = names.getString(i)
                            i++
                        }
                        // Table data is stored in sorted name order, so names are sorted before
                        // slices are assigned to them.
                        if (count > 1) {
                            Arrays.sort(sorted)
                        }
                        val loaded = HashMap<String, RuleTable>()
                        var complete = true
                        var index = 0
                        while (index < count) {
                            val key = sorted[index]
                            if (key != null) {
                                val shapeArray = table.getJSONArray(key)
                                val rank = shapeArray.length()
                                val shape = IntArray(rank)
                                // total is the product of the shape, e.g. shape [3, 4] gives 12
                                // floats and 48 bytes; an empty shape gives 1.
                                var total = 1
                                var a = 0
                                while (a < rank) {
                                    val value = shapeArray.getInt(a)
                                    shape[a] = value
                                    total *= value
                                    a++
                                }
                                val byteLength = total * 4
                                val sliceEnd = offset + byteLength
                                // A table running past the end of the buffer marks the file
                                // incomplete, and every table read so far is discarded.
                                if (sliceEnd > `fun`) {
                                    complete = false
                                    break
                                }
                                val slice = ByteBuffer.wrap(buffer, offset, byteLength)
                                slice.order(ByteOrder.LITTLE_ENDIAN)
                                val tableData = RuleTable(shape)
                                slice.asFloatBuffer().get(tableData.values, 0, total)
                                loaded[key] = tableData
                                // Each table's slice starts where the previous one ended.
                                offset = sliceEnd
                            }
                            index++
                        }
                        if (complete) {
                            tensorMap = loaded
                        }
                    }
                }
            } catch (e: Exception) {
                // Exceptions leave tensorMap null; other Throwables are reported to
                // ReflectionGuard and also leave it null.
                tensorMap = null
            } catch (e: Throwable) {
                ReflectionGuard.report(e, RuleStorage::class.java)
            }
        }

        var sets: HashMap<String, RuleTable>? = null
        if (tensorMap != null) {
            val target = HashMap<String, RuleTable>()
            var alias: Map<String?, String?>?
            if (ReflectionGuard.isDisabled(RuleSet::class.java)) {
                alias = null
            } else {
                try {
                    alias = RuleSet.mappings
                } catch (e: Throwable) {
                    ReflectionGuard.report(e, RuleSet::class.java)
                    alias = null
                }
            }
            for ((key, value) in tensorMap) {
                val displayKey = if (alias != null && alias.containsKey(key)) {
                    // A key mapped to a null alias returns from loadRuleFile at once, so no item
                    // is dispatched.
                    alias[key] ?: return
                } else {
                    key
                }
                target[displayKey] = value
            }
            sets = target
        }

        // An exception from the RuleSet constructor yields null, which skips dispatch.
        val set = if (sets != null) {
            try {
                RuleSet(sets)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        if (set != null) {
            for (element in items) {
                val item = element as RuleDescriptor
                val prefix = item.prefix
                // e.g. prefix en and suffix v2 give the file name en_v2_rule inside the rules
                // directory.
                val name = "${prefix}_${item.suffix}_rule"
                val url = item.url
                val target = DispatchCallback(0, item, set)
                val localFile = File(RuleStorage.rulesDirectory(), name)
                // A download starts only when a URL exists and the file is missing; otherwise the
                // callback gets the local file directly, whether or not it exists.
                if (url != null && !localFile.exists()) {
                    RuleFileTask(url, localFile, target).execute()
                } else {
                    target.onFileReady(localFile)
                }
            }
        }
    }


    @Suppress("UNCHECKED_CAST")
    override fun query2(context: DaoContext): Any {
        return when (kind) {
            1 -> {
                val chunkDao = context as SqlDaoContext
                Logger2.logFormatted(LogTag.DB, ">> BaseChannelDaoImpl::deleteAll(), size=${items.size}")
                // Empty items return 0 without opening a transaction.
                return if (items.isEmpty()) {
                    0
                } else {
                    val db = chunkDao.db as SQLiteDatabase
                    val changed = w_2()
                    (runInTransaction(db, (DbOperation(items, changed, chunkDao, 4))) as Number).toInt()
                }
            }

            else -> {
                val userContext = context as UserDaoContext
                // Empty items return an empty list before logging or opening a transaction.
                if (items.isEmpty()) {
                    return emptyList<Any>()
                }
                Logger2.logFormatted(LogTag.DB, ">> UserDaoImpl::upsertAll() count: ${items.size}")
                val results = ArrayList<Any>()
                // results is passed to DbOperation, and whatever the transaction returns is cast
                // to a list and returned.
                return runInTransaction(
                    userContext.db as SQLiteDatabase,
                    DbOperation(items, results, userContext, 0)
                ) as List<Any>
            }
        }
    }
}
