// Stand-in of the host platform: the data of a form. A value without a row is the header's when
// the header holds it, else the current entry row's.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    int getEntryCurrentRowIndex(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getDataEntity();

    Object getPKValue();

    MainEntityType getDataEntityType();
}
