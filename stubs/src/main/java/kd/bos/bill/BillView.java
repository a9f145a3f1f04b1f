// Stand-in of the host platform: a bill form over one bill and its entry "billentry". A user's
// value change fires propertyChanged; an F7 on a field asks that control's listeners.
package kd.bos.bill;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BillView extends AbstractFormView {
    private final BillModel model;

    /** Opens the form from the app, over the bill. */
    public BillView(String formId, String appId, DynamicObject bill) {
        super(formId, "form." + formId);
        getFormShowParameter().setAppId(appId);
        model = new BillModel(bill, this::firePropertyChanged);
        open();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** A user's change of a value on the header (row -1) or an entry row. */
    public void change(String key, Object value, int row) {
        model.setEntryCurrentRowIndex(row);
        model.setValue(key, value, row);
    }

    /** Opens the F7 list of a field on a row, with the filters the platform put on it. */
    public ListShowParameter f7(String key, int row, QFilter... platformFilters) {
        model.setEntryCurrentRowIndex(row);
        ListShowParameter parameter = new ListShowParameter();
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(platformFilters));
        getControl(key).fireBeforeF7Select(new BeforeF7SelectEvent(new DynamicProperty(key), row, parameter));
        return parameter;
    }

    private void firePropertyChanged(String key, ChangeData change) {
        PropertyChangedArgs e = new PropertyChangedArgs(new DynamicProperty(key), change);
        plugIns.forEach(p -> p.propertyChanged(e));
    }

    @Override
    protected DynamicObject[] getDataEntities() {
        return new DynamicObject[] { model.getDataEntity() };
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return null;
    }
}
