/*
 * Holds one key with a growing list of string values, serialized as a key/value JSON pair.
 * Equality and hashCode use only the key, so two arrays with the same key but different values are
 * equal.
 */
package app.message

import com.google.gson.JsonObject
import collections.hashOf
import jsonutils.toJsonArray

class MessageMetaArray(internal val key: String, value: List<String>) {
    private val _values = value.toMutableList()
    /**
     * Each added item locks this object, the same lock toJson holds while copying the values.
     * Items from concurrent calls can interleave, because the lock is taken per item.
     */
    fun addValues(value: List<String>) {
        for (item in value)
            synchronized(this) { _values.add(item) }
    }

    internal fun toJson(): JsonObject {
        val json = JsonObject()
        json.addProperty("key", key)
        json.add("value", synchronized(this) { _values.toJsonArray() })
        return json
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageMetaArray
        if (key != other.key) return false
        return true
    }

    override fun hashCode(): Int {
        return key.hashOf()
    }

    override fun toString(): String = "MessageMetaArray(key='$key', _value=$_values)"

}
