// Stand-in of the host platform: copies data objects.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {
    private OrmUtils() {
    }

    /** A deep copy of the object and its entry rows; clearPk drops the copies' ids. */
    public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPk) {
        // onlyDbProperty is ignored in this stub, so the copy always holds every value, while the
        // platform's clone copies only the properties stored in the database when it is true.
        return obj.copy(clearPk);
    }
}
