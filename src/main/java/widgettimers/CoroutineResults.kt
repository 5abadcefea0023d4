package widgettimers

import widgetproviders.InfoWidgetTimer

/**
 * The one info widget countdown running, shared by all instances.
 */
object CoroutineResults {
    @JvmStatic
    var countDownTimer: InfoWidgetTimer? = null
}
