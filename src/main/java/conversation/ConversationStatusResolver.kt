/*
 * Maps a raw status string from JSON onto a `ConversationStatus` constant by scanning every enum
 * value.
 */
package conversation

object ConversationStatusResolver {
    // Unknown values fall back to OPEN.
    fun fromValue(value: String): ConversationStatus {
        val conversationStatuses: Array<ConversationStatus> =
            ConversationStatus.values()
        val length = conversationStatuses.size
        var status: ConversationStatus
        // The scan follows enum declaration order with exact, case-sensitive equality, so the
        // first constant whose value matches wins.
        for (i in 0 until length) {
            status = conversationStatuses[i]
            if (status.value == value) {
                return status
            }
        }
        return ConversationStatus.OPEN
    }
}
