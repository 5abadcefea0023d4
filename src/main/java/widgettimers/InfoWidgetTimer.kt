package widgettimers

import android.os.CountDownTimer

/**
 * The one info widget countdown running, shared by all instances.
 */
object InfoWidgetTimer {
    @JvmStatic
    var countDownTimer: CountDownTimer? = null
}
