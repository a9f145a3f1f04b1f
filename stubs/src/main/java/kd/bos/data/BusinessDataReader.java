// Stand-in of the host platform: fills in the references of bills. References here are held as
// whole objects already, so there is nothing left to load.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
