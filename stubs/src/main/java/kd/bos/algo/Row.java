// Stand-in of the host platform: one flat row of a query, read by the selected field's text.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        return values.getLong(field);
    }

    public Integer getInteger(String field) {
        return values.getInt(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return values.getBigDecimal(field);
    }
}
