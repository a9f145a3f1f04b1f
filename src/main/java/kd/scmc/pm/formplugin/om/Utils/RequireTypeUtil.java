/*
 * Reloads the saved bill by the model's primary key and copies each billentry row's requiretype
 * back onto the matching form row, then refreshes the billentry grid. Rows are matched by entry
 * primary key, so a form row with no stored match gets null. If no stored bill is found, the model
 * and view are left unchanged. The values are set between beginInit and endInit, followed by an
 * explicit view update.
 */
package kd.scmc.pm.formplugin.om.Utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 需求类型刷新工具
 *
 */
public class RequireTypeUtil {

    private RequireTypeUtil() {
    }

    /**
     * 按分录id把已保存单据的需求类型读回界面，并刷新分录
     */
    public static void updateRequireType(IDataModel model, IFormView view) {
        Object pk = model.getPKValue();
        DynamicObject bill = BusinessDataServiceHelper
                .loadFromCache(new Object[] { pk }, model.getDataEntityType().getName()).get(pk);
        if (bill == null) {
            return;
        }
        Map<Object, Object> requireTypes = new HashMap<>(16);
        for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
            requireTypes.put(entry.getPkValue(), entry.get("requiretype"));
        }
        DynamicObjectCollection entries = model.getEntryEntity("billentry");
        model.beginInit();
        for (int i = 0; i < entries.size(); i++) {
            model.setValue("requiretype", requireTypes.get(entries.get(i).getPkValue()), i);
        }
        model.endInit();
        view.updateView("billentry");
    }
}
