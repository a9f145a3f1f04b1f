// Stand-in of the host platform: a form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;

public interface IFormView {
    IDataModel getModel();

    /**
     * Returns BasedataEdit for any key here; the platform's getControl is generic and gives the
     * control of whatever type the key names.
     */
    BasedataEdit getControl(String key);

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView(String key, int row);
}
