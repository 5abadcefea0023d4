/*
 * Serves as a fixed request descriptor for the M7.a_2 contract. The URL is formatted once at
 * construction from the push-unregister template, and every override returns a constant or that
 * stored value.
 */
package Q7

import L7.l_2

class c_2(type: String, token: String, userId: String?) : M7.a_2 {

    private val a: String? = userId
    /**
     * The template's placeholders are filled in this order: the user id passed through s4.b_2.B
     * (or null when absent), the raw type, then the token passed through s4.b_2.B.
     */
    private val b: String = String.format(
        N7.b_2.USERS_USERID_PUSH_UNREGISTER.publicUrl(),
        userId?.let { s4.b_2.B(it) }, type, s4.b_2.B(token)
    )

    override fun getUrl(): String {
        return b
    }

    override fun b(): Boolean {
        return true
    }

    override fun c(): Boolean {
        return true
    }

    override fun d(): Boolean {
        return true
    }

    override fun e(): Boolean {
        return false
    }

    override fun g(): Map<String, String> {
        return emptyMap()
    }

    override fun h(): String? {
        return null
    }

    override fun i(): Boolean {
        return true
    }

    override fun j(): Boolean {
        return true
    }

    override fun l(): l_2 {
        return l_2.DEFAULT
    }

    override fun a(): String? {
        return a
    }
}
