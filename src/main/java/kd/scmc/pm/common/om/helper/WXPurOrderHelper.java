/*
 * Applies outsourcing order change bills to their source orders and keeps the orders' component
 * lists. check runs before the operation and refuses the batch when any bill's source order, found
 * by sourceid, is missing or has another version. updatePurOrder then copies header fields and
 * changed rows onto each order, raises its version and marks the bill active. checkAndGenStocks
 * creates missing component lists from BOM entries and skips orders whose lists are locked. Both
 * check and updatePurOrder load the orders in one batch through loadOrders.
 */
package kd.scmc.pm.common.om.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 委外订单变更单生效帮助类
 *
 */
public class WXPurOrderHelper {

    /**
     * 组件清单实体
     */
    public static final String OM_COMPONENTLIST = "om_componentlist";

    private static final String PM_OM_PURORDERBILL = "pm_om_purorderbill";

    private WXPurOrderHelper() {
    }

    /**
     * 返回正在被编辑或操作（被数据锁锁定）的组件清单id
     */
    public static Set<String> getLocked(Set<String> ids) {
        // Returns the subset of ids currently held by a data mutex on the component list entity;
        // an empty result means none is locked.
        return DataMutex.getLocked(OM_COMPONENTLIST, ids);
    }

    /**
     * 变更单的源订单须存在且版本与变更单一致，否则取消操作并提示
     */
    public static boolean check(BeforeOperationArgs e) {
        // The first failing bill sets the cancel message and ends the loop, so later failing bills
        // are not reported.
        Map<Object, DynamicObject> orders = loadOrders(e.getDataEntities());
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject order = orders.get(bill.get("sourceid"));
            // Versions are compared as strings. For example, a bill still at "1" is refused once
            // an earlier change has raised the order to "2".
            if (order == null || !Objects.equals(order.getString("version"), bill.getString("version"))) {
                e.setCancelMessage(String.format(ResManager.loadKDString("变更单%1$s的源订单不存在或版本已变化。",
                        "WXPurOrderHelper_0", "scmc-mm-om"), bill.getString("billno")));
                return false;
            }
        }
        return true;
    }

    /**
     * 将变更单的变更写回源订单，订单版本加一，变更单置为已生效
     */
    public static void updatePurOrder(DynamicObject[] bills) {
        // Precondition: every sourceid must resolve to an order, as check ensures; no null check
        // is made here.
        Map<Object, DynamicObject> orders = loadOrders(bills);
        for (DynamicObject bill : bills) {
            DynamicObject order = orders.get(bill.get("sourceid"));
            order.set("supplier", bill.get("supplier"));
            order.set("linkmanphone", bill.get("linkmanphone"));
            // New billentry rows also take material and bomid from the change row; payment rows
            // copy only payamount.
            changeRows(order, bill, "billentry", "entrychangetype", new String[] { "material", "bomid" }, "qty",
                    "baseqty", "auxqty", "receivebaseqtyup");
            changeRows(order, bill, "purbillentry_pay", "payentrychangetype", new String[0], "payamount");
            // An order at version 1 becomes 2. If two bills share a source order, loadOrders gives
            // them the same object, so both changes apply and the version rises twice.
            order.set("version", order.getInt("version") + 1);
            // activestatus "B" is a value WXPurorderBillActiveValidator refuses, so a bill cannot
            // take effect twice.
            bill.set("activestatus", "B");
            bill.set("activer", RequestContext.get().getCurrUserId());
            bill.set("activedate", new Date());
        }
        // Orders are saved first, then the bills carrying their new active status, user and date.
        SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(bills);
    }

    /**
     * 按变更类型改订单分录：A新增（另取addedFields），B修改，C删除，其余不变
     */
    private static void changeRows(DynamicObject order, DynamicObject bill, String entryKey, String changeTypeKey,
            String[] addedFields, String... fields) {
        // Change rows are matched to order rows by comparing the order row id with the change
        // row's sourceentryid.
        DynamicObjectCollection orderRows = order.getDynamicObjectCollection(entryKey);
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            String changeType = row.getString(changeTypeKey);
            DynamicObject orderRow = orderRows.stream()
                    .filter(r -> r.getLong("id") == row.getLong("sourceentryid")).findFirst().orElse(null);
            // For "A", any match is ignored and a new row is appended instead.
            if ("A".equals(changeType)) {
                orderRow = orderRows.addNew();
                for (String field : addedFields) {
                    orderRow.set(field, row.get(field));
                }
            } else if ("C".equals(changeType)) {
                orderRows.remove(orderRow);
                continue;
            } else if (!"B".equals(changeType)) {
                continue;
            }
            // Reached for "A" and "B" only, so a new row gets addedFields plus fields.
            for (String field : fields) {
                orderRow.set(field, row.get(field));
            }
        }
    }

    /**
     * 为没有组件清单的BOM分录生成组件清单；组件清单被锁定的订单跳过并提示
     */
    public static OperateErrorInfo checkAndGenStocks(DynamicObject[] orders, List<DynamicObject> successObjs) {
        // Skipped orders add a message, and the messages are returned joined by newlines as one
        // error info, or null when no order was skipped. successObjs receives every order that was
        // not skipped, in input order.
        List<String> messages = new ArrayList<>();
        for (DynamicObject order : orders) {
            // One query per order reads the ids and order entry ids of its existing component
            // lists.
            DynamicObjectCollection stocks = QueryServiceHelper.query(OM_COMPONENTLIST, "id,orderentryid",
                    new QFilter("orderid", "=", order.getPkValue()).toArray());
            Set<String> stockIds = stocks.stream().map(s -> s.getString("id")).collect(Collectors.toSet());
            // If any one of the order's lists is locked, the whole order is skipped, including
            // entries that have no list yet.
            if (!getLocked(stockIds).isEmpty()) {
                messages.add(String.format(ResManager.loadKDString("委外订单%1$s的组件清单正在被编辑或操作。",
                        "WXPurOrderHelper_1", "scmc-mm-om"), order.getString("billno")));
                continue;
            }
            Set<Long> stockEntryIds = stocks.stream().map(s -> s.getLong("orderentryid")).collect(Collectors.toSet());
            List<DynamicObject> newStocks = new ArrayList<>();
            for (DynamicObject entry : order.getDynamicObjectCollection("billentry")) {
                // Entries with bomid 0, or that already have a list, are skipped, so a second run
                // creates no duplicates.
                if (entry.getLong("bomid") == 0 || stockEntryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                DynamicObject bom = BusinessDataServiceHelper
                        .loadFromCache(new Object[] { entry.get("bomid") }, "pdm_mftbom").get(entry.get("bomid"));
                DynamicObject stock = ORM.create().newDynamicObject(OM_COMPONENTLIST);
                // The list's billno is the order billno, a dash and the entry seq; for example,
                // "PO-001" with seq 2 gives "PO-001-2".
                stock.set("billno", order.getString("billno") + "-" + entry.getInt("seq"));
                stock.set("orderid", order.getPkValue());
                stock.set("orderentryid", entry.getPkValue());
                stock.set("material", entry.get("material"));
                // Only material and the numerator/denominator pair are copied; qty is not set
                // here, and WXPurOrderOpHelper.calMaterial derives it from these two values.
                for (DynamicObject bomEntry : bom.getDynamicObjectCollection("entry")) {
                    DynamicObject stockEntry = stock.getDynamicObjectCollection("entry").addNew();
                    stockEntry.set("material", bomEntry.get("material"));
                    stockEntry.set("qtynumerator", bomEntry.get("qtynumerator"));
                    stockEntry.set("qtydenominator", bomEntry.get("qtydenominator"));
                }
                newStocks.add(stock);
            }
            // Saves once per order, with an empty array when the order needs no new list.
            SaveServiceHelper.save(newStocks.toArray(new DynamicObject[0]));
            successObjs.add(order);
        }
        return messages.isEmpty() ? null : new OperateErrorInfo(String.join("\n", messages));
    }

    private static Map<Object, DynamicObject> loadOrders(DynamicObject[] bills) {
        // loadFromCache returns a map keyed by id, so bills sharing a sourceid share one order
        // object.
        Object[] sourceIds = Arrays.stream(bills).map(b -> b.get("sourceid")).toArray();
        return BusinessDataServiceHelper.loadFromCache(sourceIds, PM_OM_PURORDERBILL);
    }
}
