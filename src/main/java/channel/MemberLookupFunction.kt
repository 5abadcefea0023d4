/*
 * Looks up key in a GroupChannel's members: case 0 returns the entry or null, and any other index
 * returns whether the key exists. A null key gives null or false without touching the map.
 */
package channel

class MemberLookupFunction(val key: String?, val channel: GroupChannel, val caseIndex: Int) : Function1<Any?, Any?> {

    override fun invoke(any: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                // Get
                key?.let {
                    channel.members[it]
                }
            }

            else -> {
                // containsKey
                if (key != null) {
                    channel.members.containsKey(key)
                } else {
                    false
                }
            }
        }
    }
}
