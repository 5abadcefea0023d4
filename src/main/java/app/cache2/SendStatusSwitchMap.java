/*
 * Maps SendingStatus ordinals to switch case numbers: SUCCEEDED 1, FAILED 2, PENDING 3; any
 * unlisted status stays 0.
 */
package app.cache2;

import app.status.SendingStatus;

public abstract class SendStatusSwitchMap {
    public static final int[] $SwitchMap$app$status$SendingStatus;

    static {
        int[] map = new int[SendingStatus.values().length];
        map[SendingStatus.SUCCEEDED.ordinal()] = 1;
        map[SendingStatus.FAILED.ordinal()] = 2;
        map[SendingStatus.PENDING.ordinal()] = 3;
        $SwitchMap$app$status$SendingStatus = map;
    }
}
