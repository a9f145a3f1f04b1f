/*
 * Tests the process outsourcing apply bill's form and list plug-ins through BillView and ListView.
 * It reuses PurApplyBillPluginsTest's bill builder, filter matcher and shared quota order checks,
 * giving them this entity's form id and tip text. The store is cleared before each test so saved
 * bills do not carry over between tests.
 */
package kd.scmc.pm.formplugin.apply;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.first;
import static kd.scmc.pm.Bills.ref;
import static kd.scmc.pm.Bills.row;
import static kd.scmc.pm.Bills.save;
import static kd.scmc.pm.formplugin.apply.PurApplyBillPluginsTest.apply;
import static kd.scmc.pm.formplugin.apply.PurApplyBillPluginsTest.matches;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class OutApplyBillPluginsTest {

    private static final String OUT_APPLY = "pm_outapplybill";

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void quotaOrderOfAnAuditedBillOpensTheQuotaFormAndSubmitRefreshesTheRequireType() {
        // An audited ("C"), not closed bill of org 71. Its row's requiretype R1 is the stored
        // value that submit must bring back onto the form.
        DynamicObject apply = apply(OUT_APPLY, "OA1", "C", "A", 71L);
        row(apply, "billentry", "requiretype", "R1");
        BillView view = new BillView(OUT_APPLY, "pm", save(apply));
        view.doOperation("omquota");
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("om_quotaorder_opr", shown.getFormId());
        // billids holds this one bill's primary key as a single-element list.
        assertEquals(Collections.singletonList(apply.getPkValue()), shown.getCustomParams().get("billids"));

        // After submit, row 0 on the form shows the stored requiretype and only the billentry grid
        // has been refreshed.
        assertTrue(view.doOperation("submit").isSuccess());
        assertEquals("R1", view.getModel().getValue("requiretype", 0));
        assertEquals(Collections.singletonList("billentry"), view.updated);
    }

    @Test
    void listQuotaOrderOpensTheQuotaFormForTheSelectedBills() {
        PurApplyBillPluginsTest.assertListQuotaOrderOpens(OUT_APPLY, "om_quotaorder_opr");
    }

    @Test
    void quotaOrderIsRefusedForUnauditedClosedOrMixedBills() {
        PurApplyBillPluginsTest.assertQuotaOrderRefused(OUT_APPLY, "请选择“申请组织”和“单据类型”均相同的工序委外申请单。");
    }

    @Test
    void relatedOperationIsChosenFromTheRowsWorkOrderAndFillsTheWorkProcessFields() {
        // Operation record 601 carries the values that must land in the row's work process fields.
        save(bill("sfc_manftech_f7", "id", 601L, "oprparent", "1", "oprno", "20", "oprdescription", "Cut",
            "oproperation", ref(1L, "number", "OP20", "name", "Cutting")));
        DynamicObject apply = bill(OUT_APPLY, "billno", "OA1");
        // Row 0 has a work order number and an entry seq, so its F7 filter is built. Row 1 has
        // only the number, which gives the tip for the second row, since tips count rows from 1.
        row(apply, "billentry", "wipordernumber", "MO1", "wiporderentryseq", "3");
        row(apply, "billentry", "wipordernumber", "MO1");
        BillView view = new BillView(OUT_APPLY, "pm", apply);
        QFilter filter = view.f7("manftechentryid", 0).getListFilterParameter().getFilter();
        assertTrue(matches(filter, "entrymftentryseq.headbillno", "MO1", "entrymftentryseq.entryseq", "3", "oprinvalid", false));
        view.f7("manftechentryid", 1);
        assertEquals(Collections.singletonList("第2行分录，请先录入工单信息。"), view.tips);

        // Choosing 601 copies oprparent, oprno, the operation's number, oprdescription and the
        // operation's name into workproplanseq, workproplanno, workpronumber, workproexp and
        // workproname.
        view.change("manftechentryid", ref(601L), 0);
        DynamicObject row = first(apply, "billentry");
        assertEquals(Arrays.asList("1", "20", "OP20", "Cut", "Cutting"), Arrays.asList(row.get("workproplanseq"),
            row.get("workproplanno"), row.get("workpronumber"), row.get("workproexp"), row.get("workproname")));
    }
}
