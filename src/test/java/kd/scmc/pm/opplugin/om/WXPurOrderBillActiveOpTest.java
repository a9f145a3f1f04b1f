/*
 * Tests the "active" operation, which applies an audited change bill to its source order 1 when
 * the versions match. setUp stores BOM 21, with component material 91 at 2 per unit, and order 1
 * at version "1" with row 11 (5, BOM 21) and row 12 (3). change() builds a change bill on order 1
 * with supplier 82. On success the order's version goes up, the supplier is replaced, rows are
 * changed by "entrychangetype", the change bill's "activestatus" becomes "B" and component lists
 * are made; any refusal comes back as a message.
 */
package kd.scmc.pm.opplugin.om;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.first;
import static kd.scmc.pm.Bills.load;
import static kd.scmc.pm.Bills.messages;
import static kd.scmc.pm.Bills.operate;
import static kd.scmc.pm.Bills.ref;
import static kd.scmc.pm.Bills.row;
import static kd.scmc.pm.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;
import kd.scm.pur.mservice.PurXOrderOmServiceImpl;

class WXPurOrderBillActiveOpTest {

    private static final String CHANGE = "pm_om_wxpurorderbill";
    private static final String ORDER = "pm_om_purorderbill";

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DynamicObject bom = bill("pdm_mftbom", "id", 21L);
        row(bom, "entry", "material", ref(91L), "qtynumerator", new BigDecimal(2), "qtydenominator", BigDecimal.ONE);
        save(bom);
        DynamicObject order = bill(ORDER, "id", 1L, "billno", "PO1", "version", "1");
        row(order, "billentry", "id", 11L, "qty", new BigDecimal(5), "baseqty", new BigDecimal(5), "bomid", 21L,
            "srcbillentity", "pm_purapplybill", "srcbillid", 7L);
        row(order, "billentry", "id", 12L, "qty", new BigDecimal(3));
        save(order);
    }

    private static DynamicObject change(String billno, String modelType, String version, String billStatus) {
        return bill(CHANGE, "billno", billno, "modeltype", modelType, "sourceid", 1L, "version", version,
            "billstatus", billStatus, "supplier", ref(82L));
    }

    @Test
    void activationWritesTheChangesOntoTheOrderAndGeneratesItsComponentLists() {
        DynamicObject change = change("CB1", "A", "1", "C");
        // Type "B" changes row 11 to 8, type "A" adds a row of 4 with material 93 and BOM 21, and
        // type "C" removes row 12, so the order ends with two rows.
        row(change, "billentry", "entrychangetype", "B", "sourceentryid", 11L, "qty", new BigDecimal(8),
            "baseqty", new BigDecimal(8));
        row(change, "billentry", "entrychangetype", "A", "qty", new BigDecimal(4), "baseqty", new BigDecimal(4),
            "material", ref(93L), "bomid", 21L);
        row(change, "billentry", "entrychangetype", "C", "sourceentryid", 12L);
        assertEquals("", messages(operate("active", CHANGE, change)));

        DynamicObject order = load(ORDER, 1L);
        // The stored version "1" was raised to 2 by the activation.
        assertEquals(2, order.getInt("version"));
        assertEquals(82L, order.getLong("supplier.id"));
        DynamicObjectCollection rows = order.getDynamicObjectCollection("billentry");
        assertEquals(2, rows.size());
        assertEquals(8, rows.get(0).getInt("qty"));
        assertEquals(4, rows.get(1).getInt("qty"));
        assertEquals("B", load(CHANGE, change.getPkValue()).getString("activestatus"));
        List<DynamicObject> stocks = DataStore.load("om_componentlist");
        assertEquals(2, stocks.size());
        assertEquals(11L, stocks.get(0).getLong("orderentryid"));
        // Row 11's component needs 8 × 2 / 1 = 16; the new row's needs 4 × 2 = 8.
        assertEquals(0, new BigDecimal(16).compareTo(first(stocks.get(0), "entry").getBigDecimal("qty")));
        // The added row gets a new id on the order, and its component list refers to that id.
        assertEquals(rows.get(1).getLong("id"), stocks.get(1).getLong("orderentryid"));
        assertEquals(93L, stocks.get(1).getLong("material.id"));
        assertEquals(0, new BigDecimal(8).compareTo(first(stocks.get(1), "entry").getBigDecimal("qty")));
    }

    @Test
    void aModelBChangeBillTellsThePurchaseAppAboutItsSourceOrder() {
        // ACTIVATED is a static list that lasts beyond a single test, so it is emptied first.
        PurXOrderOmServiceImpl.ACTIVATED.clear();
        DynamicObject change = change("CB1", "B", "1", "C");
        row(change, "billentry", "srcbillentity", ORDER, "srcbillid", 1L);
        operate("active", CHANGE, change);
        // Only the model "B" change bill reports its source order, and the id arrives as the
        // string "1".
        assertEquals(Collections.singletonList("1"), PurXOrderOmServiceImpl.ACTIVATED);
    }

    @Test
    void anUnauditedChangeBillIsNotActivated() {
        // Bill status "A" is not audited, so activation is refused and the order stays at version
        // "1".
        assertEquals("变更单CB1未审核、已作废或已生效，不能生效。", messages(operate("active", CHANGE, change("CB1", "A", "1", "A"))));
        assertEquals("1", load(ORDER, 1L).getString("version"));
    }

    @Test
    void aVersionMismatchCancelsTheWholeBatch() {
        // CB1's version "1" matches but CB2's "0" does not, and that one mismatch stops the whole
        // batch: the order keeps version "1" and no change bill is stored.
        assertEquals("变更单CB2的源订单不存在或版本已变化。", messages(
            operate("active", CHANGE, change("CB1", "A", "1", "C"), change("CB2", "A", "0", "C"))));
        assertEquals("1", load(ORDER, 1L).getString("version"));
        assertEquals(0, DataStore.load(CHANGE).size());
    }

    @Test
    void aLockedComponentListIsReportedWhileItsMaterialsAreStillCalculated() {
        // An existing component list for row 11 needs 3 per unit; it is locked so that activation
        // cannot save it normally.
        DynamicObject stock = bill("om_componentlist", "orderid", 1L, "orderentryid", 11L);
        row(stock, "entry", "qtynumerator", new BigDecimal(3), "qtydenominator", BigDecimal.ONE);
        DataMutex.lock("om_componentlist", save(stock).getPkValue());
        // The lock is reported, yet the list's quantity is still recalculated from row 11: 5 × 3 =
        // 15.
        assertEquals("委外订单PO1的组件清单正在被编辑或操作。", messages(operate("active", CHANGE, change("CB1", "A", "1", "C"))));
        assertEquals(0, new BigDecimal(15).compareTo(first(load("om_componentlist", stock.getPkValue()), "entry")
            .getBigDecimal("qty")));
    }
}
