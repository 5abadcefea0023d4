/*
 * Reports the held throwable to a Listener wrapped in a SendbirdException, with code 800701 for
 * opcode 0 and 800700 for any other opcode.
 */
package app.tasks

import exceptions.SendbirdException

class ErrorCallbackLambda(
    val opcode: Int,
    val error: Throwable?
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (opcode) {
            0 -> {
                (value as Listener).onError(SendbirdException(
                    800701,
                    error
                ))
            }
            else -> {
                (value as Listener).onError(SendbirdException(
                    800700,
                    error
                ))
            }
        }
    }
}
