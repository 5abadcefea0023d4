/*
 * Describes JsonArray to kotlinx.serialization as a list of JSON elements. Element descriptors and
 * optionality are passed to a ListDescriptor built over ElementSerializer.descriptor, while the
 * name, kind, nullability, count and annotations are fixed here.
 */
package app.json

import app.serial.internal.ListDescriptor
import app.serial.kinds.QuadKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind

class JsonArrayDescriptor : SerialDescriptor {

    @JvmField
    val original: ListDescriptor = ListDescriptor(ElementSerializer.descriptor)

    override val serialName: String
        get() = SERIAL_NAME

    override val isNullable: Boolean
        get() = false

    override fun getElementIndex(name: String): Int {
        return original.getElementIndex(name)
    }

    override val elementsCount: Int
        get() = 1

    /**
     * Names are the index as text, so 0 gives "0", without consulting original.
     */
    override fun getElementName(index: Int): String {
        return index.toString()
    }

    override fun getElementAnnotations(index: Int): List<Annotation> {
        // original is still called with the index, but its result is dropped and an empty list is
        // returned.
        original.getElementAnnotations(index)
        return emptyList()
    }

    override val annotations: List<Annotation>
        get() = emptyList()

    override val kind: SerialKind
        get() = QuadKind.VARIANT_B

    override fun getElementDescriptor(index: Int): SerialDescriptor {
        return original.getElementDescriptor(index)
    }

    override fun isElementOptional(index: Int): Boolean {
        return original.isElementOptional(index)
    }

    override val isInline: Boolean
        get() = false

    /**
     * INSTANCE is one shared descriptor.
     */
    companion object {
        @JvmField
        val INSTANCE = JsonArrayDescriptor()

        const val SERIAL_NAME = "kotlinx.serialization.json.JsonArray"
    }
}
