package com.lanvaria.tornv2301860.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.GameServer
import java.io.File

/**
 * The start command (README): boots the app under Robolectric with the game server stand-in running,
 * prints the activity in front and saves a PNG of its window. `-Dstart.url=` opens a deep link,
 * `-Dstart.online=false` starts it with no connection.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        GameServer.start()
        val front = AppHost.launch(
            System.getProperty("start.url")?.takeIf { it.isNotEmpty() },
            System.getProperty("start.online") != "false",
        )
        val png = File(System.getProperty("start.png") ?: "target/start.png")
        AppHost.screenshot(front, png)
        println("In front: ${front.javaClass.name}")
        println("Screenshot: ${png.absolutePath}")
    }
}
