// Stand-in for the chat SDK (com.sendbird.*), which no registry serves: what SendbirdChat.init needs.
package com.sendbird.android.params;

import android.content.Context;

public class InitParams {
    private final String appId;
    private final Context context;
    /**
     * Only stored here: init reads only the app id, so no local cache is kept, unlike the SDK's
     * caching mode.
     */
    private final boolean useCaching;
    private boolean isForeground;

    public InitParams(String appId, Context context, boolean useCaching) {
        this.appId = appId;
        this.context = context;
        this.useCaching = useCaching;
    }

    public String getAppId() {
        return appId;
    }

    public Context getContext() {
        return context;
    }

    public boolean getUseCaching() {
        return useCaching;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public void setForeground(boolean foreground) {
        isForeground = foreground;
    }
}
