package app.core

import org.json.JSONObject

/**
 * The JSON body of an admin push request.
 */
class PushPayload : JSONObject()
