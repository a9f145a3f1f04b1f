/*
 * Test helpers that build, save, load and run operations on bills. bill, ref and row create
 * objects and fill them through set from alternating name/value pairs. save and load go through
 * the save service and the cache load. operate runs a named operation with default options, and
 * messages flattens its result into text for assertions.
 */
package kd.scmc.pm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Builds bills in the stand-in host's store and runs operations on them, for the tests.
 */
public final class Bills {

    private Bills() {
    }

    /** A new bill of the entity with the given name/value pairs. */
    public static DynamicObject bill(String entity, Object... values) {
        return set(ORM.create().newDynamicObject(entity), values);
    }

    /** A reference (base data) with its id and the given name/value pairs. */
    public static DynamicObject ref(long id, Object... values) {
        // A reference is an object of entity "ref" with its id set first. Further pairs add fields
        // such as number and name, as the operation records in the tests do.
        return set(bill("ref", "id", id), values);
    }

    /** A new row of the bill's entry collection. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        return set(bill.getDynamicObjectCollection(entry).addNew(), values);
    }

    /**
     * Values alternate name and value: set(o, "a", 1, "b", 2) sets a to 1 and b to 2. An odd count
     * throws ArrayIndexOutOfBoundsException. The same object is returned, which allows chaining.
     */
    public static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /** Saves the bill under its own entity, giving it ids. */
    public static DynamicObject save(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    /** The stored copy of the bill, or null. */
    public static DynamicObject load(String entity, Object id) {
        // Returns null when the id is not a key of the map that loadFromCache returns.
        return BusinessDataServiceHelper.loadFromCache(new Object[] { id }, entity).get(id);
    }

    /** The first row of the bill's entry collection. */
    public static DynamicObject first(DynamicObject bill, String entry) {
        // Throws IndexOutOfBoundsException when the entry collection has no rows.
        return bill.getDynamicObjectCollection(entry).get(0);
    }

    public static OperationResult operate(String operateKey, String entity, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(operateKey, entity, objs, OperateOption.create());
    }

    /** The result's message and its errors and warnings, one a line. */
    public static String messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        // The overall message comes first and only when present, followed by each error or
        // validation message in order; a message plus two errors gives three lines.
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        return String.join("\n", messages);
    }
}
