/*
 * Blocks unauditing any entry that already has downstream pom_mftorder rows. A first pass collects
 * the primary keys of entries in bills whose modeltype is "B", keeping only entries sourced from
 * sfc_manftech with a positive oprentryid. One query sums base quantity per bizsourceentryid over
 * pom_mftorder bills whose billstatus is "C". A second pass flags every entry whose key appears in
 * that result. The summed quantity is only logged; the mere presence of the key decides the error.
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
 * description: 工序委外订单反审核校验
 *
 */
public class PurOrderBillUnauditVal extends AbstractValidator {

    private final static Log logger = LogFactory.getLog(PurOrderBillUnauditVal.class);
    /**
     * 工单实体
     */
    public static final String SFC_MANFTECH = "sfc_manftech";
    /**
     * 受托工单实体
     */
    public static final String POM_MFTORDER = "pom_mftorder";


    @Override
    public void validate() {
        // Ids from every bill in the batch are gathered so that one query covers all of them.
        Set<Long> oprOrderEntryIds = new HashSet<>(16);

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String modelType = bill.getString("modeltype");
            if("B".equals(modelType)) {

                // 收集信息
                DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry : entryColl) {

                    // 工序分录Id
                    long oprEntryId = entry.getLong("oprentryid");
                    // 上游单据
                    String srcbillentity = entry.getString("srcbillentity");
                    // 委外订单工序分录Id
                    long purorderEntryid = (Long) entry.getPkValue() ;
                    if (SFC_MANFTECH.equals(srcbillentity) && oprEntryId > 0  && purorderEntryid > 0) {
                        oprOrderEntryIds.add(purorderEntryid);
                    }
                }
            }
           
        }

        Map<Long,BigDecimal> orderQtyMap = new HashMap<>(16);
        // An empty set skips the query. The map then stays empty and no bill gets an error.
        if(!oprOrderEntryIds.isEmpty()){
            String algoKey = "query-" + POM_MFTORDER;

            QFilter qf = new QFilter("treeentryentity.bizsourceentryid", "in",oprOrderEntryIds);
            qf.and("billstatus","=","C");

            // 构建选择字段
            StringBuilder selStr = new StringBuilder();
            selStr.append("id");
            // 交付明细
            selStr.append(",treeentryentity.id");
            //基本单位数量
            selStr.append(",treeentryentity.baseqty");
            selStr.append(",treeentryentity.bizsourceentryid");

            // try-with-resources releases the DataSet after iteration.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, POM_MFTORDER, selStr.toString(), qf.toArray(), null)) {

                for (Row row : dataSet) {
                    Long bizsourceentryid = row.getLong("treeentryentity.bizsourceentryid");
                    BigDecimal baseQty = row.getBigDecimal("treeentryentity.baseqty");

                    // Summing here only feeds the log line. For example, rows of 2 and 3 for one
                    // entry log 5.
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
                    // Any matching row counts, even one whose summed quantity is zero.
                    if(orderQtyMap.containsKey(pkValue)){

                        logger.info("工序委外订单的存在下游受托工单:----受托工单数量："+orderQtyMap.get(pkValue));

                        int seq = entry.getInt("seq");

                        // One error is added per linked entry. A bill with two linked entries
                        // therefore gets two messages, each carrying its own seq.
                        addErrorMessage(data, String.format(ResManager.loadKDString("第%1$s分录存在关联的受托工单，反审核失败。",
                                "PurOrderBillUnauditVal_1", "scmc-mm-om", new Object[0]), seq));
                    }
                }
            }
        }

    }

}
