// Stand-in of the host platform: a data object holding its values by property name, compared
// without case. Getters follow dotted paths ("billtype.number") and "<prop>_id" reads the id of
// reference <prop>; typed number getters read 0 for a value never set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** The values set on this object, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        // A name that matches nothing gives null in this stub, while the platform's DynamicObject
        // throws for a property its type does not have.
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(toNumber(value).toString());
    }

    public boolean getBoolean(String name) {
        String value = String.valueOf(get(name));
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** The entry collection of that name, created empty on first read. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    /** A deep copy of the values and entry rows; references are shared. */
    public DynamicObject copy(boolean clearIds) {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((k, v) -> copy.values.put(k,
            v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).copy(clearIds) : v));
        if (clearIds) {
            copy.values.remove("id");
        }
        return copy;
    }

    private static Number toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? (Number) value : new BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
