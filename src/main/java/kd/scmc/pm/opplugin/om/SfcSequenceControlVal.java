/*
 * Checks, on submit, that the quantity put on outsourcing order lines for a routing operation does
 * not exceed what the previous operation in the same sequence can supply. validate sums baseqty
 * per operation entry over bills of model type B. getOprEntryMap then reads the sfc_manftech
 * routing rows for those routings and keeps orgs with sequence control on, and
 * getOprEntryPrevAndNextData finds each requested operation's neighbours. checkSeqControl compares
 * the total with the previous operation's transferred-out and qualified quantities, and validate
 * files each failure as a warning or an error by the operation's report sequence control value.
 */
package kd.scmc.pm.opplugin.om;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 工序序列控制校验
 */
public class SfcSequenceControlVal extends AbstractValidator {
    private final static Log logger = LogFactory.getLog(SfcSequenceControlVal.class);
    /**
     * Static per-org answer of the sequence control parameter, filled by isSfcSequenceControl and
     * emptied at the start of every validate, so a changed parameter is read again on the next
     * validation.
     */
    private static final Map<Long, Boolean> cacheParam = new ConcurrentHashMap<>(16);
    private static final String SFC_MANFTECH = "sfc_manftech";

    @Override
    public void validate() {
        cacheParam.clear();
        String operate = this.getOperateKey();
        if (!"submit".equals(operate)) {
            return;
        }
        Set<Long> oprEntryIds = new HashSet<>(16);
        Set<Long> oprTechids = new HashSet<>(16);
        // 按工序分录汇总本次基本数量
        Map<Long, BigDecimal> sametotalMap = new HashMap<>(16);
        // Only bills whose modeltype is B feed the entry ids and routing ids that drive the single
        // routing query below.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String modelType = bill.getString("modeltype");
            if (!"B".equals(modelType)) {
                continue;
            }
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entryColl) {
                long oprEntryId = entry.getLong("oprentryid");
                long techid = entry.getLong("techid");
                oprEntryIds.add(oprEntryId);
                oprTechids.add(techid);
                BigDecimal baseqty = entry.getBigDecimal("baseqty");
                BigDecimal total = BigDecimal.ZERO;
                // Several lines, in one bill or across bills, can point at the same operation
                // entry, so their base quantities add up: lines of 30 and 20 on one entry give 50
                // for it.
                if (sametotalMap.containsKey(oprEntryId)) {
                    total = sametotalMap.get(oprEntryId);
                }
                sametotalMap.put(oprEntryId, total.add(baseqty));
            }
        }
        // 1005 makes a failed check an error and 1006 a warning. Operations with other values are
        // not checked.
        Set<String> seqControlSet = Sets.newHashSet("1005", "1006");
        if (!oprEntryIds.isEmpty() && !oprTechids.isEmpty()) {
            Map<Long, Map<String, Map<String, Object>>> oprEntryMap =
                getOprEntryMap(oprTechids, oprEntryIds, SFC_MANFTECH, seqControlSet);
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject obj = dataEntity.getDataEntity();
                // This pass walks every bill in the batch, and the map lookup decides which lines
                // are checked.
                for (DynamicObject entry : obj.getDynamicObjectCollection("billentry")) {
                    long oprEntryId = entry.getLong("oprentryid");
                    BigDecimal completqty = entry.getBigDecimal("baseqty");
                    // Entries missing from the map produce no message. These are entries whose
                    // routing org has sequence control off, whose operation number is not a whole
                    // number, or whose control value is not 1005 or 1006.
                    if (oprEntryMap.containsKey(oprEntryId)) {
                        Map<String, Map<String, Object>> neighbors = oprEntryMap.get(oprEntryId);
                        Map<String, Object> prev = neighbors.get("prev");
                        Map<String, Object> self = neighbors.get("self");
                        Object machiningtype = self.get("machiningtype");
                        // 无上道工序或加工方式不是1003时跳过
                        if (prev == null || Objects.isNull(machiningtype) || !"1003".equals(machiningtype.toString())) {
                            continue;
                        }
                        String seqreportctrl = (String)self.get("reportseqctrl");
                        // The quantity checked is the batch total for the operation entry plus the
                        // routing's already ordered outsourcing quantity, not the line's own
                        // baseqty: lines of 30 and 20 with 40 already ordered give 90, and each of
                        // those lines is checked with that same 90.
                        if (sametotalMap.containsKey(oprEntryId)) {
                            completqty = sametotalMap.get(oprEntryId);
                        }
                        completqty = completqty.add((BigDecimal)self.get("totaloproutorderqty"));
                        Map<String, String> msgMap = new HashMap<>(2);
                        // checkSeqControl always fills "error", so strMsg is set here even when
                        // the check passes.
                        Boolean ispass = checkSeqControl(completqty, msgMap, self, prev, SFC_MANFTECH);
                        String strMsg = msgMap.get("error");
                        // 信息过长时截断
                        if (strMsg.length() > 1000) {
                            strMsg = strMsg.substring(0, 1000) + "...";
                        }
                        if (!ispass && "1006".equals(seqreportctrl)) {
                            this.addWarningMessage(dataEntity, strMsg);
                        } else if (!ispass && "1005".equals(seqreportctrl)) {
                            this.addErrorMessage(dataEntity, strMsg);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true when the previous operation covers completqty and always stores a message under
     * "error" in msgMap, pass or fail; current supplies the operation's own sequence and number
     * for the text.
     */
    private Boolean checkSeqControl(BigDecimal completqty, Map<String, String> msgMap, Map<String, Object> current,
        Map<String, Object> prev, String entityKey) {
        Boolean isPass = Boolean.TRUE;
        BigDecimal oprtotaloutqty = (BigDecimal)prev.get("oprtotaloutqty");
        BigDecimal oprtotalqualifiedqty = (BigDecimal)prev.get("oprtotalqualifiedqty");
        logger.info("SequenceControlVal----本次completqty--" + completqty + "---oprtotaloutqty--" + oprtotaloutqty
            + "---oprtotalqualifiedqty---" + oprtotalqualifiedqty);
        // The qualified-quantity text is the default and is kept for every failure except the
        // transferred-out one.
        String messageError = String.format(ResManager.loadKDString(
            "本道工序（工序序列：%1$s，工序号：%2$s）的工序委外订单的合计数量应小于等于上一道序（工序序列：%3$s，工序号：%4$s）的汇报合格数量（%5$s）。",
            "SfcSequenceControlVal_1", "scmc-mm-om", new Object[0]), current.get("oprparent"), current.get("oprno"),
            prev.get("oprparent"), prev.get("oprno"), oprtotalqualifiedqty.stripTrailingZeros().toPlainString());
        // With both previous quantities at zero or below nothing is covered, so any quantity
        // fails, even zero.
        if (oprtotaloutqty.compareTo(BigDecimal.ZERO) <= 0 && oprtotalqualifiedqty.compareTo(BigDecimal.ZERO) <= 0) {
            isPass = Boolean.FALSE;
        } else if (oprtotaloutqty.compareTo(BigDecimal.ZERO) > 0 && oprtotaloutqty.compareTo(completqty) < 0) {
            isPass = Boolean.FALSE;
            messageError = String.format(
                ResManager.loadKDString(
                    "本道工序（工序序列：%1$s，工序号：%2$s）的工序委外订单的合计数量应小于等于上一道序（工序序列：%3$s，工序号：%4$s）的已转出数量（%5$s）。",
                    "SfcSequenceControlVal_2", "scmc-mm-om", new Object[0]),
                current.get("oprparent"), current.get("oprno"), prev.get("oprparent"), prev.get("oprno"),
                oprtotaloutqty.stripTrailingZeros().toPlainString());
        } else if (oprtotalqualifiedqty.compareTo(completqty) < 0) {
            isPass = Boolean.FALSE;
        }
        msgMap.put("error", messageError);
        return isPass;
    }

    /**
     * Maps each requested operation entry id to its own data and its previous and next operation.
     * oprIdSet holds routing ids and oprentryIdSet the entry ids to report on; an empty routing
     * set gives an empty map.
     */
    private Map<Long, Map<String, Map<String, Object>>> getOprEntryMap(Set<Long> oprIdSet, Set<Long> oprentryIdSet,
        String entityKey, Set<String> seqControlSet) {
        Map<Long, Map<String, Map<String, Object>>> oprEntryPrevAndNextData = new HashMap<>(16);
        if (!oprIdSet.isEmpty()) {
            QFilter qf = new QFilter("id", "in", oprIdSet);
            String sql =
                "id,org,oprentryentity.id,oprentryentity.oprno,oprentryentity.oprtotaloutqty,oprentryentity.oprtotalreportqty,oprentryentity.machiningtype,oprentryentity.oprparent,oprentryentity.oprctrlstrategy.reportseqctrl,oprentryentity.totaloproutorderqty,oprentryentity.oprtotalqualifiedqty";
            Map<Long, Map<String, Object>> oprDataMap = new HashMap<>(16);
            try (DataSet rows = QueryServiceHelper.queryDataSet("sfc_manftech.getOprAllMap", entityKey, sql,
                qf.toArray(), null);) {
                for (Row row : rows) {
                    Long id = row.getLong("id");// 工艺路线id
                    Long entryid = row.getLong("oprentryentity.id");// 工艺路线分录id
                    Long orgid = row.getLong("org");// 工艺路线组织
                    String oprno = row.getString("oprentryentity.oprno");// 工序号
                    String oprparent = row.getString("oprentryentity.oprparent"); // 工序序列
                    String machiningtype = row.getString("oprentryentity.machiningtype"); // 加工方式
                    String reportseqctrl = row.getString("oprentryentity.oprctrlstrategy.reportseqctrl");// 汇报序列控制
                    // Operation numbers must be whole numbers because neighbours are ordered by their
                    // integer value. Routings of orgs without sequence control are dropped here.
                    if (!NumberUtils.isDigits(oprno) || !isSfcSequenceControl(orgid)) {
                        continue;
                    }
                    Integer oprnoInt = Integer.parseInt(oprno);
                    BigDecimal oprtotaloutqty = row.getBigDecimal("oprentryentity.oprtotaloutqty");// 工序累计转出数量
                    BigDecimal oprtotalreportqty = row.getBigDecimal("oprentryentity.oprtotalreportqty");// 工序累计汇报数量
                    BigDecimal oprtotalqualifiedqty = row.getBigDecimal("oprentryentity.oprtotalqualifiedqty");// 工序累计合格数量
                    BigDecimal totaloproutorderqty = row.getBigDecimal("oprentryentity.totaloproutorderqty");// 合计委外订单数量
                    // oprno is stored as an Integer so operations sort by number, putting 5 before
                    // 10 where text order would put "10" first.
                    Map<String, Object> newMap = new HashMap<>(16);
                    newMap.put("oprno", oprnoInt);
                    newMap.put("id", id);
                    newMap.put("oprparent", oprparent);
                    newMap.put("reportseqctrl", reportseqctrl);
                    newMap.put("entryid", entryid);
                    newMap.put("oprtotaloutqty", oprtotaloutqty);
                    newMap.put("totaloproutorderqty", totaloproutorderqty);
                    newMap.put("oprtotalqualifiedqty", oprtotalqualifiedqty);
                    newMap.put("oprtotalreportqty", oprtotalreportqty);
                    newMap.put("machiningtype", machiningtype);
                    oprDataMap.put(entryid, newMap);
                }
            }
            // Only requested entries are dropped for a control value other than 1005 or 1006; the
            // routing's other operations stay whatever their value, so they can still be a
            // requested operation's neighbour.
            oprDataMap.entrySet()
                .removeIf(entry -> !seqControlSet.contains(entry.getValue().get("reportseqctrl").toString())
                    && oprentryIdSet.contains(entry.getKey()));
            oprEntryPrevAndNextData = getOprEntryPrevAndNextData(oprDataMap, oprentryIdSet);
        }
        return oprEntryPrevAndNextData;
    }

    /**
     * Neighbours are taken among operations of the same routing that share the requested
     * operation's oprparent, ordered by operation number; a requested entry absent from oprDataMap
     * gets no result.
     */
    private Map<Long, Map<String, Map<String, Object>>>
        getOprEntryPrevAndNextData(Map<Long, Map<String, Object>> oprDataMap, Set<Long> oprentryIdSet) {
        // 第一步：按工艺路线id分组
        Map<Long, List<Entry<Long, Map<String, Object>>>> grouped =
            oprDataMap.entrySet().stream().collect(Collectors.groupingBy(entry -> (Long)entry.getValue().get("id")));
        // 第二步：每组按工序号排序
        grouped.replaceAll(
            (id, entries) -> entries.stream()
                .sorted(Comparator.comparingInt(entry -> (Integer)entry.getValue().get("oprno")))
                .collect(Collectors.toList()));
        Map<Long, Map<String, Map<String, Object>>> result = new HashMap<>(16);
        for (List<Entry<Long, Map<String, Object>>> entries : grouped.values()) {
            for (int i = 0; i < entries.size(); i++) {
                Entry<Long, Map<String, Object>> current = entries.get(i);
                if (oprentryIdSet.contains(current.getKey())) {
                    Map<String, Object> oprRow = current.getValue();
                    String oprparent = (String)oprRow.get("oprparent");
                    // Other sequences of the routing are ignored: with sequence A holding 10, 20
                    // and 40 and sequence B holding 30, operation 40 of A gets 20 as previous and
                    // no next.
                    List<Entry<Long, Map<String, Object>>> newSortList =
                        entries.stream().filter(entry -> entry.getValue().get("oprparent").equals(oprparent))
                            .sorted(Comparator.comparingInt(entry -> (Integer)entry.getValue().get("oprno")))
                            .collect(Collectors.toList());
                    for (int k = 0; k < newSortList.size(); k++) {
                        Entry<Long, Map<String, Object>> newcurrent = newSortList.get(k);
                        if (current.getKey().equals(newcurrent.getKey())) {
                            Map<String, Map<String, Object>> neighbors = new HashMap<>();
                            // prev and next are copies of the neighbour maps while self is the map
                            // held in oprDataMap; the first operation of a sequence gets a null
                            // prev, which validate skips.
                            Map<String, Object> prev = k > 0 ? new HashMap<>(newSortList.get(k - 1).getValue()) : null;
                            Map<String, Object> next =
                                k < newSortList.size() - 1 ? new HashMap<>(newSortList.get(k + 1).getValue()) : null;
                            neighbors.put("prev", prev);
                            neighbors.put("next", next);
                            neighbors.put("self", newcurrent.getValue());
                            result.put(current.getKey(), neighbors);
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 是否开启工序序列控制
     */
    private Boolean isSfcSequenceControl(Long orgid) {
        // Org ids of zero or below answer false without a lookup, and an org whose parameters hold
        // no sequencecontrol value answers false without being cached, so it is read again on the
        // next call.
        Boolean iscontrol = Boolean.FALSE;
        String appid = "0MBBHXN52LR4";
        if (orgid > 0) {
            if (cacheParam.containsKey(orgid)) {
                iscontrol = cacheParam.get(orgid);
            } else {
                AppParam appParam = new AppParam(appid, orgid, 0L);
                Map<String, Object> parameterMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
                if (parameterMap.get("sequencecontrol") != null) {
                    iscontrol = (Boolean)parameterMap.get("sequencecontrol");
                    cacheParam.put(orgid, iscontrol);
                }
            }
        }
        return iscontrol;
    }
}
