package app.json

import app.serial.internal.Lazy
import app.serial.internal.ViewState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Created once when this file's class loads; the descriptor is not used afterwards.
private val unquotedLiteralDescriptor = ViewState.descriptor("kotlinx.serialization.json.JsonUnquotedLiteral", Lazy.INSTANCE)

/**
 * Returns a JsonPrimitive unchanged; objects, arrays and other elements throw
 * IllegalArgumentException naming their class.
 */
fun asJsonPrimitive(element: JsonElement): JsonPrimitive {
    val primitive = element as? JsonPrimitive
    if (primitive == null) {
        throw IllegalArgumentException("Element " + element::class + " is not a JsonPrimitive")
    }
    return primitive
}
