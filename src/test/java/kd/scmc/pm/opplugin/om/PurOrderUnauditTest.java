/*
 * Tests the unaudit operation on audited order PO1, which is model "B" and confirmed by the
 * supplier ("confirmstatus" "B"). While an audited production order points to its row, both
 * refusals are reported together, joined by "\n". After the production order goes back to "A" and
 * the confirm status to "A", unaudit succeeds and the stored order returns to status "A".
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

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class PurOrderUnauditTest {

    private static final String ORDER = "pm_om_purorderbill";

    @Test
    void unauditIsRefusedForDownstreamProductionOrdersAndAConfirmedSupplier() {
        DataStore.clear();
        DynamicObject order = bill(ORDER, "billno", "PO1", "modeltype", "B", "billstatus", "C", "confirmstatus", "B",
            "billtype", ref(1L, "number", "pm_om_purorderbill_POM_S"));
        row(order, "billentry", "srcbillentity", "sfc_manftech", "oprentryid", 502L);
        save(order);
        DynamicObject mftOrder = bill("pom_mftorder", "billstatus", "C");
        // Linked to the order row through "bizsourceentryid"; while its status is "C" it blocks
        // the unaudit.
        row(mftOrder, "treeentryentity", "bizsourceentryid", first(order, "billentry").getPkValue());
        save(mftOrder);
        assertEquals("第1分录存在关联的受托工单，反审核失败。\n委外订单PO1：供应商已确认，无法反审核。",
            messages(operate("unaudit", ORDER, order)));

        mftOrder.set("billstatus", "A");
        save(mftOrder);
        // The order is not saved after this change; the operation receives the in-memory object,
        // so the confirm check reads the value passed in.
        order.set("confirmstatus", "A");
        assertEquals("", messages(operate("unaudit", ORDER, order)));
        // Reloading from the store shows that the operation wrote the new bill status.
        assertEquals("A", load(ORDER, order.getPkValue()).getString("billstatus"));
    }
}
