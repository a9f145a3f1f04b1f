/*
 * Drives the outsourcing application bill form in four ways. It checks and launches quota
 * ordering, filters and fills the linked-operation entry field, and hands submit off to
 * RequireTypeUtil.updateRequireType. beforeDoOperation cancels "omquota" unless the bill is
 * audited and not closed. If it is not cancelled, afterDoOperation opens the om_quotaorder_opr
 * form in a new tab for this one bill. registerListener hooks the manftechentryid picker, and
 * beforeF7Select limits it to operations of the row's work order entry. propertyChanged loads the
 * chosen operation records in one batch and copies their plan sequence, number, code, description
 * and name onto each changed row.
 */
package kd.scmc.pm.formplugin.apply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;
import kd.scmc.pm.formplugin.om.Utils.RequireTypeUtil;

/**
 * @Description 工序委外申请支持配额下单，单据插件
 */
public class ManfetchOutApplyRealBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		// The listener is attached only when the control exists on the current layout, so a layout
		// without the field does not fail here.
		BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("manftechentryid");
		if(basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		// The quota form is opened here, after the operation runs. The eligibility check lives in
		// beforeDoOperation, which can cancel "omquota" before it gets this far.
		switch (operateKey) {
			case "omquota":
				showQuotaPushOrderForm();
				break;
			case "submit":
				RequireTypeUtil.updateRequireType(this.getModel(), this.getView());
				break;
			default:
				break;
		}
	}
		
    /*-
	 * @Description : 调用生成配额下单的列表界面
	 */
	private void showQuotaPushOrderForm() {
	    
	    // The org and bill type must both be set, because their primary keys are read directly
	    // below.
	    IDataModel model = this.getModel();
	    
	    // 传当前单据的组织
	    DynamicObject dataOrg = (DynamicObject)model.getValue("org");
	    
	    // 单据类型
	    DynamicObject dataBillType = (DynamicObject)model.getValue("billtype");
	    
	    // The quota form is sent the same keys as the list plugin: org, billtype, ispurapplybill
	    // and billids. Here billids holds only the current bill's id.
	    Map<String, Object> param = new HashMap<String, Object>(3);
	    param.put("org", dataOrg.getPkValue());
	    param.put("ispurapplybill", Boolean.TRUE);
	    param.put("billtype", dataBillType.getPkValue());
	    // 获取当前单据主键，赋值给列表
	    param.put("billids", Collections.singletonList((Long)model.getValue("id")));
	    
	    // Opens om_quotaorder_opr as a new main tab, with the map above as its custom parameters.
	    FormShowParameter quotaPushOrderForm = new FormShowParameter();
	    quotaPushOrderForm.setFormId("om_quotaorder_opr");
	    quotaPushOrderForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    quotaPushOrderForm.setCustomParams(param);
        this.getView().showForm(quotaPushOrderForm);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		String key = source.getOperateKey();
		switch (key) {
		case "omquota":
			// The values are read from the in-memory model, so unsaved edits on the form count
			// toward the check.
			String billStatus = (String)this.getModel().getValue("billstatus");
			String closeStatus = (String)this.getModel().getValue("closestatus");
			// The bill is eligible only when billstatus equals the audit value and closestatus is
			// not the close value. For example, an audited open bill breaks out and proceeds. A
			// saved but unaudited bill, or an audited closed one, falls through to the tip.
			if (StatusEnum.AUDIT.getValue().equals(billStatus) && !BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
				break;
			}
			String billNo = (String)this.getModel().getValue("billno");
			this.getView()
					.showTipNotification(String.format(
							ResManager.loadKDString("单据%1$s：不符合配额下单条件。",
									"ManfetchOutApplyRealBillPlugin_0", "scmc-mm-om",
									new Object[0]),
							billNo));
			// Cancelling stops the operation, so a bill that fails this check does not reach the
			// quota form.
			args.setCancel(true);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case "manftechentryid":
				manftechentryidBeforeF7Select(e);
				break;
			default:
				break;
		}
	}
	
	/**
	 * @Description : 关联工序分录过滤
	 */
	private void manftechentryidBeforeF7Select(BeforeF7SelectEvent e) {
        
        IDataModel model = this.getModel();
        // The row index is used both to read that row's entry fields and, plus one, in the
        // one-based row number shown to the user.
        int row = e.getRow();
        
        // 取参数
        String orderno = (String)model.getValue("wipordernumber", row);
        // Both work order values are read as strings. If either is null or empty, the picker is
        // cancelled and no filter is built.
        String orderentryseq = (String)model.getValue("wiporderentryseq", row);
        
        // 都为必填项，有值才走取工序信息的逻辑
        if (StringUtils.isEmpty(orderentryseq) || StringUtils.isEmpty(orderno)) {
            this.getView().showTipNotification(String.format(ResManager
                            .loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc",
                                new Object[0]),
                        row + 1));
            e.setCancel(true);
            return;
        }
        
        QFilter qFilter = null;
        // An exact work order entry id is used when the row has one. Otherwise the filter matches
        // the order bill number and the entry sequence together. For example, with no id, order
        // "A1" and sequence "2" give two ANDed conditions, followed by the valid-operation
        // condition.
        Object orderentryid = model.getValue("wiporderentryid", row);
        if (Objects.isNull(orderentryid)) {
            qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
            qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq)); 
        } else {
            qFilter = new QFilter("entrymftentryseq", "=", orderentryid);
        } 
        // 无效工序不能再被使用
        qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // This replaces the picker's list filter with the one built above.
        formShowParameter.getListFilterParameter().setFilter(qFilter); 
	    
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
			case "manftechentryid":
				manftechentryidPropertyChange(e);
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * @Description : 关联工序改变，工序相关信息也跟着变
	 */
	private void manftechentryidPropertyChange(PropertyChangedArgs e) {
		// Works in two passes. The first collects the distinct keys of all new values so that only
		// one cache load is needed. The second fills each changed row from that load.
		ChangeData[] changeSet = e.getChangeSet();
		Set<Object> ids = new HashSet<>(16);
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			if (!Objects.isNull(newValue)) {
				// getPkValue turns either a selected object or a raw key into the same key form
				// that the loaded map uses.
				ids.add(getPkValue(newValue));
			}
		}
		Map<Object, DynamicObject> queryData = new HashMap<>();
		if (!ids.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", ids);
			// With no non-null new values there is nothing to load, and queryData stays an empty
			// map.
			queryData = BusinessDataServiceHelper.loadFromCache("sfc_manftech_f7", qFilter.toArray());
		}
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			// 首先获取要修改的数据
			DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
			if (Objects.isNull(dynamicObject)) {
				getModel().setValue("workproplanseq", null, rowIndex);
				getModel().setValue("workproplanno", null, rowIndex);
				getModel().setValue("workpronumber", null, rowIndex);
				getModel().setValue("workproexp", null, rowIndex);
				getModel().setValue("workproname", null, rowIndex);
			}else {
				// The operation reference may be absent. In that case only the number and name
				// fields are set to null, and the other three are still copied.
				DynamicObject oproperation = dynamicObject.getDynamicObject("oproperation");
		        getModel().setValue("workproplanseq", dynamicObject.get("oprparent"), rowIndex);
		        getModel().setValue("workproplanno", dynamicObject.get("oprno"), rowIndex);
		        getModel().setValue("workpronumber", oproperation == null ? null : oproperation.getString("number"), rowIndex);
		        getModel().setValue("workproexp", dynamicObject.get("oprdescription"), rowIndex);
		        getModel().setValue("workproname", oproperation == null ? null : oproperation.getString("name"), rowIndex);
			}
		}
	}
	
	/**
	 * Returns the primary key of a DynamicObject. Any other input, including null, is returned
	 * unchanged.
	 */
	private Object getPkValue(Object newValue) {
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		return newValue;
	}
	
}
