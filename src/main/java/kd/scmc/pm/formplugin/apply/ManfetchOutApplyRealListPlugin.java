/*
 * Validates the bills selected in the outsourcing application list before quota ordering and, when
 * they pass, opens om_quotaorder_opr for all of them. beforeDoOperation reacts only to "omquota"
 * with a non-empty selection. omquotaBeforeDo then runs its checks in order: the distinct-bill
 * count limit, one query of the bills' status, number, type and org, matching org and bill type,
 * and an audited, not-closed status for every bill. The first failing stage shows a message and
 * returns without opening the form. showQuotaPushOrderForm passes the shared org, the shared bill
 * type and the id list.
 */
package kd.scmc.pm.formplugin.apply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

/**
 * @Description 工序委外申请支持配额下单，列表插件
 */
public class ManfetchOutApplyRealListPlugin extends AbstractListPlugin {
    
    /**
     * This is the maximum number of distinct selected bill ids. With 10,000 the check passes, and
     * with 10,001 a tip is shown.
     */
    private static final int SETTLEMAXBILLCOUNT = 10000;
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        
        // 判断是否选择单据
        if (args.getListSelectedData() == null || args.getListSelectedData().size() == 0) {
            return;
        }
        
        switch (operateKey) {
            case "omquota":
                omquotaBeforeDo(args);
                break;
            default:
                break;
        }
        
    }

    /**
     * @description: 执行配额下单之前要做的准备和检查
     */
    private void omquotaBeforeDo(BeforeDoOperationEventArgs args) {
        
        // 收集选中单据的主键
        Set<Long> purApplybillids = new HashSet<Long>(16);
        // The set removes duplicates, so a bill that appears on several selected rows counts once
        // toward the limit.
        for (ListSelectedRow listSelectedRow : args.getListSelectedData()) {
            purApplybillids.add((Long)listSelectedRow.getPrimaryKeyValue());
        }
        
        // 检查单据数量是否超过上限
        if(purApplybillids.size() > SETTLEMAXBILLCOUNT) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("配额下单单据数量超过10000，请重新选择。", "ManfetchOutApplyRealListPlugin_0", "scmc-mm-om", new Object[0]));
            return;
        }
        
        // 取选中单据的基础数据
        QFilter pkFilter = new QFilter("id", "in", purApplybillids);
        // The query returns flat rows in which org and billtype come back as id values, so they
        // are cast to Long below.
        DynamicObjectCollection purApplyBills = QueryServiceHelper.query("pm_outapplybill", "billstatus,closestatus,billno,billtype,org", new QFilter[] {pkFilter});
        
        // 判空
        if (purApplyBills == null || purApplyBills.size() == 0) {
            // If none of the selected ids match a bill, nothing is checked or opened.
            return;
        }
        
        // 检查组织和单据类型是否一致
        DynamicObject oneBill = purApplyBills.get(0);
        // A missing org or bill type is mapped to 0, so equals can compare it. Two bills that both
        // lack an org therefore count as the same org.
        Long firstOrgId = oneBill.get("org") == null ? 0L : (Long)oneBill.get("org");
        Long firstBillTypeId = oneBill.get("billtype") == null ? 0L : (Long)oneBill.get("billtype");
        // The first bill is compared with itself as well. The loop returns on the first bill whose
        // org or bill type differs.
        for(DynamicObject bill : purApplyBills) {
            Long currentOrgId = bill.get("org") == null ? 0L : (Long)bill.get("org");
            Long currentBillTypeId = bill.get("billtype") == null ? 0L : (Long)bill.get("billtype");
            if (currentOrgId == null 
                    || currentBillTypeId == null
                    || !firstBillTypeId.equals(currentBillTypeId) 
                    || !firstOrgId.equals(currentOrgId)) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请选择“申请组织”和“单据类型”均相同的工序委外申请单。", "ManfetchOutApplyRealListPlugin_1",
                                "scmc-mm-om", new Object[0]));
                
                return;
            }
        }
        
        // 配额下单校验，可在此处添加校验
        List<String> errorList = new ArrayList<String>();
        // Every bill is checked before any message is shown, so all the ineligible bill numbers
        // appear together.
        for (DynamicObject bill : purApplyBills) {
            String billStatus = bill.getString("billstatus");
            String closeStatus = bill.getString("closestatus");
            String billNo = bill.getString("billno");
            if (!StatusEnum.AUDIT.getValue().equals(billStatus)
                    || BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
                errorList.add(String.format(
                        ResManager.loadKDString("单据%1$s：不符合配额下单条件。",
                                "ManfetchOutApplyRealListPlugin_2", "scmc-mm-om", new Object[0]),
                        billNo));
            }
        }
        // 不符合条件的单据
        if (errorList.size() > 0) {
            // toString gives "[m1, m2]". The strip call removes the brackets and replace removes
            // the commas, which leaves "m1 m2" in one confirm box.
            this.getView().showConfirm(StringUtils.strip(errorList.toString(), "[]").replace(",", ""),
                    MessageBoxOptions.None);
            return;
        }
        
        // 调用生成配额下单子界面
        showQuotaPushOrderForm(firstOrgId, firstBillTypeId, purApplybillids);
        
    }
    
    /*-
	 * @Description : 调用生成配额下单的列表界面
	 */
	private void showQuotaPushOrderForm(Long firstOrgId, Long firstBillTypeId, Set<Long> billIds) {
	    
	    // The ids are copied from the set into a list, so the order the quota form receives is not
	    // the order of selection.
	    Map<String, Object> param = new HashMap<String, Object>(3);
	    param.put("org", firstOrgId);
	    param.put("billtype", firstBillTypeId);
	    param.put("ispurapplybill", Boolean.TRUE);
	    // 获取选中单据主键，赋值给列表
	    param.put("billids", new ArrayList<Long>(billIds));
	    
	    FormShowParameter quotaPushOrderForm = new FormShowParameter();
	    quotaPushOrderForm.setFormId("om_quotaorder_opr");
	    quotaPushOrderForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    quotaPushOrderForm.setCustomParams(param);
        this.getView().showForm(quotaPushOrderForm);
	}
	
}
