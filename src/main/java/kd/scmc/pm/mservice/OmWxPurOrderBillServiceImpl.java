/*
 * Updates the confirm status of outsourced change bills from a parameter map, and reports the
 * outcome through the "fail" key of the returned map. The method first checks "entry" and "ids",
 * then turns ids into longs and looks them up as outsourced orders to read each order's current
 * version. Next it loads the change bills whose sourceid and version match one of those orders.
 * Only when "confirmstatus" is one of A to D does it set that status on all of them and save.
 * Every early exit puts a localized reason into "fail", so an empty "fail" means the update was
 * saved.
 */
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.mservice.api.OmWxPurOrderBillService;

/**
 * 变更单BOS对外接口实现
 *
 */

public class OmWxPurOrderBillServiceImpl implements OmWxPurOrderBillService {

    private static Log log = LogFactory.getLog(OmWxPurOrderBillServiceImpl.class);

    /**
     * @param param 更新委外变更单确认状态接口参数
     *              {@code
     *  @entry 直接传递实体标识，例："entry": "pm_om_wxpurorderbill"
     *  @ids 直接传递单据ID集合，例："ids": ["1"]
     *  @confirmstatus 需要更新的状态，例："confirmstatus": "A"
     *   }
     *              其中confirmstatus可选参数范围：A、B、C、D
     * @return Map
     * fail为更新失败的数据原因,为空则正常更新
     */
    @Override
    public Map<String, String> updateWxPurOrderBillConfirmStatus(Map<String, Object> param) {
        log.info("update pm_om_wxpurorderbill_om service param --> " + param);
        // Both keys start empty and "success" is never filled later, so callers must judge the
        // result by "fail" alone.
        Map<String, String> res = new HashMap<>();
        res.put("success", "");
        res.put("fail", "");
        // A null map and an empty map are both rejected before any key is read.
        if (param == null || param.size() < 1) {
            log.info("service param is null");
            res.put("fail", String.format(ResManager.loadKDString(
                    "请提供接口参数值。", "OmWxPurOrderBillServiceImpl_0", "scmc-mm-om")));
            return res;
        }
        // 实体标识
        String entity = (String) param.get("entry");

        // 单据ID集合
        Object idsValue = param.get("ids");
        if (idsValue == null) {
            log.info("OmWxPurOrderOpmServiceImpl param(ids) exception is null");
            res.put("fail", String.format(ResManager.loadKDString(
                    "请填写“ids”。", "OmWxPurOrderBillServiceImpl_1", "scmc-mm-om")));
            return res;
        }
        // Only a List is accepted, so an array or a comma-joined string is refused here rather
        // than failing later in the cast.
        if (!(idsValue instanceof List)) {
            log.info("OmWxPurOrderOpmServiceImpl param(ids) type exception");
            res.put("fail", String.format(ResManager.loadKDString(
                    "ids参数类型错误。", "OmWxPurOrderBillServiceImpl_4", "scmc-mm-om")));
            return res;
        }
        // The cast does not check element types. A non-String element throws ClassCastException
        // during conversion, which the catch below turns into the same type error.
        @SuppressWarnings("unchecked")
        List<String> ids = (List<String>) param.get("ids");
        // The entity is checked here rather than earlier so that a missing "ids" is reported
        // first; an empty list also counts as missing.
        if (StringUtils.isBlank(entity) || ids.isEmpty()) {
            log.info("OmWxPurOrderOpmServiceImpl param(entity/ids) exception is null");
            res.put("fail", String.format(ResManager.loadKDString(
                    "参数“entry”或“ids”为空。", "OmWxPurOrderBillServiceImpl_5", "scmc-mm-om")));
            return res;
        }
        List<Long> queryIds = new ArrayList<>();
        // Each id must be a decimal string; anything else fails as an ids type error. For
        // example, "1001" becomes 1001L.
        try {
            ids.forEach(t -> queryIds.add(Long.valueOf(t)));
        } catch (ClassCastException | NumberFormatException e) {
            res.put("fail", String.format(ResManager.loadKDString(
                    "ids参数类型错误。", "OmWxPurOrderBillServiceImpl_4", "scmc-mm-om")));
            return res;
        }
        // These ids are matched against outsourced orders (pm_om_purorderbill), not against the
        // change bills that get updated.
        QFilter[] qFilter = new QFilter[] {
                new QFilter("id", "in", queryIds)
        };

        // 委外变更单 pm_om_wxpurorderbill(变更) 通过pm_om_purorderbill变更要求版本和变更ID(sourceid)来判断
        if (entity.equals("pm_om_wxpurorderbill")) {
            // Try-with-resources closes the DataSet on every return inside this block, including
            // the early failure returns.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_ompurorderbill_bybillno", "pm_om_purorderbill",
                    "id,version", qFilter, "");) {
                // 通过需要更新的单据ids找到对应的单据版本
                Map<Long, String> omPurIds = new HashMap<>(16);
                // Reads each order's id and current version; duplicate input ids collapse to one
                // map entry.
                while (dataSet.hasNext()){
                    Row next = dataSet.next();
                    Long id = next.getLong("id");
                    String version = next.getString("version");
                    omPurIds.put(id, version);
                }
                // No order was found for any id, so no change bill can be matched.
                if (omPurIds.isEmpty()) {
                    log.info("OmWxPurOrderOpmServiceImpl omPurIds size == 0");
                    res.put("fail", String.format(ResManager.loadKDString(
                            "ids检索不到数据。", "OmWxPurOrderBillServiceImpl_6", "scmc-mm-om")));
                    return res;
                }
                // 构造变更委外订单过滤条件组
                QFilter qf = null;
                // Builds one OR of (sourceid and version) pairs. For example, order 1001 at
                // version "2" and order 1002 at version "1" give (sourceid=1001 and version=2) or
                // (sourceid=1002 and version=1), so only change bills for each order's current
                // version match.
                for (Map.Entry<Long, String> entry : omPurIds.entrySet()) {
                    Long id = entry.getKey();
                    String version = entry.getValue();
                    QFilter idFilter = new QFilter("sourceid", "=", id).and(new QFilter("version", "=", version));
                    if (qf == null) {
                        qf = idFilter;
                    } else {
                        qf = qf.or(idFilter);
                    }
                }

                // 通过对应的单据版本用于筛选需要修改的委外订单
                QFilter[] qFilters = new QFilter[1];
                // qf is set whenever omPurIds is non-empty, which the check above ensures; the
                // one-slot array is only a fallback.
                if (qf != null) {
                    qFilters = qf.toArray();
                }
                // Only id and confirmstatus are loaded, which is all the update writes.
                DynamicObject[] loads = BusinessDataServiceHelper
                        .load("pm_om_wxpurorderbill", "id,confirmstatus", qFilters);
                if (loads != null && loads.length >= 1) {
                    // The status is checked only after bills are found, so a request with no
                    // matching bills reports "no bills" even when its status is also invalid.
                    List<String> confirmstatus = Arrays.asList("A", "B", "C", "D");
                    boolean isChangeConfirmStatus = false;
                    String confirmStatus = (String) param.get("confirmstatus");
                    if (StringUtils.isNotBlank(confirmStatus) && confirmstatus.contains(confirmStatus)) {
                        isChangeConfirmStatus = true;
                    }
                    if (!isChangeConfirmStatus) {
                        log.info("param status(pm_om_purorderbill) all out of range");
                        res.put("fail", String.format(ResManager.loadKDString(
                                "确认状态不在规定的参数范围中。",
                                "OmWxPurOrderBillServiceImpl_3", "scmc-mm-om")));
                        return res;
                    }
                    // isChangeConfirmStatus is always true here, because the false case has
                    // already returned.
                    for (DynamicObject load : loads) {
                        if (isChangeConfirmStatus) {
                            load.set("confirmstatus", confirmStatus);
                        }
                    }
                    // All loaded bills get the same status in one update; "fail" stays empty on
                    // this path.
                    SaveServiceHelper.update(loads);
                } else {
                    log.info("param ids(pm_om_wxpurorderbill) no exist in database");
                    res.put("fail", String.format(ResManager.loadKDString(
                            "没有符合条件的变更单。",
                            "OmWxPurOrderBillServiceImpl_2", "scmc-mm-om")));
                    return res;
                }
                return res;
            }
        }
        // An entry other than pm_om_wxpurorderbill updates nothing, which "fail" says.
        res.put("fail", String.format(ResManager.loadKDString(
                "没有符合条件的变更单。", "OmWxPurOrderBillServiceImpl_2", "scmc-mm-om")));
        return res;
    }

}
