/*
 * Drives a single purchase-apply bill form. The configured-code F7 lookup is filtered to the row's
 * material, and configured codes are validated on save and submit. omquota preconditions are
 * checked before the operation, and the quota-order form opens after it. When a row's material
 * changes, its configured code is cleared and isredordermate is reset. When the form opens outside
 * app "pm", afterBindData hides toolbar items and, for status "A" bills, forces a fixed bill type
 * and defaults isredordermate on entries of an unsaved bill. Model writes in afterBindData and
 * materialChanged sit between beginInit and endInit and are then pushed to the view with
 * updateView.
 */
package kd.scmc.pm.formplugin.apply;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.common.om.botp.TrackCustomer;
import kd.scmc.pm.enums.BizCloseStatusEnum;
import kd.scmc.pm.enums.StatusEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 委外采购申请单
 *
 */
public class OutPurApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The configuredcode control may be missing from the form, hence the null check.
		// Registering makes beforeF7Select receive its lookups.
		BasedataEdit edit = this.getView().getControl("configuredcode");
		if (edit != null) {
			edit.addBeforeF7SelectListener(this);
		}
		addItemClickListeners("trackdown_customer");
	}

	/**
	 * Reacts to omquota after it runs; beforeDoOperation cancels omquota for bills that fail the
	 * status check.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		switch (operateKey) {
		case "omquota":
			this.showQuotaPushOrderForm();
			break;
		}

	}

	/**
	 * 配额下单下游单据动态表单
	 */
	private void showQuotaPushOrderForm() {
		// org and billtype are dereferenced without checks, so both must be set. The current
		// bill's id becomes a one-element billids list, the same parameter shape the list plugin
		// sends.
		IDataModel model = this.getModel();
		DynamicObject org = (DynamicObject) model.getValue("org");
		DynamicObject billType = (DynamicObject) model.getValue("billtype");
		Map<String, Object> param = new HashMap<>(3);
		param.put("org", org.getPkValue());
		param.put("ispurapplybill", Boolean.TRUE);
		param.put("billtype", billType.getPkValue());
		param.put("billids", Collections.singletonList((Long) model.getValue("id")));
		FormShowParameter quotaPushOrderForm = new FormShowParameter();
		quotaPushOrderForm.setFormId("om_quotaorder_prd");
		quotaPushOrderForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		quotaPushOrderForm.setCustomParams(param);
		this.getView().showForm(quotaPushOrderForm);
	}

	@Override
	public void afterBindData(EventObject e) {
		// The app id from the show parameter picks the branch; when it is "pm", nothing below
		// runs.
		String appId = this.getView().getFormShowParameter().getAppId();
		IBillModel model = (IBillModel) this.getModel();
		// 非pm应用时隐藏按钮
		if (!"pm".equals(appId)) {
			this.getView().setVisible(Boolean.FALSE,
					new String[] { "bar_submitandnew", "bar_quota", "bar_malpurchase", "bar_showmalorder" });
			// Only status "A" bills get the bill type and entry defaults; other statuses only have
			// the buttons hidden.
			if (!"A".equals(model.getValue("billstatus"))) {
				return;
			}
			// Loads the bill type with this fixed number from cache. It replaces the bill's type
			// only when both exist and their primary keys differ.
			QFilter qf = new QFilter("number", "=", "pm_purapplybill_EMS_BT_S");
			DynamicObject billTypeQuery = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype",
					new QFilter[] { qf });

			DynamicObject billtype = (DynamicObject) model.getValue("billtype");
			// Writes inside this init bracket reach the view through the updateView calls after
			// endInit.
			model.beginInit();
			if (ObjectUtils.isNotEmpty(billtype)&&ObjectUtils.isNotEmpty(billTypeQuery)
					&& !billTypeQuery.getPkValue().equals(billtype.getPkValue())) {
				model.setValue("billtype", billTypeQuery);
			}
			// 是否有分录修改了冲销下单
			boolean isEntryChanged = false;
			// 新增场景下,判断是否默认勾选冲销下单
			if (model.getPKValue() == null || StringUtils.equals("0", model.getPKValue().toString())) {
				//默认勾选冲销下单,即isredordermate的值为true
				DynamicObjectCollection billentrys = model.getEntryEntity("billentry");
				for (DynamicObject billentry : billentrys) {
					Object isredordermate = billentry.get("isredordermate");
					Object srcbillentity = billentry.get("srcbillentity");
					// Entries with a source bill are skipped; the entries after them are still
					// defaulted.
					if(srcbillentity != null && StringUtils.isNotBlank(srcbillentity.toString())) {
						continue;//有来源单据的分录不做默认勾选
					}
					// Sets TRUE when the flag is null or false. isEntryChanged records whether the
					// entry grid must be refreshed.
					if (!(isredordermate != null && (Boolean) isredordermate)) {
						// 默认勾选
						billentry.set("isredordermate", Boolean.TRUE);
						isEntryChanged = true;
					}
				}
			}
			model.endInit();
			this.getView().updateView("billtype");

			// The entry grid is refreshed only when at least one entry's flag was set.
			if (isEntryChanged) {
				this.getView().updateView("billentry");
			}
			// 显示bomtime字段
			this.getView().setVisible(Boolean.TRUE, new String[] { "bomtime" });

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is used.
		ChangeData cd = e.getChangeSet()[0];
		switch (propertyName) {
		case "material":
			this.materialChanged(cd);
			break;
		default:
			break;
		}

	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();

		if (StringUtils.equals("trackdown_customer", itemKey)) {
			TrackCustomer track = new TrackCustomer(this.getView(), this.getModel().getDataEntityType().getName());
			track.invokeOperation();
		}

	}

	/**
	 * Resets two fields of the changed row. isredordermate returns to TRUE whatever it held
	 * before.
	 */
	private void materialChanged(ChangeData cd) {
		// The row is the one the change data names. Its configured code is cleared because it
		// belonged to the old material.
		int currentRowIndex = cd.getRowIndex();
		this.getModel().beginInit();
		this.getModel().setValue("configuredcode", null, currentRowIndex);
		// 将冲销下单值重新赋值为true
		this.getModel().setValue("isredordermate", Boolean.TRUE, currentRowIndex);
		this.getModel().endInit();
		// Refreshes both fields for that row only, because the writes were made inside the init
		// bracket.
		this.getView().updateView("configuredcode", currentRowIndex);
		this.getView().updateView("isredordermate", currentRowIndex);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// save and submit go through checkConfigCode, which may cancel. omquota is cancelled with
		// a tip unless the bill is audited and not closed.
		String key = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (key) {
		case "save":
		case "submit":
			this.checkConfigCode(e);
			break;
		case "omquota":
			// 校验配额下单条件
			String billStatus = (String) this.getModel().getValue("billstatus");
			String closeStatus = (String) this.getModel().getValue("closestatus");

			if (!(StatusEnum.AUDIT.getValue().equals(billStatus)
					&& !BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus))) {
				String billNo = (String) this.getModel().getValue("billno");
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("单据%1$s：不符合配额下单条件。", "ManfetchOutApplyRealBillPlugin_0",
								"scmc-mm-om", new Object[0]),
						billNo));
				e.setCancel(true);
				return;
			}

		// An omquota bill that passes the check falls into default, which does nothing, so the
		// operation proceeds.
		default:
			break;
		}

	}

	/**
	 * Works in two passes. The first gathers distinct configured-code and material ids and loads
	 * each set in one cache call keyed by primary key. The second checks each row and appends one
	 * line per failing row, numbered from 1. Any line cancels the operation and shows all the
	 * lines together.
	 */
	private void checkConfigCode(BeforeDoOperationEventArgs e) {
		StringBuilder msg = new StringBuilder();
		// 配置号id集合
		Set<Object> configCodeIds = new HashSet<>(16);
		// 物料id集合
		Set<Object> materialIds = new HashSet<>(16);

		DynamicObject entity = (DynamicObject) this.getModel().getDataEntity();
		DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("billentry");
		//搜索物料集
		if (entryColl != null) {
			for (DynamicObject entry : entryColl) {
				DynamicObject configureCode = entry.getDynamicObject("configuredcode");
				if (configureCode != null) {
					configCodeIds.add(configureCode.getPkValue());
				}
				DynamicObject material = entry.getDynamicObject("materialmasterid");
				if (material != null) {
					materialIds.add(material.getPkValue());
				}
			}
		}
		// 批量加载配置号
        Map<Object, DynamicObject> configCodeMap = BusinessDataServiceHelper.loadFromCache(configCodeIds.toArray(), "bd_configuredcode");
        // 批量加载物料
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), "bd_material");

		if (entryColl != null) {
			for (int i = 0; i < entryColl.size(); i++) {
				DynamicObject configureCode = entryColl.get(i).getDynamicObject("configuredcode");
				DynamicObject material = entryColl.get(i).getDynamicObject("materialmasterid");
				if (material != null) {
					// The entry's material is swapped for its fully loaded record so
					// configproperties can be read.
					material = materialMap.get(material.getPkValue());

					// configproperties "2" means the row needs a configured code. For example, row
					// index 2 without one adds "第3分录配置号必录。".
					if (configureCode == null && "2".equals(material.getString("configproperties"))) {
						msg.append(String.format(
								ResManager.loadKDString("第%1$s分录配置号必录。",
										"OutPurApplyBillPlugin_0", "scmc-pm-formplugin",
										new Object[0]),
								i + 1)).append('\n');
					} else {
						if (null != configureCode) {
							// The code is swapped for its cached full record before its material,
							// enable and status are read.
							configureCode = configCodeMap.get(configureCode.getPkValue());
							DynamicObject materialInConfig = configureCode.getDynamicObject("material");
							// The code is rejected when it is linked to another material, its
							// enable is "0", or its status is not "C". A code with no material
							// never triggers this.
							if (isNotUsable(configureCode, material, materialInConfig)) {
								msg.append(String.format(
										ResManager.loadKDString("第%1$s分录配置号不在可选范围内。",
												"OutPurApplyBillPlugin_1", "scmc-pm-formplugin",
												new Object[0]),
										i + 1)).append('\n');
							}
						}
					}
				}
			}
		}
		if (msg.length() > 0) {
			e.setCancel(true);
			this.getView().showTipNotification(msg.toString());
		}
	}

	/**
	 * Returns false whenever the code has no material. Otherwise it returns true if the ids
	 * differ, enable is "0", or status is not "C". Example: material 10 with a code on material
	 * 10, enable "1" and status "C" gives false; status "B" gives true.
	 */
	private boolean isNotUsable(DynamicObject configureCode, DynamicObject material, DynamicObject materialInConfig) {
		return (null != materialInConfig) && ((material.getLong("id") != materialInConfig.getLong("id"))
				|| "0".equals(configureCode.getString("enable"))
				|| (!"C".equals(configureCode.getString("status"))));
	}

	@Override
	public void beforeF7Select(final BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		if ("configuredcode".equals(fieldKey)) {
			DynamicObject material = (DynamicObject) this.getModel().getValue("materialmasterid");
			// The lookup needs a material; without one the lookup is cancelled with a tip.
			if (material == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入物料编码。",
						"OutPurApplyBillPlugin_2", "scmc-mm-om", new Object[0]));
				e.setCancel(true);
				return;
			}
			Long materialId = material.getLong("id");
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// Narrows the lookup list to configured codes whose material id equals this material's
			// id.
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
		}
	}
}
