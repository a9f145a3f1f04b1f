/*
 * Adds one error per change bill that may not take effect. A bill fails when its billstatus
 * differs from StatusEnum.AUDIT's value "C", when cancelstatus is "B", or when activestatus is
 * "B", the value WXPurOrderHelper.updatePurOrder sets after applying a bill. A bill that meets
 * several of these conditions is still reported only once.
 */
package kd.scmc.pm.opplugin.om;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scmc.pm.enums.StatusEnum;

/**
 * 委外订单变更单生效校验器：须已审核、未作废、未生效
 *
 */
public class WXPurorderBillActiveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!StatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))
                    || "B".equals(bill.getString("cancelstatus")) || "B".equals(bill.getString("activestatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更单%1$s未审核、已作废或已生效，不能生效。",
                        "WXPurorderBillActiveValidator_0", "scmc-mm-om"), bill.getString("billno")));
            }
        }
    }
}
