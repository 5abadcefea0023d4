/*
 * Defines which stat event types each publish-permission key covers, as three entries built with
 * ListUtils2.mapOf.
 */
package app.stats;

import core.LogMessage;

import utils.ArrayUtils;
import utils.CollectionUtils;
import utils.ListUtils2;

public abstract class StatPublishFlags {
    /**
     * The request and websocket events fall under the request log key, both local-cache types
     * under the local cache key, and NOTIFICATION_STATS alone under the notification stats key.
     */
    public static final Object allowFlags = ListUtils2.mapOf(
            new LogMessage("allow_sdk_request_log_publish", ArrayUtils.asList(
                    new StatEventType[]{
                            StatEventType.API_RESULT,
                            StatEventType.WS_CONNECT,
                            StatEventType.WS_DISCONNECT
                    }
            )),
            new LogMessage("allow_sdk_feature_local_cache_log_publish", ArrayUtils.asList(
                    new StatEventType[]{
                            StatEventType.FEATURE_LOCAL_CACHE,
                            StatEventType.FEATURE_LOCAL_CACHE_EVENT,
                    }
            )),
            new LogMessage("allow_sdk_noti_stats_log_publish", CollectionUtils.listOf(
                    StatEventType.NOTIFICATION_STATS
            ))
    );
}
