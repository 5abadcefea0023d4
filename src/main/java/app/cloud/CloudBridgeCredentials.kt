/*
 * Immutable holder for a dataset ID, endpoint URL and access key.
 */
package app.cloud

data class CloudBridgeCredentials(
    val datasetID: String,
    val cloudBridgeURL: String,
    val accessKey: String
)
