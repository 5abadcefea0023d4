/*
 * Finds an owner object for a composer: a value provided under OWNER_KEY wins; otherwise it walks
 * from the view read through N_2.f up its parents until one carries a d_2 under the
 * view_tree_view_model_store_owner tag, returning null if none does. Each path brackets its work
 * with its own Y number and p(false).
 */
package app.ui.viewtree

import A4.x_2
import X0.N_2
import Z.g1_2
import Z2.d_2
import android.view.View
import com.lanvaria.tornv2301860.R
import app.state.H_2
import app.state.l_2
import app.state.u_2

object ViewTreeOwnerLookup {
    @JvmField
    val OWNER_KEY: u_2 = u_2(g1_2(5))

    @JvmStatic
    fun findViewTreeOwner(composer: l_2): d_2? {
        val impl = composer as H_2
        val local = impl.j(OWNER_KEY) as d_2?
        if (local != null) {
            impl.Y(950834231)
            impl.p(false)
            return local
        }

        impl.Y(950836184)
        var view: View? = impl.j(N_2.f) as View
        var owner: d_2? = null
        // walk up the view tree until a view carries the owner tag
        while (view != null) {
            val tag = view.getTag(R.id.view_tree_view_model_store_owner)
            if (tag is d_2) {
                owner = tag
                break
            }
            val parent = x_2.t(view)
            view = parent as? android.view.View
        }
        impl.p(false)
        return owner
    }
}
