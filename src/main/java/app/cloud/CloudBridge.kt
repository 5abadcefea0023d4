/*
 * Holds process-wide cloud bridge state in a companion object; configure replaces credentials and
 * starts a fresh event list, and must run before transformedEvents is read.
 */
package app.cloud

abstract class CloudBridge {
    companion object {
        var credentials: CloudBridgeCredentials? = null
        lateinit var transformedEvents: MutableList<Any>
        val SUCCESS_CODES: HashSet<Int> = hashSetOf(200, 202)
        val RETRY_CODES: HashSet<Int> = hashSetOf(503, 504, 429)
        var retries = 0

        fun configure(datasetID: String, url: String, accessKey: String) {
            credentials = CloudBridgeCredentials(datasetID, url, accessKey)
            transformedEvents = ArrayList()
        }
    }
}
