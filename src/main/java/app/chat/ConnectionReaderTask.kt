/*
 * Wraps one of two deferred actions as a zero-argument function, picked by the constructor used.
 * Kind 0 passes a FilterEntry to a FilterableItemList's onItemSelected. Kind 1 drives reader
 * against an Http2Connection: reader.d(true, this) must succeed, and then reader.d(false, this) is
 * polled until it returns false.
 */
package app.chat

import ca.e_2
import filter.FilterEntry
import ia.ErrorCode
import ia.Http2Connection
import ia.s_2
import java.io.IOException

class ConnectionReaderTask private constructor(
    private val kind: Int,
    private val first: Any,
    private val second: Any,
) : () -> Any {
    constructor(filterableItemList: FilterableItemList, filterEntry: FilterEntry) : this(0, filterableItemList, filterEntry)
    /**
     * Stores reader in first and connection in second, the reverse of the parameter order, and the
     * else branch of invoke unpacks them the same way.
     */
    constructor(connection: Http2Connection, reader: s_2) : this(1, reader, connection)
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val first = first as FilterableItemList
                val second = second as FilterEntry

                first.onItemSelected?.invoke(second)

                return Unit
            }
            else -> {
                val connection = second as Http2Connection
                val reader = first as s_2
                // Both codes start as INTERNAL_ERROR, and that is what finally reports if
                // something other than an IOException escapes the try.
                var connectionCode = ErrorCode.INTERNAL_ERROR
                var streamCode = connectionCode
                var error: IOException? = null
                try {
                    if (reader.d(true, this) == false) {
                        throw IOException("Required SETTINGS preface not received")
                    }
                    do {
                    } while (reader.d(false, this))
                    connectionCode = ErrorCode.NO_ERROR
                    streamCode = ErrorCode.CANCEL
                } catch (e: IOException) {
                    error = e
                    connectionCode = ErrorCode.PROTOCOL_ERROR
                    streamCode = ErrorCode.PROTOCOL_ERROR
                } finally {
                    // This runs on every exit path, so the connection always gets a code pair.
                    // error stays null unless an IOException was caught.
                    connection.d(connectionCode, streamCode, error)
                    e_2.b(reader)
                }
            }
        }

        return Unit
    }
}
