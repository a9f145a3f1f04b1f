/*
 * Tells whether an array is null or has no elements; for example, new Object[0] gives true.
 */
package kd.scmc.pm.utils;

/**
 * 通用工具
 *
 */
public class CommonUtils {

    private CommonUtils() {
    }

    /**
     * 数组为null或没有元素
     */
    public static boolean isNull(Object[] objs) {
        return objs == null || objs.length == 0;
    }
}
