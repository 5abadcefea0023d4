/*
 * Holds the JSON configuration and serializers module and decodes text into values with a given
 * KSerializer.
 */
package app.json

import app.dispatch.CommandDispatcher
import app.message2.PendingMessageStore
import descriptors.ModuleDescriptor
import jsonparser.DecodeMode
import jsonparser.JsonObjectDecoder
import jsonparser.JsonTextReader
import kotlinx.serialization.KSerializer
import modules.SerialNothing

abstract class JsonFormat(
    @JvmField val config: PendingMessageStore,
    @JvmField val serializersModule: ModuleDescriptor,
) {

    @JvmField
    val stack: CommandDispatcher = CommandDispatcher(2)

    /**
     * Decodes one top-level value in OBJ mode, then requires the reader to be at the end. Any
     * further token makes reader.fail report the character just before the reader's position.
     */
    fun decodeFromString(string: String, deserializer: KSerializer<*>): Any? {
        val reader = JsonTextReader(string)
        val result = JsonObjectDecoder(this, DecodeMode.OBJ, reader, deserializer.descriptor).decode(deserializer)
        // 10 marks the end of input
        if (reader.nextToken() != 10) {
            reader.fail("Expected EOF after parsing, but had " + string[reader.position - 1] + " instead")
        }
        return result
    }

    companion object {
        @JvmField
        val DEFAULT: Default = Default(PendingMessageStore(false, DiscriminatorMode.POLYMORPHIC), SerialNothing.EMPTY)
    }
}
