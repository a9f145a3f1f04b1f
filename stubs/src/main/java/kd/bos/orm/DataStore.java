// Stand-in of the host platform: the database, one in-memory store per JVM (entity name -> bills
// by id). Saving gives ids to new bills and entry rows, numbers rows' seq from 1 where unset and
// keeps copies; loading answers copies, so nothing changes here unless it is saved.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<String, DynamicObject>> BILLS = new HashMap<>();

    private DataStore() {
    }

    public static synchronized void clear() {
        BILLS.clear();
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(BILLS.keySet());
    }

    /** Gives ids to the object and its entry rows where they have none, and numbers the rows. */
    public static void prepare(DynamicObject obj) {
        if (obj.getLong("id") == 0) {
            obj.set("id", ID.genLongId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    prepare(row);
                    if (row.getInt("seq") == 0) {
                        row.set("seq", ++seq);
                    } else {
                        seq = row.getInt("seq");
                    }
                }
            }
        }
    }

    public static synchronized void save(String entity, DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            prepare(obj);
            BILLS.computeIfAbsent(entity, e -> new LinkedHashMap<>()).put(obj.getString("id"), obj.copy(false));
        }
    }

    /** Copies of the bills of which one flat row meets all the filters. */
    public static synchronized List<DynamicObject> load(String entity, QFilter... filters) {
        List<String> properties = properties(new ArrayList<>(), filters);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : bills(entity)) {
            if (flatten(bill, properties).stream().anyMatch(row -> test(row, filters))) {
                bills.add(bill.copy(false));
            }
        }
        return bills;
    }

    /**
     * Flat rows over the selected fields: one row per element of the entry collection that the
     * fields go through (one row when it is empty); a reference reads as its id.
     */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<String> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            selected.add(field.trim());
        }
        List<String> properties = properties(new ArrayList<>(selected), filters);
        DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject bill : bills(entity)) {
            for (Function<String, Object> row : flatten(bill, properties)) {
                if (test(row, filters)) {
                    DynamicObject flat = result.addNew();
                    for (String field : selected) {
                        Object value = row.apply(field);
                        flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                }
            }
        }
        return result;
    }

    private static List<DynamicObject> bills(String entity) {
        return new ArrayList<>(BILLS.getOrDefault(entity, Collections.emptyMap()).values());
    }

    /** The given properties and those the filters read. */
    private static List<String> properties(List<String> properties, QFilter[] filters) {
        for (QFilter filter : filters) {
            properties.addAll(filter.getProperties());
        }
        return properties;
    }

    private static boolean test(Function<String, Object> row, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(f -> f.test(row));
    }

    private static List<Function<String, Object>> flatten(DynamicObject bill, List<String> properties) {
        String entry = properties.stream().map(p -> p.split("\\.")[0])
            .filter(p -> bill.get(p) instanceof DynamicObjectCollection).findFirst().orElse(null);
        List<DynamicObject> rows = new ArrayList<>();
        if (entry != null) {
            rows.addAll(bill.getDynamicObjectCollection(entry));
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        String prefix = entry + ".";
        List<Function<String, Object>> flat = new ArrayList<>();
        for (DynamicObject row : rows) {
            flat.add(p -> !p.toLowerCase().startsWith(prefix.toLowerCase()) ? bill.get(p)
                : row == null ? null : row.get(p.substring(prefix.length())));
        }
        return flat;
    }
}
