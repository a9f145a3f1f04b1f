// Stand-in of the host platform: a list with the bills the user selected.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.AbstractFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends AbstractFormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** Opens the list of the entity with the given bills selected. */
    public ListView(String entity, Object... selectedIds) {
        super(entity, "list." + entity);
        for (Object id : selectedIds) {
            selectedRows.add(new ListSelectedRow(id));
        }
        open();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return selectedRows;
    }

    @Override
    protected DynamicObject[] getDataEntities() {
        Object[] ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
    }

    @Override
    public IDataModel getModel() {
        return null;
    }
}
