/*
 * Adds picker filtering and field filling to the outsourcing application bill form.
 * registerListener attaches this plugin to the dept and manftechentryid pickers when they exist on
 * the layout. For dept, beforeF7Select removes any "id in" list filter whose value is an empty
 * list. For manftechentryid, it limits the picker to valid operations of the row's work order
 * entry. propertyChanged reloads the chosen operation records in one batch and writes their plan
 * sequence, number, code, description and name onto each changed row.
 */
package kd.scmc.pm.formplugin.apply;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 委外申请部门及关联工序字段过滤
 */
public class ManftechOutApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		// Each control is registered only when present, so either picker can be missing from the
		// layout.
		BasedataEdit dept = (BasedataEdit)this.getView().getControl("dept");
		if (dept != null) {
			dept.addBeforeF7SelectListener(this);
		}
		BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("manftechentryid");
		if(basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		// The show parameter is cast once, before the switch, for whichever field opened the
		// picker.
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (fieldKey) {
		case "dept":
			// 删除f7列表中值为空的主键in过滤条件
			removeQfilter(showParameter);
			break;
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
        int row = e.getRow();
        
        // 取参数
        String orderno = (String)model.getValue("mftordernumber", row);
        // Unlike the string sequence used elsewhere, this entry sequence is a Long, and a value of
        // 0 is treated as not entered.
        Long orderentryseq = (Long)model.getValue("mftorderentryseq", row);
        
        // 都为必填项，有值才走取工序信息的逻辑
        if (orderentryseq == 0L || StringUtils.isEmpty(orderno)) {
            // The message shows row + 1, so the first entry row is reported as row 1.
            this.getView().showTipNotification(String.format(ResManager
                            .loadKDString("第%1$d行分录，请先录入工单信息。", "MdcApplyBillEditTplPlugin_8", "scmc-mm-mdc",
                                new Object[0]),
                        row + 1));
            e.setCancel(true);
            return;
        }
        
        QFilter qFilter = null;
        // An exact work order entry id is used when present. Otherwise the filter matches the bill
        // number and the numeric entry sequence. The last ANDed condition excludes invalid
        // operations.
        Object orderentryid = model.getValue("mftorderentryid", row);
        if (Objects.isNull(orderentryid)) {
            qFilter = new QFilter("entrymftentryseq.headbillno", "=", orderno);
            qFilter.and(new QFilter("entrymftentryseq.entryseq", "=", orderentryseq)); 
        } else {
            qFilter = new QFilter("entrymftentryseq", "=", orderentryid);
        } 
        // 无效工序不能再被使用
        qFilter.and(new QFilter("oprinvalid", "=", Boolean.FALSE));
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        // This replaces the picker's list filter with the conditions built above.
        formShowParameter.getListFilterParameter().setFilter(qFilter); 
	    
	}

	/**
	 * Edits the picker's filter list in place through its iterator. Only filters on property "id"
	 * with operator "in" and an empty List value are removed. For example, "id in []" would match
	 * no departments, and dropping it lets the other filters decide. Non-empty lists and values
	 * that are not a List are kept.
	 */
	private void removeQfilter(ListShowParameter showParameter) {
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		Iterator<QFilter> iterator = qFilters.iterator();
		while (iterator.hasNext()) {
			QFilter qFilter = iterator.next();
			if ("id".equals(qFilter.getProperty()) && "in".equals(qFilter.getCP())) {
				Object value = qFilter.getValue();
				if (value instanceof List<?> && ((List<?>) value).isEmpty()) {
					iterator.remove();
				}
			}
		}
		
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
		// Uses the same two-pass approach as the other bill plugin: collect the distinct keys,
		// load them once, then fill each changed row.
		ChangeData[] changeSet = e.getChangeSet();
		Set<Object> ids = new HashSet<>(16);
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			if (!Objects.isNull(newValue)) {
				ids.add(getPkValue(newValue));
			}
		}
		Map<Object, DynamicObject> queryData = new HashMap<>();
		if (!ids.isEmpty()) {
			QFilter qFilter = new QFilter("id", "in", ids);
			// With no non-null new values, queryData stays an empty map and every changed row
			// takes the clearing branch.
			queryData = BusinessDataServiceHelper.loadFromCache("sfc_manftech_f7", qFilter.toArray());
		}
		for (ChangeData changeData : changeSet) {
			Object newValue = changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			// 首先获取要修改的数据
			DynamicObject dynamicObject = queryData.get(getPkValue(newValue));
			if (Objects.isNull(dynamicObject)) {
				getModel().setValue("processseq", null, rowIndex);
				getModel().setValue("oprentryseq", null, rowIndex);
				getModel().setValue("oproperation", null, rowIndex);
				getModel().setValue("oprdescription", null, rowIndex);
				getModel().setValue("oproperationname", null, rowIndex);
			}else {
				// If the operation reference is missing, only the code and name become null, and
				// the sequence, number and description are still copied.
				DynamicObject oproperation = dynamicObject.getDynamicObject("oproperation");
		        getModel().setValue("processseq", dynamicObject.get("oprparent"), rowIndex);
		        getModel().setValue("oprentryseq", dynamicObject.get("oprno"), rowIndex);
		        getModel().setValue("oproperation", oproperation == null ? null : oproperation.getString("number"), rowIndex);
		        getModel().setValue("oprdescription", dynamicObject.get("oprdescription"), rowIndex);
		        getModel().setValue("oproperationname", oproperation == null ? null : oproperation.getString("name"), rowIndex);
			}
		}
	}
	
	/**
	 * Returns the key of a DynamicObject, or the input itself for a raw key or null, so lookups
	 * match the keys of the loaded map.
	 */
	private Object getPkValue(Object newValue) {
		if (newValue instanceof DynamicObject) {
			newValue = ((DynamicObject) newValue).getPkValue();
		}
		return newValue;
	}
	
}
