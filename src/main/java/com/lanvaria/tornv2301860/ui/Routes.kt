package com.lanvaria.tornv2301860.ui

/** The navigation destinations of the main screen and of the auth screen's own host. */
sealed class Routes(val route: String) {
    object App : Routes("app")
    object AppNoInternet : Routes("app_no_internet")
    object Auth : Routes("auth")
    object AuthStarter : Routes("auth_starter")
    object AuthLogin : Routes("auth_login")
    object AuthRegistration : Routes("auth_registration")
}
