/*
 * Requires a bill's supplier to be an internal supplier when any of its sfc_manftech-sourced
 * entries points to an operation entry whose machiningtype is "1003". A first pass collects the
 * oprentryid values of such entries, plus the supplier ids of the bills that hold them. Two
 * queries then build a map from oprentryid to machiningtype (from sfc_manftech bills with
 * billstatus "C" only) and the subset of those suppliers whose chkisinternalcompany is "1". A
 * second pass flags each failing bill once. Unlike the other validators, no modeltype filter
 * applies.
 */
package kd.scmc.pm.opplugin.om;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * description:来源工序的加工方式为1003时，该单据的供应商必须为内部供应商。
 *
 */
public class PurOrderInnerSupplierVal  extends AbstractValidator {
    /**
     * 工单实体
     */
    public static final String SFC_MANFTECH = "sfc_manftech";

    @Override
    public void validate() {
        Set<Long> oprEntryIds = new HashSet<>(16);
        // Suppliers are gathered only from bills with at least one qualifying entry, which keeps
        // the supplier query small.
        Set<Long> supplierSet = new HashSet<>(16);

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
            // Marks whether this bill had any qualifying entry, so its supplier is added at most
            // once.
            Boolean isCheckInner = Boolean.FALSE;
            for (DynamicObject entry : entryColl) {
                long oprEntryId = entry.getLong("oprentryid");
                String srcbillentity = entry.getString("srcbillentity");
                if (SFC_MANFTECH.equals(srcbillentity) && oprEntryId > 0) {
                    oprEntryIds.add(oprEntryId);
                    isCheckInner = Boolean.TRUE;
                }
            }
            if(isCheckInner){
                DynamicObject supplierObj = bill.getDynamicObject("supplier");
                // A bill without a supplier adds nothing here. The second pass also requires a
                // non-null supplier, so such a bill is never flagged.
                if(supplierObj != null){
                    supplierSet.add((Long)supplierObj.getPkValue());
                }
            }
        }

        // With no qualifying entries, both queries are skipped and no message is added.
        if(!oprEntryIds.isEmpty()){
            Map<Long, String> orderMachiningtypeMap = getOrderMachiningtypeMap(oprEntryIds);
            Set<Long> innerSupplierSet = getInnerSupplierSet(supplierSet);

            for (ExtendedDataEntity data : this.dataEntities) {
                DynamicObject bill = data.getDataEntity();
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
                Boolean isNotInner = Boolean.FALSE;
                for (DynamicObject entry : entryColl) {
                    long oprEntryId = entry.getLong("oprentryid");
                    String srcbillentity = entry.getString("srcbillentity");
                    if (SFC_MANFTECH.equals(srcbillentity) && oprEntryId > 0) {
                        //加工方式
                        String machiningtype = orderMachiningtypeMap.get(oprEntryId);
                        //供应商
                        DynamicObject supplierObj = bill.getDynamicObject("supplier");
                        if("1003".equals(machiningtype) && supplierObj != null && !innerSupplierSet.contains(supplierObj.getPkValue())){
                            isNotInner = Boolean.TRUE;
                        }
                    }
                }
                // The flag collapses all failing entries of a bill into a single message.
                if(isNotInner){
                    // The supplier field's display name from the bill's own type fills the
                    // message, so the text shows the label in the current locale.
                    LocaleString supplierDisplayName =bill.getDynamicObjectType().getProperty("supplier").getDisplayName();
                    addMessage(data,String.format(ResManager.loadKDString("%s需为内部供应商。",
                            "PurOrderInnerSupplierVal_1", "scmc-mm-om", new Object[0]), supplierDisplayName.getLocaleValue()));
                }
            }
        }

    }

    /**
     * Returns those ids from the given set whose bd_supplier record has chkisinternalcompany equal
     * to "1". An empty input returns an empty set without querying.
     */
    private Set<Long> getInnerSupplierSet(Set<Long> supplierSet) {
        Set<Long> innerSupplierSet = new HashSet<>(16);
        if(!supplierSet.isEmpty()){
            QFilter qf = new QFilter("chkisinternalcompany","=","1");
            qf.and(new QFilter("id","in",supplierSet));
            try (DataSet rows = QueryServiceHelper.queryDataSet("bd_supplier_query", "bd_supplier", "id", qf.toArray(), null)) {
                for (Row row : rows) {
                    innerSupplierSet.add(row.getLong("id"));
                }
            }
        }
        return innerSupplierSet;
    }

    /**
     * Maps each operation entry id to its machiningtype, reading only sfc_manftech bills with
     * billstatus "C". The caller only calls this with a non-empty id set.
     */
    private Map<Long, String> getOrderMachiningtypeMap(Set<Long> oprEntryIds) {
        Map<Long, String> orderMachiningtypeMap = new HashMap<>(16);
        String algoKey = "query-sfc-manftech";

        QFilter qf = new QFilter("oprentryentity.id", "in",oprEntryIds);
        qf.and("billstatus","=","C");

        // 构建选择字段
        StringBuilder selStr = new StringBuilder();
        selStr.append("id");
        //加工方式
        selStr.append(",oprentryentity.machiningtype");
        selStr.append(",oprentryentity.id");

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, SFC_MANFTECH, selStr.toString(), qf.toArray(), null)) {

            for (Row row : dataSet) {
                String machiningtype = row.getString("oprentryentity.machiningtype");
                Long entryid = row.getLong("oprentryentity.id");

                orderMachiningtypeMap.put(entryid,machiningtype);
            }
        }
        return orderMachiningtypeMap;
    }

}
