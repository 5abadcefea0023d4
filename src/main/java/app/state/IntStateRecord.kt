/*
 * Snapshot record for one int: create copies the value under a new snapshot id, and assign copies
 * it from another IntStateRecord.
 */
package app.state

import androidx.compose.runtime.snapshots.StateRecord

class IntStateRecord(snapshotId: Long, value: Int) : StateRecord(snapshotId) {
	var value: Int

	init {
		this.value = value
	}

	override fun create(snapshotId: Long): StateRecord {
		return IntStateRecord(snapshotId, this.value)
	}

	override fun assign(other: StateRecord) {
		value = (other as IntStateRecord).value
	}
}
