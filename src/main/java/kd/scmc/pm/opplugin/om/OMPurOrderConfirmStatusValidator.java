/*
 * Blocks an operation on outsourced orders of the bill type numbered pm_om_purorderbill_POM_S once
 * their confirm status is "B", the state marked as confirmed by the supplier. Each such bill gets
 * an error naming its bill number, and bills of any other type pass.
 */
package kd.scmc.pm.opplugin.om;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 委外订单反审核校验器（校验状态）
 *
 */
public class OMPurOrderConfirmStatusValidator extends AbstractValidator {
    
    @Override
    public void validate() {       
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject de = dataEntity.getDataEntity();        	
            String billtype = de.getString("billtype.number");
            // The bill type is compared by its number, not its id, so other outsourced order types
            // are never blocked by this check.
            if ("pm_om_purorderbill_POM_S".equals(billtype)) {
            	String confirmstatus = de.getString("confirmstatus");
            	if ("B".equals(confirmstatus)) {//供应商已确认
                    String billno = de.getString("billno");
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("委外订单%1$s：供应商已确认，无法反审核。", "OMPurOrderConfirmStatusValidator_0",
                            "scmc-mm-om"), billno));
            	}
            }
            
        }
    }
}
