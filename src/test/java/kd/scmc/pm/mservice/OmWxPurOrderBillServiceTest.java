/*
 * Tests the business service "updateWxPurOrderBillConfirmStatus", called through
 * DispatchServiceHelper. setUp stores order 1 at version "2" and two change bills that point to it
 * through "sourceid": one at version "2" and one at version "1", both with confirm status "A".
 * Each test sends a map of entry, ids and confirmstatus and reads the reply's "fail" text. It then
 * reloads the change bills to see which status moved.
 */
package kd.scmc.pm.mservice;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.load;
import static kd.scmc.pm.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

class OmWxPurOrderBillServiceTest {

    private static final String CHANGE = "pm_om_wxpurorderbill";
    private DynamicObject current;
    private DynamicObject old;

    @BeforeEach
    void setUp() {
        // Empties the in-memory store so that each test starts with only the three bills saved
        // below.
        DataStore.clear();
        save(bill("pm_om_purorderbill", "id", 1L, "version", "2"));
        current = save(bill(CHANGE, "sourceid", 1L, "version", "2", "confirmstatus", "A"));
        old = save(bill(CHANGE, "sourceid", 1L, "version", "1", "confirmstatus", "A"));
    }

    @SuppressWarnings("unchecked")
    private static String fail(Map<String, Object> param) {
        // The reply is read as a map of strings and only its "fail" entry is kept; the first test
        // expects it to be empty when the update goes through.
        return ((Map<String, String>) DispatchServiceHelper.invokeBizService("scmc", "pm", "OmWxPurOrderBillService",
            "updateWxPurOrderBillConfirmStatus", param)).get("fail");
    }

    private static Map<String, Object> param(String entry, Object ids, String confirmStatus) {
        Map<String, Object> param = new HashMap<>();
        param.put("entry", entry);
        param.put("ids", ids);
        param.put("confirmstatus", confirmStatus);
        return param;
    }

    private String status(DynamicObject bill) {
        return load(CHANGE, bill.getPkValue()).getString("confirmstatus");
    }

    @Test
    void serviceSetsTheConfirmStatusOfTheChangeBillsOfTheOrdersCurrentVersion() {
        // The id "1" is the order's id, not a change bill's; only the change bill whose version
        // matches the order's current version "2" becomes "B", while the version "1" bill keeps
        // "A".
        assertEquals("", fail(param(CHANGE, Collections.singletonList("1"), "B")));
        assertEquals("B", status(current));
        assertEquals("A", status(old));
    }

    @Test
    void serviceAnswersWhyItUpdatedNothing() {
        // Each call trips a different check in turn: a null map, null ids, ids that are not a
        // list, a blank entry, an id nothing matches, and status "E"; with ids "1" and "7" the
        // reply is about the status, not the unknown id.
        assertEquals("请提供接口参数值。", fail(null));
        assertEquals("请填写“ids”。", fail(param(CHANGE, null, "B")));
        assertEquals("ids参数类型错误。", fail(param(CHANGE, "1", "B")));
        assertEquals("参数“entry”或“ids”为空。", fail(param(" ", Collections.singletonList("1"), "B")));
        assertEquals("ids检索不到数据。", fail(param(CHANGE, Collections.singletonList("7"), "B")));
        assertEquals("确认状态不在规定的参数范围中。", fail(param(CHANGE, Arrays.asList("1", "7"), "E")));
        // Order 2 is at version "1" and no change bill points to it, so nothing qualifies; naming
        // the order entity itself as entry also finds no change bill.
        save(bill("pm_om_purorderbill", "id", 2L, "version", "1"));
        assertEquals("没有符合条件的变更单。", fail(param(CHANGE, Collections.singletonList("2"), "B")));
        assertEquals("没有符合条件的变更单。", fail(param("pm_om_purorderbill", Collections.singletonList("1"), "B")));
        // None of the refused calls touched the current change bill.
        assertEquals("A", status(current));
    }
}
