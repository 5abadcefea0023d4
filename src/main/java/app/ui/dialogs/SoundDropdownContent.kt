/*
 * Fills a dropdown menu with one item per entry in [sounds], in list order, each showing a
 * SoundMenuItemText and clicking a SoundSelectAction. The action is kept in the composer between
 * compositions and built again only when its inputs differ.
 */
package app.ui.dialogs

import G.v_2

import android.content.Context

import app.browser3.AppHelper

import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.model.NotificationViewModel

import app.state.H_2
import app.state.b0_2
import app.state.k
import app.state.l_2

// Dropdown menu content: one item per sound, each remembering its own SoundSelectAction.
class SoundDropdownContent(
    val context: Context,
    val sounds: List<String>,
    val audioPicker: d.l_2<String>,
    val notificationData: NotificationData,
    val viewModel: NotificationViewModel,
    val enabled: Boolean,
    val selectedSound: b0_2<Int>,
    val dropDownExpanded: b0_2<Boolean>,
) : (v_2, l_2, Int) -> Unit {
    override fun invoke(menuScope: v_2, composer: l_2, changed: Int) {
        if ((changed and 0x11) == 16 && (composer as H_2).A()) {
            (composer as H_2).R()
        } else {
            sounds.forEachIndexed { i, sound ->
                val itemText = q0.e_2.e(-1979141320, SoundMenuItemText(sound, enabled), composer)
                val composerImpl = composer as H_2
                composerImpl.Y(543887821)
                // Boolean `or` does not short-circuit, so all six comparisons run on every
                // composition even after one reports a change.
                val inputsChanged = composerImpl.d(i) or composerImpl.h(context) or composerImpl.f(sound) or
                    composerImpl.h(audioPicker) or composerImpl.h(notificationData) or composerImpl.h(viewModel)
                var soundSelectAction = composerImpl.L()
                // A new action is stored when any input changed or L() returns k.a; otherwise the
                // stored instance is reused.
                if (inputsChanged || soundSelectAction == k.a) {
                    // selectedSound and dropDownExpanded are not among the compared inputs, so a
                    // change to them alone keeps the old action.
                    val action = SoundSelectAction(i, context, sound, audioPicker, notificationData, viewModel, selectedSound, dropDownExpanded)
                    composerImpl.j0(action)
                    soundSelectAction = action
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = soundSelectAction as () -> Unit
                composerImpl.p(false)
                d0.d_2.b(itemText, onClick, null, false, null, null, composer, 6)
            }
        }
    }
}
