/*
 * Recomputes component list quantities from the order entries' base quantities. Base qty is
 * collected per order entry id, and the lists of those entries are loaded in one query. Each list
 * entry's qty becomes baseqty × qtynumerator ÷ qtydenominator, rounded half-up to ten places with
 * trailing zeros stripped. All lists are then saved together.
 */
package kd.scmc.pm.common.om.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 委外订单操作帮助类
 *
 */
public class WXPurOrderOpHelper {

    private WXPurOrderOpHelper() {
    }

    /**
     * 按订单分录的基本数量重算组件清单用量：基本数量 × 分子 ÷ 分母
     */
    public static void calMaterial(DynamicObject[] orders) {
        Map<Long, BigDecimal> baseQtys = new HashMap<>(16);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                baseQtys.put(entry.getLong("id"), entry.getBigDecimal("baseqty"));
            }
        }
        DynamicObject[] stocks = BusinessDataServiceHelper.load(WXPurOrderHelper.OM_COMPONENTLIST,
                "id,orderentryid,entry.qty,entry.qtynumerator,entry.qtydenominator",
                new QFilter("orderentryid", "in", baseQtys.keySet()).toArray());
        for (DynamicObject stock : stocks) {
            BigDecimal baseQty = baseQtys.get(stock.getLong("orderentryid"));
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("entry")) {
                // For example, baseqty 10, numerator 1 and denominator 3 give 3.3333333333. A zero
                // denominator throws ArithmeticException.
                stockEntry.set("qty", baseQty.multiply(stockEntry.getBigDecimal("qtynumerator"))
                        .divide(stockEntry.getBigDecimal("qtydenominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
        SaveServiceHelper.save(stocks);
    }
}
