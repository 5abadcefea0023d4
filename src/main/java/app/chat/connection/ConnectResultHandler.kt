/*
 * Forwards a connect result to a ResultCallback. Whatever value kind holds, the user and exception
 * are passed to callback unchanged.
 */
package app.chat.connection

import app.core.ResultCallback
import app.session2.AuthUser
import app.errors.SendbirdException

class ConnectResultHandler(val callback: ResultCallback, val kind: Int) :
    Function2<AuthUser?, SendbirdException?, Unit> {

    override fun invoke(p1: AuthUser?, p2: SendbirdException?) {
        when (kind) {
            0 -> {
                callback(p1, p2)
            }
            1 -> {
                callback(p1, p2)
            }
            else -> {
                callback(p1, p2)
            }
        }
    }
}
