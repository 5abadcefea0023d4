/*
 * A Function1 whose behavior depends on caseIndex, working on a payload JSON and a GroupChannel.
 * Case 0 replaces the channel's member map with the payload's members array when present and
 * recomputes both counts from it. Explicit member_count and joined_member_count then override
 * those counts. It returns Unit only when joined_member_count is present, otherwise null. Any
 * other index writes the channel's members back into payload as a JSON array.
 */
package channel

import com.google.gson.JsonObject
import extensions.getIntOrNull
import extensions.getJsonArrayOrNull
import gsonext.asJsonObjectOrNull
import member.ChannelCache
import member.UpdateMode
import serialization.toJsonArray

class MemberListParser(val payload: JsonObject, val channel: GroupChannel, val caseIndex: Int) :
    Function1<Any?, Unit?> {

    override fun invoke(any: Any?): Unit? {
        return when (caseIndex) {
            0 -> {
                // Store members to cached channel
                var parsed: Unit? = null
                val channel = channel
                // Array entries that are not JSON objects are skipped.
                payload.getJsonArrayOrNull("members")?.let { memberList ->
                    val memberJsonList = memberList.mapNotNull { node ->
                        node.asJsonObjectOrNull()
                    }
                    val cache = memberJsonList.map { json ->
                        ChannelCache(channel.context, json)
                    }
                    val members = channel.members
                    cache.map {
                        Pair(it.info.userId, it)
                    }.let {
                        // Clearing first drops members missing from the payload; if two entries
                        // share a userId, the later one wins.
                        members.clear()
                        members.putAll(it)
                    }
                    channel.memberCount = members.size
                    channel.joinedMemberCount = members.values.count { it.state == UpdateMode.JOINED }
                }
                // Explicit counts win over computed ones: 3 listed members with member_count 40
                // leave memberCount at 40.
                payload.getIntOrNull("member_count")?.let {
                    channel.memberCount = it
                }
                payload.getIntOrNull("joined_member_count")?.let {
                    channel.joinedMemberCount = it
                    parsed = Unit
                }
                parsed
            }

            else -> {
                // Overwrites any existing members key in payload.
                payload.add("members", channel.members.values.map { it.toJson() }.toJsonArray())
                Unit
            }
        }
    }
}
