/*
 * Tests the audit operation, which pushes production orders ("pom_mftorder") from model "B" orders
 * whose rows come from "sfc_manftech". routing() stores routing 500 with operation row 502, whose
 * material master 61 has base unit 1 and unit 2, and a conversion from unit 1 to unit 2 of 1/10.
 * The production orders show up asynchronously, so mftOrders polls the store for them. Push
 * failures come out of operate as KDBizException.
 */
package kd.scmc.pm.opplugin.om;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.first;
import static kd.scmc.pm.Bills.operate;
import static kd.scmc.pm.Bills.ref;
import static kd.scmc.pm.Bills.row;
import static kd.scmc.pm.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

class PurOrderBillAuditOpTest {

    private static final String ORDER = "pm_om_purorderbill";

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    private static void routing() {
        DynamicObject tech = bill("sfc_manftech", "id", 500L, "org", ref(71L));
        // Material 51 carries master 61 under "masterid"; the unit conversion below is keyed by
        // that master, not by 51.
        row(tech, "oprentryentity", "id", 502L, "material", ref(51L, "masterid", ref(61L)), "baseunit", ref(1L),
            "unit", ref(2L));
        save(tech);
        // Numerator 1 over denominator 10: a base quantity of 20 in unit 1 becomes 2 in unit 2.
        save(bill("bd_measureunitconv", "material", 61L, "srcunit", 1L, "desunit", 2L, "numerator", BigDecimal.ONE,
            "denominator", BigDecimal.TEN));
    }

    private static DynamicObject order(String billno, String modelType, String srcEntity, int baseQty) {
        DynamicObject order = bill(ORDER, "billno", billno, "modeltype", modelType);
        // The order's single row points at routing 500 and its row 502, and is measured in base
        // unit 1.
        row(order, "billentry", "srcbillentity", srcEntity, "srcbillid", 500L, "srcbillentryid", 502L, "baseqty",
            new BigDecimal(baseQty), "baseunit", ref(1L));
        return save(order);
    }

    private static List<DynamicObject> mftOrders(int count) throws InterruptedException {
        // Checks every 20 ms until at least count production orders are stored or 5 seconds pass,
        // then returns whatever is there. A shortfall therefore fails on the size assertion
        // instead of hanging.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
            && DataStore.load("pom_mftorder").size() < count;) {
            Thread.sleep(20);
        }
        return DataStore.load("pom_mftorder");
    }

    @Test
    void auditedOrdersOfOneOperationEachGetAProductionOrder() throws InterruptedException {
        routing();
        DynamicObject[] orders = { order("PO1", "B", "sfc_manftech", 20), order("PO2", "B", "sfc_manftech", 30) };
        assertTrue(operate("audit", ORDER, orders).isSuccess());
        List<DynamicObject> mftOrders = mftOrders(2);
        assertEquals(2, mftOrders.size());
        for (DynamicObject order : orders) {
            // Picks the production order whose first "treeentryentity" row names this order's id
            // as "bizsourcebillid".
            DynamicObject row = mftOrders.stream().map(m -> first(m, "treeentryentity"))
                .filter(r -> r.getLong("bizsourcebillid") == order.getLong("id")).findFirst().get();
            DynamicObject orderRow = first(order, "billentry");
            assertEquals(orderRow.getPkValue(), row.get("bizsourceentryid"));
            assertEquals(order.getString("billno"), row.getString("bizsourcenumber"));
            assertEquals(orderRow.get("baseqty"), row.get("baseqty"));
            // The quantity is converted: 20 / 10 = 2 for PO1 and 30 / 10 = 3 for PO2. compareTo
            // ignores BigDecimal scale, where equals would not.
            assertEquals(0, orderRow.getBigDecimal("baseqty").divide(BigDecimal.TEN).compareTo(row.getBigDecimal("qty")));
        }
    }

    @Test
    void ordersOfAnotherModelTypeOrFromElsewhereCreateNothing() throws InterruptedException {
        routing();
        // PO1 has model type "A" and PO2 comes from "pm_purapplybill", so neither should push
        // anything.
        operate("audit", ORDER, order("PO1", "A", "sfc_manftech", 20), order("PO2", "B", "pm_purapplybill", 20));
        // With no count to wait for, a fixed pause gives any background push time to appear before
        // the store is checked for zero.
        Thread.sleep(300);
        assertEquals(0, DataStore.load("pom_mftorder").size());
    }

    @Test
    void aPushWhoseSourceIsMissingFailsWithThePushMessage() {
        // routing() is not called, so source bill 500 is missing; the push error is thrown with
        // the "下推失败:" prefix.
        KDBizException e = assertThrows(KDBizException.class,
            () -> operate("audit", ORDER, order("PO1", "B", "sfc_manftech", 20)));
        assertEquals("下推失败:Source bill 500 of sfc_manftech not found.", e.getMessage());
    }

    @Test
    void aMissingUnitConversionFailsThePushWithItsReason() {
        routing();
        DynamicObject conversion = DataStore.load("bd_measureunitconv").get(0);
        // Pointing the conversion at unit 3 leaves no conversion from unit 1 to unit 2 for master
        // 61.
        conversion.set("desunit", 3L);
        save(conversion);
        KDBizException e = assertThrows(KDBizException.class,
            () -> operate("audit", ORDER, order("PO1", "B", "sfc_manftech", 20)));
        assertEquals("下推失败:No conversion from unit 1 to 2 for material 61.", e.getMessage());
    }
}
