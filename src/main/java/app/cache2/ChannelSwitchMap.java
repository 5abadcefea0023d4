/*
 * Builds static ordinal-to-case tables for switches over ChannelType and StorageTarget. Each table
 * is sized to its enum's value count, listed constants map to 1, 2 and 3, and any unlisted ordinal
 * stays 0, which matches no case.
 */
package app.cache2;

import channel.ChannelType;

public abstract class ChannelSwitchMap {
    public static final int[] $SwitchMap$channel$ChannelType;
    public static final int[] $SwitchMap$app$cache2$StorageTarget;

    static {
        int[] typeMap = new int[ChannelType.values().length];
        typeMap[ChannelType.GROUP.ordinal()] = 1;
        typeMap[ChannelType.OPEN.ordinal()] = 2;
        typeMap[ChannelType.FEED.ordinal()] = 3;
        $SwitchMap$channel$ChannelType = typeMap;
        int[] targetMap = new int[StorageTarget.values().length];
        targetMap[StorageTarget.MEMORY.ordinal()] = 1;
        targetMap[StorageTarget.DB.ordinal()] = 2;
        targetMap[StorageTarget.MEMORY_AND_DB.ordinal()] = 3;
        $SwitchMap$app$cache2$StorageTarget = targetMap;
    }
}
