/*
 * Handles actions on the purchase-apply bill list. The "trackdown_customer" toolbar item is handed
 * to TrackCustomer with the fixed entity "pm_purapplybill". The "omquota" operation is checked
 * before it runs. The checks take the selected primary keys, cap their count, and query status,
 * org and bill type for those bills. All bills must share one org and bill type, and each must be
 * audited and not closed. If so, the "om_quotaorder_prd" form opens in a new main tab with those
 * ids; a failed check shows a message and returns without opening it.
 */
package kd.scmc.pm.formplugin.apply;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.common.om.botp.TrackCustomer;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

import org.apache.commons.lang3.StringUtils;

public class OutPurApplyBillListPlugin extends AbstractListPlugin {

	/**
	 * Upper limit on distinct selected bills for omquota: 10000 passes, while 10001 shows the tip
	 * and stops.
	 */
	private final static int SETTLEMAXBILLCOUNT = 10000;

	/**
	 * Registering the item key is what makes itemClick receive clicks on "trackdown_customer".
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("trackdown_customer");
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();

		if (StringUtils.equals("trackdown_customer", itemKey)) {
			TrackCustomer track = new TrackCustomer(this.getView(), "pm_purapplybill");
			track.invokeOperation();
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		ListSelectedRowCollection selectedRows = args.getListSelectedData();
		// An absent or empty selection returns before the switch, so omquotaBeforeDo always sees
		// at least one selected row.
		if (selectedRows == null || selectedRows.size() == 0) {
			return;
		}

		switch (operateKey) {
		case "omquota":
			this.omquotaBeforeDo(args);
			break;
		default:
			break;
		}
	}

	private void omquotaBeforeDo(BeforeDoOperationEventArgs args) {
		// The Set drops repeated keys, so the count and the "in" filter use distinct ids. The cast
		// expects every primary key to be a Long.
		Set<Long> purApplybillids = new HashSet<>(16);
		for (ListSelectedRow listSelectedRow : args.getListSelectedData()) {
			purApplybillids.add((Long) listSelectedRow.getPrimaryKeyValue());
		}
		// 选择的单据数量超过一万，不让点击按钮
		if (purApplybillids.size() > SETTLEMAXBILLCOUNT) {
			this.getView().showTipNotification(ResManager.loadKDString("配额下单单据数量超过10000，请重新选择。",
					"ManfetchOutApplyRealListPlugin_0", "scmc-mm-om", new Object[0]));
			return;
		}
		// Only the five listed fields are queried for the selected ids.
		QFilter pkFilter = new QFilter("id", "in", purApplybillids);
		DynamicObjectCollection purApplyBills = QueryServiceHelper.query("pm_purapplybill",
				"billstatus,closestatus,billno,billtype,org", new QFilter[] { pkFilter });

		// If no rows come back for the selected ids, there is nothing to check or open, and the
		// method returns without a message.
		if (purApplyBills == null || purApplyBills.size() == 0) {
			return;
		}

		// 同单据类型同组织成功逻辑
		DynamicObject oneBill = purApplyBills.get(0);

		// The first bill is the reference. A null org or bill type maps to 0, so two bills that
		// both lack an org compare equal.
		Long firstOrgId = oneBill.get("org") == null ? 0L : (Long) oneBill.get("org");
		Long firstBillTypeId = oneBill.get("billtype") == null ? 0L : (Long) oneBill.get("billtype");

		for (DynamicObject bill : purApplyBills) {
			Long currentOrgId = bill.get("org") == null ? 0L : (Long) bill.get("org");
			Long currentBillTypeId = bill.get("billtype") == null ? 0L : (Long) bill.get("billtype");
			// After the ternaries neither current id can be null, so only the two equals checks
			// decide. Example: the first bill has org 100 and type 5; a later bill with org 100
			// and type 6 fails, shows the tip and stops.
			if (currentOrgId != null && currentBillTypeId != null && firstBillTypeId.equals(currentBillTypeId)
					&& firstOrgId.equals(currentOrgId)) {
				continue;
			} else {
				// 选择“申请组织”和“单据类型”均相同的采购申请单
				this.getView().showTipNotification(ResManager.loadKDString("请选择“申请组织”和“单据类型”均相同的采购申请单。",
						"OutPurApplyBillListPlugin_0", "scmc-mm-om", new Object[0]));
				return;
			}
		}

		// Collects one message per bill that is not both audited and not closed, so every failing
		// bill number is reported together.
		List<String> errorList = new ArrayList<>();

		for (DynamicObject bill : purApplyBills) {
			String billStatus = bill.getString("billstatus");
			String closeStatus = bill.getString("closestatus");
			String billNo = bill.getString("billno");

			if (!(StatusEnum.AUDIT.getValue().equals(billStatus)
					&& !BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus))) {
				errorList.add(String.format(
						ResManager.loadKDString("单据%1$s：不符合配额下单条件。", "ManfetchOutApplyRealListPlugin_2",
								"scmc-mm-om", new Object[0]),
						billNo));
			}
		}

		if (errorList.size() > 0) {
			// errorList.toString() gives "[a, b]". Stripping the brackets and removing every comma
			// joins the messages with spaces.
			getView().showConfirm(
					kd.bos.dataentity.utils.StringUtils.strip(errorList.toString(), "[]").replace(",", ""),
					MessageBoxOptions.None);
			return;
		} else {
			// The first bill's org and bill type stand for all bills, since the loop above
			// required them to match.
			showQuotaPushOrderForm(firstOrgId, firstBillTypeId, purApplybillids);
		}

	}

	/**
	 * Passes org, bill type, a TRUE flag for purchase-apply sources, and the ids copied into a
	 * List as custom params to the quota-order form.
	 */
	private void showQuotaPushOrderForm(Long orgId, Long billTypeId, Set<Long> purApplybillids) {
		Map<String, Object> param = new HashMap<>(3);
		param.put("org", orgId);
		param.put("billtype", billTypeId);
		param.put("ispurapplybill", Boolean.TRUE);
		param.put("billids", new ArrayList<>(purApplybillids));
		FormShowParameter quotaPushOrderForm = new FormShowParameter();
		quotaPushOrderForm.setFormId("om_quotaorder_prd");
		quotaPushOrderForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		quotaPushOrderForm.setCustomParams(param);
		this.getView().showForm(quotaPushOrderForm);
	}

}
