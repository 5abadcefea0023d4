/*
 * Adapts OutputStream onto either a ChunkSink (mode 0) or a FileOutputStream (mode 1).
 */
package app.datasource

import java.io.FileOutputStream
import java.io.OutputStream

class ForwardingOutputStream private constructor(
    private val mode: Int,
    private val target: Any,
) : OutputStream() {

    constructor(target: ChunkSink) : this(0, target)
    constructor(target: FileOutputStream) : this(1, target)

    /**
     * The wrapped FileOutputStream is never closed here and stays open for its owner; mode 0
     * reaches the base close, which does nothing.
     */
    override fun close() {
        if (mode == 1) return
        super.close()
    }

    override fun flush() {
        if (mode == 1) { fileStream().flush(); return }
        super.flush()
    }

    /**
     * In mode 0 every write ends in ChunkSink.append: a single byte is wrapped in a one-element
     * array, and the base write(ByteArray) forwards to write(b, 0, size).
     */
    override fun write(b: Int) {
        if (mode == 0) {
            write(byteArrayOf(b.toByte()), 0, 1)
            return
        }
        fileStream().write(b)
    }

    override fun write(b: ByteArray) {
        if (mode == 1) { fileStream().write(b); return }
        super.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (mode == 0) { chunkSink().append(b, off, len); return }
        fileStream().write(b, off, len)
    }

    private fun noop() {}
    private fun chunkSink(): ChunkSink = target as ChunkSink
    private fun fileStream(): FileOutputStream = target as FileOutputStream
}
