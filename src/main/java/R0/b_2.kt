/*
 * Keeps two d_2-typed values and a long. The no-argument constructor makes fresh d_2 instances,
 * while the Parcel constructor fills them with other types.
 */
package R0

import android.os.Parcel

class b_2 {

    val b: Any

    val c: Any

    var a: Long = 0

    constructor() {
        val strategy = c_2.Lsq2
        b = d_2()
        c = d_2()
    }

    constructor(parcel: Parcel) {
        // Reads must follow the writer's order: length, bytes, string, long.
        val childCount = parcel.readInt()
        val children = ByteArray(childCount)
        parcel.readByteArray(children)
        b = children
        c = parcel.readString()!!
        a = parcel.readLong()
    }

    // The second argument packs two floats: high 32 bits go to b, low 32 bits to c
    fun a(timestamp: Long, weight: Long) {
        // For example, 0x3F800000_40000000 splits into 1.0f for payloadWeight and 2.0f for
        // tagWeight.
        val payloadWeight = java.lang.Float.intBitsToFloat((weight shr 32).toInt())
        val tagWeight = java.lang.Float.intBitsToFloat(weight.toInt())

        (b as d_2).a(
            payloadWeight, timestamp)
        (c as d_2).a(tagWeight, timestamp)
    }
}
