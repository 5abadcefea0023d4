/*
 * Maps KeyType ordinals to switch case numbers: MESSAGE_COLLECTION_ACCESSED_AT 1 and CUSTOM 2; any
 * other key type stays 0.
 */
package app.cache2;

import app.keys.KeyType;

public abstract class TypeSwitchMap {
    public static final int[] $SwitchMap$app$keys$KeyType;

    static {
        int[] map = new int[KeyType.values().length];
        map[KeyType.MESSAGE_COLLECTION_ACCESSED_AT.ordinal()] = 1;
        map[KeyType.CUSTOM.ordinal()] = 2;
        $SwitchMap$app$keys$KeyType = map;
    }
}
