/*
 * Blocks submitting a bill when an entry's base quantity is smaller than the total base quantity
 * already placed on downstream pom_mftorder delivery rows that point back to it. A first pass over
 * the batch collects link ids from bills whose modeltype is "B", taking only entries sourced from
 * sfc_manftech with a positive oprentryid. One query then sums treeentryentity.baseqty per
 * bizsourceentryid over pom_mftorder bills whose billstatus is "C". A second pass works out the
 * same link id for each entry and compares quantities. For pm_om_wxpurorderbill the link id is the
 * entry's sourceentryid; for other entity keys it is the entry's own primary key.
 */
package kd.scmc.pm.opplugin.om;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * description: 工序委外订单提交校验
 *
 */
public class PurOrderBillSubmitVal extends AbstractValidator {

    /**
     * Used only to log each compared pair of quantities in the second pass.
     */
    private final static Log logger = LogFactory.getLog(PurOrderBillSubmitVal.class);
    /**
     * 工单实体
     */
    public static final String SFC_MANFTECH = "sfc_manftech";
    /**
     *  受托工单实体
     */
    public static final String POM_MFTORDER = "pom_mftorder";

    @Override
    public void validate() {

        // Ids from every bill in the batch go into one set, so a single query serves the whole
        // batch and duplicate ids are dropped.
        Set<Long> oprOrderEntryIds = new HashSet<>(16);
        // The entity key is read once and picks which entry field links to pom_mftorder rows, in
        // both passes.
        String entityKey = getEntityKey();

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String modelType = bill.getString("modeltype");
            if("B".equals(modelType)) {

                // 收集信息
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : entryColl) {
                    // 工序分录Id
                    long oprEntryId = entry.getLong("oprentryid");
                    // 上游单据
                    String srcbillentity = entry.getString("srcbillentity");

                    // For pm_om_wxpurorderbill, downstream rows reference the entry's
                    // sourceentryid rather than the entry itself.
                    if ("pm_om_wxpurorderbill".equals(entityKey)) {

                        // 委外订单工序分录Id
                        long sourceentryid = entry.getLong("sourceentryid");
                        // An entry with a zero oprentryid or zero sourceentryid is never
                        // collected, so it is never checked.
                        if (SFC_MANFTECH.equals(srcbillentity) && oprEntryId > 0 && sourceentryid > 0) {
                            oprOrderEntryIds.add(sourceentryid);
                        }
                    } else {
                        // 委外订单工序分录Id
                        long purorderEntryid = (Long) entry.getPkValue();
                        if (SFC_MANFTECH.equals(srcbillentity) && oprEntryId > 0 && purorderEntryid > 0) {
                            oprOrderEntryIds.add(purorderEntryid);
                        }
                    }
                }
            }
        }

        Map<Long, BigDecimal> orderQtyMap = new HashMap<>(16);
        // When no id was collected, the query is skipped and the map stays empty, so the second
        // pass reports nothing.
        if (!oprOrderEntryIds.isEmpty()) {
            String algoKey = "query-" + POM_MFTORDER;

           QFilter qf = new QFilter("treeentryentity.bizsourceentryid", "in", oprOrderEntryIds);
           qf.and("billstatus", "=", "C");

            // 构建选择字段
            StringBuilder selStr = new StringBuilder();
            selStr.append("id");
            // 交付明细
            selStr.append(",treeentryentity.id");
            //基本单位数量
            selStr.append(",treeentryentity.baseqty");
            selStr.append(",treeentryentity.bizsourceentryid");

            // try-with-resources closes the DataSet even if reading a row fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, POM_MFTORDER, selStr.toString(), qf.toArray(), null)) {

                for (Row row : dataSet) {
                    Long bizsourceentryid = row.getLong("treeentryentity.bizsourceentryid");
                    BigDecimal baseQty = row.getBigDecimal("treeentryentity.baseqty");

                    // Quantities accumulate per source entry: rows for id 5 with baseqty 3 and 4
                    // leave 5 → 7 in the map.
                    if(orderQtyMap.containsKey(bizsourceentryid)){
                        baseQty = baseQty.add(orderQtyMap.get(bizsourceentryid));
                    }
                    orderQtyMap.put(bizsourceentryid,baseQty);
                }
            }
        }
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String modelType = bill.getString("modeltype");
            if("B".equals(modelType)) {

                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");

                for (DynamicObject entry : entryColl) {

                    Long pkValue = (Long) entry.getPkValue();

                    // The key must be chosen exactly as in the first pass, or the map lookup below
                    // misses.
                    if ("pm_om_wxpurorderbill".equals(entityKey)) {
                        pkValue =  entry.getLong("sourceentryid");
                    }

                    // Entries with no matching downstream rows are skipped without a quantity
                    // check.
                    if (orderQtyMap.containsKey(pkValue)) {

                        //校验数量
                        BigDecimal baseqty = entry.getBigDecimal("baseqty");

                        logger.info("工序委外订单的合计数量:"+baseqty+"----受托工单数量："+orderQtyMap.get(pkValue));

                        int seq = entry.getInt("seq");

                        // Example: entry baseqty 5 against a summed 7 gives an error naming the
                        // entry's seq. Equal values such as 7 and 7 pass.
                        if (baseqty.compareTo(orderQtyMap.get(pkValue)) < 0) {
                            addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s分录的合计数量须大于等于加工组织受托工单的合计数量，请修改。",
                                    "PurOrderBillSubmitVal_0", "scmc-mm-om", new Object[0]), seq));
                        }
                    }
                }
            }
        }

    }

}
