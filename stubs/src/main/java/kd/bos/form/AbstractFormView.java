// Stand-in of the host platform: a form or list opened with the plug-ins that the application's
// metadata names for it, firing their events as a user's actions do, and recording what it showed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class AbstractFormView implements IFormView {
    private static final List<String> ENTITY_OPERATIONS = Arrays.asList("save", "submit", "audit", "unaudit");
    public final List<String> tips = new ArrayList<>();
    public final List<String> confirms = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final List<String> updated = new ArrayList<>();
    protected final String entity;
    protected final List<AbstractFormPlugin> plugIns;
    private final Map<String, BasedataEdit> controls = new HashMap<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();

    protected AbstractFormView(String entity, String metadataKey) {
        this.entity = entity;
        plugIns = EntityMetadataCache.loadPlugIns(metadataKey);
        plugIns.forEach(p -> p.setView(this));
    }

    protected void open() {
        plugIns.forEach(p -> p.registerListener(new EventObject(this)));
        plugIns.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    /** The bills an operation runs on. */
    protected abstract DynamicObject[] getDataEntities();

    protected abstract ListSelectedRowCollection getListSelectedData();

    /** A click on a toolbar item, for the plug-ins that listen to it. */
    public void click(String itemKey) {
        ItemClickEvent e = new ItemClickEvent(itemKey);
        plugIns.stream().filter(p -> p.listensTo(itemKey)).forEach(p -> p.itemClick(e));
    }

    /** Runs an operation as its button does; answers the entity operation's result, if one ran. */
    public OperationResult doOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey),
            getListSelectedData());
        plugIns.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = ENTITY_OPERATIONS.contains(operateKey) ? OperationServiceHelper
            .executeOperate(operateKey, entity, getDataEntities(), OperateOption.create()) : null;
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operateKey, result);
        plugIns.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    @Override
    public BasedataEdit getControl(String key) {
        return controls.computeIfAbsent(key, k -> new BasedataEdit());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /**
     * Only records the message in confirms and ignores the options; the platform shows a dialog to
     * the user.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirms.add(message);
    }

    /**
     * Only records the parameter in shownForms; the platform opens the form.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /**
     * Records the value for each key in visible; no control is shown or hidden, as the platform
     * would do.
     */
    @Override
    public void setVisible(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(k -> visible.put(k, value));
    }

    /**
     * Only records the key in updated; the platform refreshes the control.
     */
    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updated.add(key + "#" + row);
    }
}
