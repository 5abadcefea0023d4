/*
 * Snapshot record holding a value of any type; create copies the value into a new record, and
 * assign copies it from another ObjectStateRecord.
 */
package app.state

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.StateRecord

class ObjectStateRecord(snapshotId: Long, value: Any?) : StateRecord(snapshotId) {
	var value: Any?

	init {
		this.value = value
	}

	// The new record always belongs to the current snapshot.
	override fun create(snapshotId: Long): StateRecord {
		// The snapshotId argument is not used.
		return ObjectStateRecord(Snapshot.current.snapshotId, this.value)
	}

	override fun assign(other: StateRecord) {
		value = (other as ObjectStateRecord).value
	}
}
