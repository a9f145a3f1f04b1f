// Stand-in of the host platform: saves bills straight to the store, under their own entity.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.save(obj.getDataEntityType().getName(), obj);
        }
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
