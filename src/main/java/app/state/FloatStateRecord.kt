/*
 * Snapshot record for one float: create copies the value under a new snapshot id, and assign
 * copies it from another FloatStateRecord.
 */
package app.state

import androidx.compose.runtime.snapshots.StateRecord

class FloatStateRecord(value: Float, snapshotId: Long) : StateRecord(snapshotId) {
	var value: Float

	init {
		this.value = value
	}

	override fun create(snapshotId: Long): StateRecord {
		return FloatStateRecord(this.value, snapshotId)
	}

	override fun assign(other: StateRecord) {
		value = (other as FloatStateRecord).value
	}
}
