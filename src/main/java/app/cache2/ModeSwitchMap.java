/*
 * Maps StorageTarget ordinals to switch case numbers: MEMORY 1, DB 2, MEMORY_AND_DB 3, for
 * switches over that enum.
 */
package app.cache2;

public abstract class ModeSwitchMap {
    public static final int[] $SwitchMap$app$cache2$StorageTarget;

    static {
        int[] map = new int[StorageTarget.values().length];
        map[StorageTarget.MEMORY.ordinal()] = 1;
        map[StorageTarget.DB.ordinal()] = 2;
        map[StorageTarget.MEMORY_AND_DB.ordinal()] = 3;
        $SwitchMap$app$cache2$StorageTarget = map;
    }
}
