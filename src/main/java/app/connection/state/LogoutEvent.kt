/*
 * Logout event that carries its DisconnectReason.
 */
package app.connection.state

import app.loader.SectionLoader
import app.net.socket.DisconnectReason

class LogoutEvent(val reason: DisconnectReason) : SectionLoader()
