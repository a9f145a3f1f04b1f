/*
 * Validates outsourced orders on save as one batch. validate first prefetches transaction types,
 * BOMs and, per requesting org, the material masters that have production info, so the per-bill
 * checks make no queries of their own. Each bill then gets a bill-type check (source entity
 * present, or WBS matching the BOM), is skipped if its model type is "B", must have a known
 * transaction type, and then gets the check for that type's feed type. A final pass over the whole
 * batch reports bills whose downstream component lists are locked.
 */
package kd.scmc.pm.opplugin.om;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.pm.common.om.enums.FeedTypeEnum;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;

/**
 * 委外订单保存校验器
 *
 */
public class PurOmOrderSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // The order of these calls matters: queryBdMaterialInfo needs tranTypeMap to pick the
        // bills whose material info must be fetched.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Map<Object, DynamicObject> tranTypeMap = queryTranType();
        Map<Object, DynamicObject> bomMap = queryBomId();
        Map<Object, Set<Object>> ids = queryBdMaterialInfo(tranTypeMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验委外订单分录来源单据是否为空
            DynamicObject billDyObj = dataEntity.getDataEntity();
            DynamicObject billtype = billDyObj.getDynamicObject("billtype");
            // Each entry lacking a source entity adds one message, but the bill is not skipped, so
            // the checks further down still run for it.
            if ("1429551995924019200".equals(billtype.getString("id"))) { // 工序委外订单
                DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
                if (entryColl != null) {
                    for (DynamicObject entry : entryColl) {
                        String srcBillEntity = entry.getString("srcbillentity");
                        if (StringUtils.isEmpty(srcBillEntity)) {
                            addMessage(dataEntity,
                                ResManager.loadKDString("工序委外订单新增失败，来源单据实体为空。",
                                    "PurOmOrderSaveValidator_6", "scmc-mm-om"));
                        }
                    }
                }
            }else if ("970978758402036736".equals(billtype.getString("id"))){// 校验物料与BOM的WBS是否一致
                DynamicObjectCollection billentry = billDyObj.getDynamicObjectCollection("billentry");
                if(billentry != null){
                    // Finds the first entry whose WBS differs from its BOM's WBS. Entries without
                    // a WBS, with a BOM not found in bomMap, or with a BOM that has no WBS are not
                    // compared.
                    DynamicObject wbscheck = billentry.stream()
                        .filter(dynamicObject -> dynamicObject.getDynamicObject("wbs") != null && bomMap.get(dynamicObject.getLong("bomid")) != null && bomMap.get(dynamicObject.getLong("bomid")).getDynamicObject("wbs") != null)
                        .filter(dynamicObject -> bomMap.get(dynamicObject.getLong("bomid")).getLong("wbs.id") != dynamicObject.getDynamicObject("wbs").getLong("id"))
                        .findFirst().orElse(null);
                    // Only the first mismatched row is reported, and continue skips the
                    // transaction-type checks for this bill. The lock check after the loop still
                    // covers it.
                    if(wbscheck != null){
                        addMessage(dataEntity,
                            String.format(ResManager.loadKDString("第%1d行：物料与BOM的WBS不一致。",
                                "PurOmOrderSaveValidator_7", "scmc-mm-om"),wbscheck.getInt("seq")));
                        continue;
                    }

                }
            }


            // 模式类型为B的委外订单不需要校验
            String modelType = billDyObj.getString("modeltype");
            if ("B".equals(modelType)) {
                continue;
            }
            Object transId = billDyObj.get("transactiontype");
            // A transaction type that is missing or empty stops the checks for this bill with one
            // message.
            if (transId == null || StringUtils.isEmpty(transId.toString())) {
                addMessage(dataEntity, ResManager.loadKDString("委外事务类型不能为空。",
                    "PurOmOrderSaveValidator_0", "scmc-mm-om"));
                continue;
            }
            // 判断根据委外事务类型查询是否查询不到，查询不到添加错误提示
            DynamicObject tranType = tranTypeMap.get(transId);
            // The id was not found by the cached load in queryTranType, for example because that
            // transaction type no longer exists.
            if (tranType == null) {
                addMessage(dataEntity,
                    String.format(
                        ResManager.loadKDString("根据委外事务类型ID“%s”查询不到委外事务类型。",
                            "PurOmOrderSaveValidator_1", "scmc-mm-om"),
                        transId));
                continue;
            }
            // The feed type chooses which entry check runs; any other feed type gets no entry
            // check here.
            String feedType = tranType.getString("feedtype");
            if (FeedTypeEnum.JWWJ.getCode().equals(feedType)) {
                checkMftInfo(dataEntity, ids);
            } else if (FeedTypeEnum.ZBOM.getCode().equals(feedType)) {
                checkBOMMustInput(dataEntity, tranType, bomMap);
            }

        }
        // Runs once after the loop for every bill in the batch, including bills that an earlier
        // continue skipped.
        checkStockIsLocked();
    }

    private Map<Object, Set<Object>> queryBdMaterialInfo(Map<Object, DynamicObject> tranTypeMap) {
        Map<Object, Set<Object>> materialInfo = getMaterialInfo(tranTypeMap);
        return queryBdMaterialInfoByOrg(materialInfo);
    }

    /**
     * Runs one query per requesting org. Each query keeps the master ids that have audited ("C")
     * and enabled production info. For example, org 100 asking for masters {1, 2}, where only 1
     * has info, maps to 100 → {1}. The org's base-data filter is applied only when the org key is
     * a Long.
     */
    private Map<Object, Set<Object>> queryBdMaterialInfoByOrg(Map<Object, Set<Object>> materialInfo) {
        Map<Object, Set<Object>> res = new HashMap<>(8);
        for (Map.Entry<Object, Set<Object>> entry : materialInfo.entrySet()) {
            Object orgid = entry.getKey();
            Set<Object> masterIds = entry.getValue();
            QFilter filter = new QFilter("masterId", "in", masterIds);
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            if (orgid instanceof Long) {
                filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long)orgid));
            }
            DynamicObjectCollection bd_materialmftinfo =
                QueryServiceHelper.query("bd_materialmftinfo", "masterid.id", filter.toArray());
            Set<Object> midSet = new HashSet<Object>(8);
            bd_materialmftinfo.forEach(t -> midSet.add(t.getLong("masterid.id")));
            res.put(orgid, midSet);
        }
        return res;
    }

    /**
     * Uses the same skip rules as validate (model type "B", missing or unknown transaction type),
     * so only bills that later reach checkMftInfo add master ids. Entries are grouped by their
     * requesting org.
     */
    private Map<Object, Set<Object>> getMaterialInfo(Map<Object, DynamicObject> tranTypeMap) {
        Map<Object, Set<Object>> res = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String modelType = bill.getString("modeltype");
            if ("B".equals(modelType)) {
                continue;
            }
            Object transId = bill.get("transactiontype");
            if (transId == null || StringUtils.isEmpty(transId.toString())) {
                continue;
            }
            DynamicObject tranType = tranTypeMap.get(transId);
            if (tranType == null) {
                continue;
            }
            String feedType = tranType.getString("feedtype");
            if (FeedTypeEnum.JWWJ.getCode().equals(feedType)) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entry : billentry) {
                    Object masterId = entry.getDynamicObject("material").getDynamicObject("masterId").getPkValue();
                    Object orgId = entry.getDynamicObject("entryreqorg").getPkValue();
                    Set<Object> mids = res.computeIfAbsent(orgId, f->new HashSet<>(8));
                    mids.add(masterId);
                }
            }
        }
        return res;
    }

    /**
     * Collects the transaction type ids of all bills and loads them in one cached call; the
     * returned map is keyed by primary key, which validate looks up with the bill's
     * transactiontype value.
     */
    private Map<Object, DynamicObject> queryTranType() {
        Set<Long> tranIds = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
            .map(x -> x.getLong("transactiontype"))
            .collect(Collectors.toSet());
        QFilter qf = new QFilter("id", "in", tranIds);
        // 查询委外事务类型时使用缓存，减少数据库查询次数
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactout", qf.toArray());
    }

    /**
     * Collects the BOM ids of every entry in every bill, so the WBS check and checkBOMMustInput
     * both read from this one map.
     */
    private Map<Object, DynamicObject> queryBomId() {
        Set<Long> bomids = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity)
            .map(x -> x.getDynamicObjectCollection("billentry"))
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .map(x->x.getLong("bomid"))
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in" , bomids);
        return BusinessDataServiceHelper.loadFromCache("pdm_mftbom", qFilter.toArray());
    }

    /**
     * 下游组件清单单据锁定校验
     */
    private void checkStockIsLocked() {
        // 委外订单id 对应关系 key:单据id value:数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Maps bill id to its data entity, so that a locked component list can be reported on the
        // order that owns it.
        Map<String, ExtendedDataEntity> billIdMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDyObj = dataEntity.getDataEntity();
            String billId = billDyObj.getString("id");
            billIdMap.put(billId, dataEntity);
        }

        // 下游单据id 对应关系 key:下游单据id value:orderid和billno
        Map<String, Map<String, String>> stockIdMap = new HashMap<>(16);
        QFilter[] orderIdQf = new QFilter[] {
                new QFilter("orderid", "in", billIdMap.keySet())
        };
        try (DataSet dataSet = QueryServiceHelper
            .queryDataSet("queryordrstock", "om_componentlist", "id,billno,orderid", orderIdQf, null)) {
            // For each component list, keeps its owning order id and its bill number for the
            // message.
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                String id = next.getString("id");
                String orderId = next.getString("orderid");
                String billno = next.getString("billno");
                Map<String, String> dataMap = new HashMap<>(2);
                dataMap.put("orderid", orderId);
                dataMap.put("billno", billno);
                stockIdMap.put(id, dataMap);
            }
        }
        // 锁定的下游单据id
        Set<String> locked = WXPurOrderHelper.getLocked(stockIdMap.keySet());
        if (!locked.isEmpty()) {
            ExtendedDataEntity extendedDataEntity;
            for (String stockId : locked) {
                Map<String, String> dataMap = stockIdMap.get(stockId);
                String orderId = dataMap.get("orderid");
                String billNo = dataMap.get("billno");
                extendedDataEntity = billIdMap.get(orderId);
                addMessage(extendedDataEntity, String
                    .format(ResManager.loadKDString("下游单据%1$s正在被编辑或操作。", "PurOmOrderSaveValidator_4", "scmc-mm-om"), billNo));
            }
        }
    }

    /**
     * Each entry's material master must be in the set prefetched for the entry's requesting org.
     * An org with no entry in ids falls back to an empty set, so every entry of that org fails and
     * is reported by material name.
     */
    private void checkMftInfo(ExtendedDataEntity dataEntity, Map<Object, Set<Object>> ids) {
        DynamicObject billDyObj = dataEntity.getDataEntity();
        // 分录
        DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
        for (DynamicObject orderEntry : entryColl) {
            DynamicObject material = orderEntry.getDynamicObject("material");
            DynamicObject masterId = material.getDynamicObject("masterId");
            Object orgid = orderEntry.getDynamicObject("entryreqorg").getPkValue();
            Set<Object> midSet = ids.getOrDefault(orgid, new HashSet<Object>(2));
            if (!midSet.contains(masterId.getPkValue())) {
                String billNo = billDyObj.getString("billno");
                ILocaleString name = masterId.getLocaleString("name");
                String materialName = name.getLocaleValue();
                String msg =
                        String.format(ResManager.loadKDString("委外订单%1$s的物料%2$s未匹配到物料生产信息。",
                            "PurOmOrderSaveValidator_2", "scmc-mm-om"), billNo, materialName);

                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * Checks, row by row, that a BOM is present where the line type needs one and that its type is
     * allowed by the transaction type. Messages use 1-based rows, so the first entry is reported
     * as row 1.
     */
    private void checkBOMMustInput(ExtendedDataEntity dataEntity, DynamicObject tranType,
        Map<Object, DynamicObject> bomMap) {
        DynamicObject billDyObj = dataEntity.getDataEntity();
        // 分录
        DynamicObjectCollection entryColl = billDyObj.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject orderEntry = entryColl.get(i);
            Object bomId = orderEntry.get("bomid");
            // BOM为空且行类型storage为真时，提示必须填写BOM
            DynamicObject linetype = orderEntry.getDynamicObject("linetype");
            // A null BOM or the id "0" both count as empty. An empty BOM is an error only when the
            // line type's storage flag is true.
            if ((bomId == null || "0".equals(bomId.toString())) && linetype.getBoolean("storage")) {
                String msg =
                        String.format(ResManager.loadKDString("请填写第%s行“BOM”。", "PurOmOrderSaveValidator_3", "scmc-mm-om"),
                            i + 1);

                this.addErrorMessage(dataEntity, msg);
            }
            // Without a BOM there is no type to check, whatever the storage flag says.
            if (bomId == null || "0".equals(bomId.toString())) {
                continue;
            }

            // The BOM comes from the map prefetched for the whole batch. A BOM it does not hold
            // (deleted, for example) has no type and so fails this check.
            DynamicObject bom = bomMap.get(bomId);
            // A BOM missing from bomMap yields type 0, and the bom == null test below reports it.
            long bomTypeId = bom == null ? 0L : bom.getLong("type.id");
            // The allowed BOM types come from the transaction type's multi-select "bomtypes". When
            // it is empty, the set stays empty and every row that has a BOM fails the check.
            DynamicObjectCollection bomTypes = tranType.getDynamicObjectCollection("bomtypes");
            Set<Long> bomTypeIds = new HashSet<>(16);
            if (bomTypes != null && bomTypes.size() > 0) {
                for (DynamicObject bomType : bomTypes) {
                    bomTypeIds.add(bomType.getLong("fbasedataid_id"));
                }
            }
            if (bom == null || !bomTypeIds.contains(bomTypeId)) {
                 String msg = String.format(ResManager.loadKDString("第%s行分录BOM的BOM类型不在事务类型BOM类型的可选范围。", "PurOmOrderSaveValidator_5", "scmc-mm-om"), i + 1);
                 
                 this.addErrorMessage(dataEntity,msg);
            }
        }
    }
}
