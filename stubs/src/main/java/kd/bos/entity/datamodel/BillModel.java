// Stand-in of the host platform: the data of a bill form: the bill and its entry "billentry".
// Changes outside beginInit/endInit are reported to the form.
package kd.bos.entity.datamodel;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;

public class BillModel implements IBillModel {
    private final DynamicObject bill;
    private final BiConsumer<String, ChangeData> changed;
    private int currentRow;
    private boolean init;

    public BillModel(DynamicObject bill, BiConsumer<String, ChangeData> changed) {
        this.bill = bill;
        this.changed = changed;
    }

    private int rowOf(String key) {
        return bill.getValues().containsKey(key) ? -1 : currentRow;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, rowOf(key));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity("billentry");
        return row < 0 ? bill.get(key) : row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, rowOf(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        (row < 0 ? bill : getEntryEntity("billentry").get(row)).set(key, value);
        if (!init) {
            changed.accept(key, new ChangeData(row, value));
        }
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    public void setEntryCurrentRowIndex(int row) {
        if (row >= 0) {
            currentRow = row;
        }
    }

    /**
     * The entry key is ignored here: one current row serves every entry, unlike the platform,
     * which tracks the current row of each entry.
     */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRow;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public Object getPKValue() {
        return bill.getPkValue();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName());
    }
}
