package navigation

import com.lanvaria.tornv2301860.ui.Routes

/** The destination the main screen opens on. */
class StartNavigationRoute(val route: String)

object StartRoute {
    val offline = StartNavigationRoute(Routes.AppNoInternet.route)
    val home = StartNavigationRoute(Routes.App.route)
    val login = StartNavigationRoute(Routes.Auth.route)
}
