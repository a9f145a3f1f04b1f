// Stand-in of the host platform: the rows of an entry collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** Adds an empty row of the collection's type and answers it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    DynamicObjectCollection copy(boolean clearIds) {
        DynamicObjectCollection copy = new DynamicObjectCollection(rowType);
        forEach(row -> copy.add(row.copy(clearIds)));
        return copy;
    }
}
