package http

import org.json.JSONObject

/** Receives a backend answer (null when there is none) and its HTTP status. */
fun interface JsonResultListener {
    fun onJsonResult(json: JSONObject?, status: Int)
}
