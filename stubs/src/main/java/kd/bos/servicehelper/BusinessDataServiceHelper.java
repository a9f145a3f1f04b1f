// Stand-in of the host platform: loads whole bills from the in-memory store, by ids or filters.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        // selectProperties is ignored and whole bills come back, while the platform loads only the
        // named properties.
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return load(type.getName(), "", byIds(ids));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> bills = new LinkedHashMap<>();
        DataStore.load(entity, filters).forEach(bill -> bills.put(bill.getPkValue(), bill));
        return bills;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        return loadFromCache(entity, byIds(ids));
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> bills = DataStore.load(entity, filters);
        return bills.isEmpty() ? null : bills.get(0);
    }

    private static QFilter[] byIds(Object[] ids) {
        return new QFilter("id", "in", Arrays.asList(ids)).toArray();
    }
}
