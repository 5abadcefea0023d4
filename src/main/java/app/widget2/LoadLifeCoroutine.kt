/*
 * Suspending loader that reads the life Bar from BarWidgetRepository under LIFE_KEY, passing the
 * application context rather than the given one.
 */
package app.widget2

import android.content.Context
import app.widget.BarWidgetRepository
import com.lanvaria.tornv2301860.widgets.data.Bar

class LoadLifeCoroutine(
    private val context: Context
) {
    suspend operator fun invoke(): Bar {
        return BarWidgetRepository.readBar(
            context.applicationContext,
            BarWidgetRepository.LIFE_KEY
        )
    }
}
