/*
 * Reads and writes ProtoMessage values for a StateSerializer, exposing the message's default
 * instance as defaultValue. Reading parses the stream and rethrows a D_2 failure as
 * CorruptedDataException. Writing builds an m_2 over the output with a buffer size taken from
 * message.a(null), has the W_2.c schema for the message class write into it, then calls T() only
 * when h is positive.
 */
package app.wire

import androidx.glance.appwidget.protobuf.D_2
import androidx.glance.appwidget.protobuf.K_2
import androidx.glance.appwidget.protobuf.W_2
import androidx.glance.appwidget.protobuf.m_2
import androidx.glance.appwidget.protobuf.x_2
import java.io.FileInputStream
import java.util.logging.Logger
import storage.CorruptedDataException
import storage.StateSerializer
import streams.WriteStream

object ProtoSerializer : StateSerializer<ProtoMessage> {
    override val defaultValue: ProtoMessage = ProtoMessage.getDefaultInstance()

    override fun readFrom(input: FileInputStream): ProtoMessage {
        return try {
            ProtoMessage.parseFrom(input)
        } catch (exception: D_2) {
            throw CorruptedDataException("Cannot read proto.", exception)
        }
    }

    override fun writeTo(t: ProtoMessage, output: WriteStream) {
        val message: x_2 = t
        val size = message.a(null)
        val logger: Logger = m_2.j
        // The encoder buffer never grows beyond 4096 bytes.
        val bufferSize = if (size > 4096) 4096 else size
        // Example: a size of 300 gives a 300-byte buffer, while 10000 is capped to 4096.
        val encoder = m_2(output, bufferSize)
        val protobuf = W_2.c
        val schema = protobuf.a(message.javaClass)
        val writer = encoder.e
        // When encoder.e is null, a new K_2 built on the encoder is passed instead.
        schema.d(message, writer ?: K_2(encoder))
        if (encoder.h > 0) {
            encoder.T()
        }
    }
}
