package app.core

import com.google.gson.Gson
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import http.JsonResultListener
import logging.AppLoggerHolder
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores an admin answer of the maintenance task: kind 0 the basic-access key, kind 1 the list of
 * dev servers (as a JSON array string, in the order the response lists them).
 */
class WorkerCallback(val serverRepository: ServerRepository, val kind: Int) : JsonResultListener {
    override fun onJsonResult(json: JSONObject?, status: Int) {
        try {
            when (kind) {
                0 -> serverRepository.setServerPass(json?.getString("key").toString())
                else -> {
                    val servers = json!!.getJSONArray("servers")
                    val serversList = ArrayList<String>()
                    for (i in 0 until servers.length()) {
                        serversList.add(servers.getString(i))
                    }
                    serverRepository.setServerList(Gson().toJson(serversList))
                }
            }
        } catch (e: JSONException) {
            AppLoggerHolder.logger.error(e)
        }
    }
}
