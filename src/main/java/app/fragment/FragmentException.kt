/*
 * Abstract runtime exception that keeps a reference to its related fragment.
 */
package app.fragment

import androidx.fragment.app.Fragment

abstract class FragmentException(val fragment: Fragment, message: String?) : RuntimeException(
    message
)
