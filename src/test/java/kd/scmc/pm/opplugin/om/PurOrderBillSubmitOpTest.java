/*
 * Tests the submit operation on model "B" orders tied to operation 502 of routing 500. Three
 * checks run, and their messages are joined in this order: the order row's quantity against the
 * summed production orders, sequence control against previous operation 10, and the internal
 * supplier flag. setUp switches on the "sequencecontrol" application parameter. routing() sets the
 * control code and the previous operation's totals; order() saves an order of 10 plus one audited
 * production order that carries the given row quantities.
 */
package kd.scmc.pm.opplugin.om;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.first;
import static kd.scmc.pm.Bills.messages;
import static kd.scmc.pm.Bills.operate;
import static kd.scmc.pm.Bills.ref;
import static kd.scmc.pm.Bills.row;
import static kd.scmc.pm.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class PurOrderBillSubmitOpTest {

    private static final String ORDER = "pm_om_purorderbill";
    /**
     * Reported when the order row's base quantity of 10 is below the sum of its production orders'
     * base quantities.
     */
    private static final String QTY_MSG = "第1分录的合计数量须大于等于加工组织受托工单的合计数量，请修改。";
    /**
     * Only a prefix; each test appends the limit that was exceeded, either the transferred-out or
     * the reported qualified quantity.
     */
    private static final String SEQ_MSG = "本道工序（工序序列：1，工序号：20）的工序委外订单的合计数量应小于等于上一道序（工序序列：1，工序号：10）的";

    @BeforeEach
    void setUp() {
        DataStore.clear();
        SystemParamServiceHelper.setAppParameter(new AppParam("0MBBHXN52LR4", 71L, 0L),
            Collections.singletonMap("sequencecontrol", true));
    }

    /** Operation 20 (machining type 1003) of routing 500 follows operation 10 when prevOut is given. */
    private static void routing(String control, Integer prevOut, int prevQualified) {
        DynamicObject tech = bill("sfc_manftech", "id", 500L, "org", ref(71L), "billstatus", "C");
        if (prevOut != null) {
            // Both operation rows share the control code passed in. Operation 10 holds the
            // transferred-out and qualified totals that limit operation 20.
            row(tech, "oprentryentity", "id", 501L, "oprno", "10", "oprparent", "1", "oprctrlstrategy",
                ref(1L, "reportseqctrl", control), "oprtotaloutqty", new BigDecimal(prevOut), "oprtotalqualifiedqty",
                new BigDecimal(prevQualified));
        }
        // Operation 20 already has 2 ordered, so an order of 10 brings its total to 12; that total
        // is what is compared with operation 10.
        row(tech, "oprentryentity", "id", 502L, "oprno", "20", "oprparent", "1", "machiningtype", "1003",
            "oprctrlstrategy", ref(1L, "reportseqctrl", control), "totaloproutorderqty", new BigDecimal(2));
        save(tech);
    }

    /** A saved model B order of 10 on operation 502, with production orders of the given quantities on its row. */
    private static DynamicObject order(boolean innerSupplier, int... mftQtys) {
        // The supplier is saved again on each call with the given internal-company flag.
        save(bill("bd_supplier", "id", 81L, "chkisinternalcompany", innerSupplier));
        DynamicObject order = bill(ORDER, "billno", "PO1", "modeltype", "B", "supplier", ref(81L));
        row(order, "billentry", "srcbillentity", "sfc_manftech", "oprentryid", 502L, "techid", 500L, "baseqty",
            new BigDecimal(10));
        save(order);
        // The production order is audited ("C"), and each of its rows points back to the order's
        // row through "bizsourceentryid".
        DynamicObject mftOrder = bill("pom_mftorder", "billstatus", "C");
        for (int qty : mftQtys) {
            row(mftOrder, "treeentryentity", "bizsourceentryid", first(order, "billentry").getPkValue(), "baseqty",
                new BigDecimal(qty));
        }
        save(mftOrder);
        return order;
    }

    @Test
    void submitRunsTheQuantitySequenceAndSupplierChecks() {
        // All three checks fail: 10 is below 11; the total of 12 is above a qualified quantity of
        // 0; and the supplier is not internal.
        routing("1005", 0, 0);
        OperationResult result = operate("submit", ORDER, order(false, 11));
        assertFalse(result.isSuccess());
        assertEquals(QTY_MSG + "\n" + SEQ_MSG + "汇报合格数量（0）。\nsupplier需为内部供应商。", messages(result));
    }

    @Test
    void orderQuantityMayEqualButNotFallBelowTheSummedProductionOrders() {
        routing("1005", 0, 20);
        // 6 + 4 = 10 equals the order's 10 and passes; 6 + 5 = 11 exceeds it.
        assertTrue(operate("submit", ORDER, order(true, 6, 4)).isSuccess());
        assertEquals(QTY_MSG, messages(operate("submit", ORDER, order(true, 6, 5))));
    }

    @Test
    void control1005BlocksWhile1006OnlyWarns() {
        // Under 1006 the sequence message is returned but the submit still succeeds; the same data
        // under 1005 fails.
        routing("1006", 0, 0);
        OperationResult warned = operate("submit", ORDER, order(true));
        assertTrue(warned.isSuccess());
        assertEquals(SEQ_MSG + "汇报合格数量（0）。", messages(warned));
        routing("1005", 0, 0);
        assertFalse(operate("submit", ORDER, order(true)).isSuccess());
    }

    @Test
    void theTotalWithOrderedQuantityMustFitTheTransferredOutAndTheQualifiedQuantity() {
        // The total of 12 is above the transferred-out 11 in the first case and above the
        // qualified 11 in the second. 12 and 12 allow it, so equality passes. With transferred-out
        // at 0, the message is about the qualified quantity, as in the other tests.
        routing("1005", 11, 30);
        assertEquals(SEQ_MSG + "已转出数量（11）。", messages(operate("submit", ORDER, order(true))));
        routing("1005", 0, 11);
        assertEquals(SEQ_MSG + "汇报合格数量（11）。", messages(operate("submit", ORDER, order(true))));
        routing("1005", 12, 12);
        assertTrue(operate("submit", ORDER, order(true)).isSuccess());
    }

    @Test
    void anOperationWithoutAPreviousOnePasses() {
        // Without an operation 10 row there is nothing to compare with, so the qualified argument
        // has no effect.
        routing("1005", null, 0);
        assertTrue(operate("submit", ORDER, order(true)).isSuccess());
    }

    @Test
    void aChangeBillIsCheckedOnTheOrderRowItChanges() {
        routing("1005", 0, 20);
        // The production order of 12 is on the original order's row. The unsaved change bill names
        // that row through "sourceentryid", so its 10 is compared with 12 and fails.
        DynamicObject order = order(true, 12);
        DynamicObject change = bill("pm_om_wxpurorderbill", "modeltype", "B", "supplier", ref(81L));
        row(change, "billentry", "srcbillentity", "sfc_manftech", "oprentryid", 502L, "techid", 500L, "baseqty",
            new BigDecimal(10), "sourceentryid", first(order, "billentry").getPkValue());
        assertEquals(QTY_MSG, messages(operate("submit", "pm_om_wxpurorderbill", change)));
    }
}
