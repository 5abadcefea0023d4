/*
 * Builds an exception whose type is the get-credential DOM exception constant, a slash and
 * errorType.a, passed to g_2 with errorMessage.
 */
package b2

import Z1.g_2

public class b_2 public constructor(
    errorType: a2.a_2,
    errorMessage: String?,
) : g_2(
    errorMessage,
    "$TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/${errorType.a}"
) {
    init {
        require("$TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/${errorType.a}".isNotEmpty()) { "type must not be empty" }
    }

    private companion object {
        private const val TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION"
    }
}
