package flow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

typealias Flow<T> = kotlinx.coroutines.flow.Flow<T>

/**
 * The view models keep their state in a writable state flow and hand out a read-only view of it.
 */
object FlowUtils {
    fun <T> create(value: T): MutableStateFlow<T> = MutableStateFlow(value)

    fun <T> readOnly(flow: MutableStateFlow<T>): StateFlow<T> = flow.asStateFlow()
}
