/*
 * Builds an exception whose type is the create-credential DOM exception constant, a slash and
 * errorType.a, passed to d_2 with errorMessage.
 */
package b2

import Z1.d_2

public class a_2(
    errorType: a2.a_2,
    errorMessage: String?,
) : d_2(
    errorMessage,
    "$TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/${errorType.a}",
) {
    init {
        require("$TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/${errorType.a}".isNotEmpty()) { "type must not be empty" }
    }

    private companion object {
        private const val TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION = "androidx.credentials.TYPE_CREATE_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION"
    }
}
