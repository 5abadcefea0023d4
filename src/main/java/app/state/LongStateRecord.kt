/*
 * Snapshot record for one long: create copies the value under a new snapshot id, and assign copies
 * it from another LongStateRecord.
 */
package app.state

import androidx.compose.runtime.snapshots.StateRecord

class LongStateRecord(snapshotId: Long, value: Long) : StateRecord(snapshotId) {
	var value: Long

	init {
		this.value = value
	}

	override fun create(snapshotId: Long): StateRecord {
		return LongStateRecord(snapshotId, this.value)
	}

	override fun assign(other: StateRecord) {
		value = (other as LongStateRecord).value
	}
}
