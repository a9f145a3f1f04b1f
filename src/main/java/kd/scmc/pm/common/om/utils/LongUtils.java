/*
 * Returns true only when the value's string form parses to a nonzero long. A null value gives
 * false, and text such as "abc" or "1.5" throws NumberFormatException.
 */
package kd.scmc.pm.common.om.utils;

import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class LongUtils {

    private LongUtils() {
    }

    public static boolean isValidLong(final Object obj) {
        if (Objects.isNull(obj)) {
            return false;
        }
        Long temp = Long.valueOf(obj.toString());
        return temp != 0;
    }
}
