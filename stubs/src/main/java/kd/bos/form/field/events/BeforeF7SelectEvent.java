// Stand-in of the host platform: an F7 selection list about to open for a field and row.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent {
    private final DynamicProperty property;
    private final int row;
    private final ListShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(DynamicProperty property, int row, ListShowParameter formShowParameter) {
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
