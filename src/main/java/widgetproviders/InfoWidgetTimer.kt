package widgetproviders

import android.os.CountDownTimer

/**
 * The info widget's countdown: 90 s, pushing the widget's views again every second (as
 * InfoCountDown does, but cancellable).
 */
class InfoWidgetTimer(private val onTick: () -> Unit) : CountDownTimer(90000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        onTick()
    }

    override fun onFinish() {}
}
