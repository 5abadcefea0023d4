package app.widget3

/**
 * Cell counts WidgetHelper.updateVisibility tells apart: 1 and 2 cells hide a row's time and icon,
 * 3 cells hide only the time.
 */
object Status {
    const val ERROR = 1
    const val NETWORK_ERROR = 2
    const val AUTHENTICATE = 3
}
