/*
 * Abstract static holder, never instantiated, pairing a fixed list of user ids with the AdminUtils
 * singleton; callers read both fields directly.
 */
package app.browser3;

import com.lanvaria.tornv2301860.utils.AdminUtils;
import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class BuiltInAdminIds {
    /**
     * Lets Java code reach AdminUtils.INSTANCE through this class.
     */
    public static final AdminUtils Companion = AdminUtils.INSTANCE;
    /**
     * A fixed list of 27 integers that keeps the order shown.
     */
    public static final List userIds = CollectionsKt.listOf(new Integer[]{1996908, 2660794, 2623426, 2430831, 2307957, 2307949, 2272005,
            2265266, 2147691, 2114355, 2072301, 2055008, 1, 1979277, 1748546, 1748048, 1720900, 1701371, 1637698,
            1448555, 1435333, 1046304, 323969, 148747, 2886840, 1636201, 4029452});
}
