/*
 * Tests the purchase apply bill's form and list plug-ins through BillView and ListView, on data
 * saved to the store. It also provides apply, matches, assertListQuotaOrderOpens and
 * assertQuotaOrderRefused, which OutApplyBillPluginsTest reuses with its own entity, form id and
 * tip. setUp clears the store and saves three records. Material 51 has configproperties "2", and
 * two enabled configured codes in status "C" follow: 301 for material 52 and 302 for material 51.
 * These decide which configured codes the save and F7 tests accept.
 */
package kd.scmc.pm.formplugin.apply;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.first;
import static kd.scmc.pm.Bills.load;
import static kd.scmc.pm.Bills.ref;
import static kd.scmc.pm.Bills.row;
import static kd.scmc.pm.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

class PurApplyBillPluginsTest {

    static final String APPLY = "pm_purapplybill";

    @BeforeEach
    void setUp() {
        DataStore.clear();
        save(bill("bd_material", "id", 51L, "configproperties", "2"));
        save(bill("bd_configuredcode", "id", 301L, "material", ref(52L), "enable", "1", "status", "C"));
        save(bill("bd_configuredcode", "id", 302L, "material", ref(51L), "enable", "1", "status", "C"));
    }

    /**
     * Saves a bill with billtype ref 1. The tests pass "C" and "A" for a bill that qualifies, then
     * change the status, the close status or the org to make one fail.
     */
    static DynamicObject apply(String entity, String billno, String status, String close, long org) {
        return save(bill(entity, "billno", billno, "billstatus", status, "closestatus", close, "org", ref(org),
            "billtype", ref(1L)));
    }

    /** Whether the filter holds for a row of the given name/value pairs. */
    static boolean matches(QFilter filter, Object... values) {
        // The pairs go into a map that the filter reads through row::get, so any property not
        // given reads as null; matches(f, "id", 5L) tests id alone.
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            row.put((String) values[i], values[i + 1]);
        }
        return filter.test(row::get);
    }

    /**
     * Builds an unsaved bill with billstatus "A" and one billentry row of the given pairs, then
     * opens it in the pm app.
     */
    private static BillView form(Object... rowValues) {
        DynamicObject apply = bill(APPLY, "billno", "AP1", "billstatus", "A");
        row(apply, "billentry", rowValues);
        return new BillView(APPLY, "pm", apply);
    }

    @Test
    void saveChecksTheConfiguredCodeOfEachRow() {
        // Material 51 needs a configured code and the row has none, so save returns null, leaves a
        // tip for row 1 ending in a newline, and stores nothing.
        BillView view = form("materialmasterid", ref(51L));
        assertNull(view.doOperation("save"));
        assertEquals(Collections.singletonList("第1分录配置号必录。\n"), view.tips);
        assertTrue(DataStore.load(APPLY).isEmpty());

        // Code 301 belongs to material 52, not 51, so submit reports it as out of range; the
        // second tip is this new one.
        view.change("configuredcode", ref(301L), 0);
        view.doOperation("submit");
        assertEquals("第1分录配置号不在可选范围内。\n", view.tips.get(1));

        // Code 302 belongs to material 51, so save now succeeds.
        view.change("configuredcode", ref(302L), 0);
        assertTrue(view.doOperation("save").isSuccess());
    }

    /** The list's quota order over two audited bills of one org and type opens the quota form with their ids. */
    static void assertListQuotaOrderOpens(String entity, String formId) {
        // Two audited, open bills of org 71 and billtype 1, both selected in the list.
        DynamicObject a = apply(entity, "AP1", "C", "A", 71L);
        DynamicObject b = apply(entity, "AP2", "C", "A", 71L);
        ListView list = new ListView(entity, a.getPkValue(), b.getPkValue());
        list.doOperation("omquota");
        FormShowParameter shown = list.shownForms.get(0);
        assertEquals(formId, shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // billids is compared as a set because the test does not fix selection order.
        assertEquals(71L, shown.getCustomParams().get("org"));
        assertEquals(new HashSet<>(Arrays.asList(a.getPkValue(), b.getPkValue())),
            new HashSet<>((List<?>) shown.getCustomParams().get("billids")));
    }

    @Test
    void listQuotaOrderOpensTheQuotaFormForTheSelectedBills() {
        assertListQuotaOrderOpens(APPLY, "om_quotaorder_prd");
    }

    /** The quota order of the entity's bill and list plug-ins refuses bills that do not qualify. */
    static void assertQuotaOrderRefused(String entity, String mixedTip) {
        // Three failing bills: AP1 has billstatus "B", AP2 has close status "B", and AP3 is in org
        // 72 while the others are in 71.
        DynamicObject unaudited = apply(entity, "AP1", "B", "A", 71L);
        DynamicObject closed = apply(entity, "AP2", "C", "B", 71L);
        DynamicObject otherOrg = apply(entity, "AP3", "C", "A", 72L);
        BillView view = new BillView(entity, "pm", closed);
        view.doOperation("omquota");
        assertEquals(Collections.singletonList("单据AP2：不符合配额下单条件。"), view.tips);
        // On the list, the messages of all failing bills are joined by a space into one confirm
        // rather than tips.
        ListView list = new ListView(entity, unaudited.getPkValue(), closed.getPkValue());
        list.doOperation("omquota");
        assertEquals(Collections.singletonList("单据AP1：不符合配额下单条件。 单据AP2：不符合配额下单条件。"), list.confirms);
        // AP2 is closed as well, yet the org/billtype tip is the only message, so that check comes
        // before the per-bill checks.
        ListView mixed = new ListView(entity, closed.getPkValue(), otherOrg.getPkValue());
        mixed.doOperation("omquota");
        assertEquals(Collections.singletonList(mixedTip), mixed.tips);
        // None of the three refusals opens a form.
        assertTrue(view.shownForms.isEmpty() && list.shownForms.isEmpty() && mixed.shownForms.isEmpty());
    }

    @Test
    void quotaOrderIsRefusedForUnauditedClosedOrMixedBills() {
        assertQuotaOrderRefused(APPLY, "请选择“申请组织”和“单据类型”均相同的采购申请单。");
    }

    @Test
    void relatedOperationFillsTheOperationFieldsAndClearingItEmptiesThem() {
        save(bill("sfc_manftech_f7", "id", 601L, "oprparent", "1", "oprno", "20", "oprdescription", "Cut",
            "oproperation", ref(1L, "number", "OP20", "name", "Cutting")));
        BillView view = form();
        // Choosing 601 fills processseq, oprentryseq, oproperation, oprdescription and
        // oproperationname. Clearing the field sets all five back to null.
        view.change("manftechentryid", ref(601L), 0);
        DynamicObject row = first(view.getModel().getDataEntity(), "billentry");
        assertEquals(Arrays.asList("1", "20", "OP20", "Cut", "Cutting"), Arrays.asList(row.get("processseq"),
            row.get("oprentryseq"), row.get("oproperation"), row.get("oprdescription"), row.get("oproperationname")));
        view.change("manftechentryid", null, 0);
        assertEquals(Arrays.asList(null, null, null, null, null), Arrays.asList(row.get("processseq"),
            row.get("oprentryseq"), row.get("oproperation"), row.get("oprdescription"), row.get("oproperationname")));
    }

    @Test
    void f7ListsAreFilteredByTheRowsMaterialAndWorkOrder() {
        // Row 0 has material 51, work order MO1 and seq 3. Row 1, added to the model's own entity,
        // has seq 0 but entry id 77.
        BillView view = form("materialmasterid", ref(51L), "mftordernumber", "MO1", "mftorderentryseq", 3L);
        row(view.getModel().getDataEntity(), "billentry", "mftordernumber", "MO1", "mftorderentryseq", 0L,
            "mftorderentryid", 77L);
        // The configured code F7 is limited to the row's material.id: 51 passes and 52 does not.
        QFilter code = view.f7("configuredcode", 0).getListFilterParameter().getQFilters().get(0);
        assertTrue(matches(code, "material.id", 51L) && !matches(code, "material.id", 52L));

        // With a work order number and a non-zero seq, the filter matches on headbillno and
        // entryseq and excludes operations whose oprinvalid is true.
        QFilter byNumber = view.f7("manftechentryid", 0).getListFilterParameter().getFilter();
        assertTrue(matches(byNumber, "entrymftentryseq.headbillno", "MO1", "entrymftentryseq.entryseq", 3, "oprinvalid", false));
        assertFalse(matches(byNumber, "entrymftentryseq.headbillno", "MO1", "entrymftentryseq.entryseq", 3, "oprinvalid", true));
        assertTrue(view.tips.isEmpty());
        // Row 1's seq 0 counts as missing and gives the second-row tip, even though entry id 77 is
        // set.
        view.f7("manftechentryid", 1);
        assertEquals(Collections.singletonList("第2行分录，请先录入工单信息。"), view.tips);

        // Once seq is 4, row 1's filter matches entrymftentryseq against entry id 77 instead of
        // the number and seq.
        view.getModel().setValue("mftorderentryseq", 4L, 1);
        QFilter byId = view.f7("manftechentryid", 1).getListFilterParameter().getFilter();
        assertTrue(matches(byId, "entrymftentryseq", 77L, "oprinvalid", false));

        // With the material cleared, the configured code F7 only adds a tip asking for the
        // material.
        view.getModel().setValue("materialmasterid", null, 0);
        view.f7("configuredcode", 0);
        assertEquals("请录入物料编码。", view.tips.get(1));
    }

    @Test
    void deptF7DropsEmptyIdInFilters() {
        // An "id in" filter with an empty list is dropped; the remaining filters keep their order.
        QFilter empty = new QFilter("id", "in", new ArrayList<>());
        QFilter some = new QFilter("id", "in", Collections.singletonList(5L));
        QFilter org = new QFilter("org", "=", 1L);
        ListShowParameter f7 = form().f7("dept", -1, empty, some, org);
        assertEquals(Arrays.asList(some, org), f7.getListFilterParameter().getQFilters());
    }

    @Test
    void openedFromAnotherAppTheFormHidesButtonsSwitchesBillTypeAndDefaultsRedOrderMatching() {
        save(bill("bos_billtype", "id", 9L, "number", "pm_purapplybill_EMS_BT_S"));
        DynamicObject apply = bill(APPLY, "billstatus", "A", "billtype", ref(1L));
        DynamicObject row = row(apply, "billentry");
        // Opened from app "om" rather than "pm": bar_quota is hidden, bomtime is shown and
        // billtype switches to 9. Each row's isredordermate defaults to true, and billtype and
        // then billentry are refreshed.
        BillView view = new BillView(APPLY, "om", apply);
        assertEquals(Boolean.FALSE, view.visible.get("bar_quota"));
        assertEquals(Boolean.TRUE, view.visible.get("bomtime"));
        assertEquals(9L, apply.getLong("billtype.id"));
        assertEquals(Boolean.TRUE, row.get("isredordermate"));
        assertEquals(Arrays.asList("billtype", "billentry"), view.updated);
    }

    @Test
    void materialChangeClearsTheConfiguredCode() {
        BillView view = form("materialmasterid", ref(51L), "configuredcode", ref(302L), "isredordermate", false);
        // Changing material clears configuredcode and sets isredordermate to true.
        view.change("material", ref(53L), 0);
        DynamicObject row = first(view.getModel().getDataEntity(), "billentry");
        assertNull(row.get("configuredcode"));
        assertEquals(Boolean.TRUE, row.get("isredordermate"));
    }

    @Test
    void trackDownShowsTheDownstreamBillsOrSaysThereAreNone() {
        DynamicObject apply = apply(APPLY, "AP1", "C", "A", 71L);
        DynamicObject order = bill("pm_om_purorderbill");
        // Saving an order whose row names AP1 through srcbillentity and srcbillid makes that order
        // a downstream bill of AP1.
        row(order, "billentry", "srcbillentity", APPLY, "srcbillid", apply.getPkValue());
        save(order);
        // The view is opened on the stored copy so that the model's primary key is AP1's id.
        BillView view = new BillView(APPLY, "pm", load(APPLY, apply.getPkValue()));
        view.click("trackdown_customer");
        ListShowParameter shown = (ListShowParameter) view.shownForms.get(0);
        assertEquals("pm_om_purorderbill", shown.getBillFormId());
        assertTrue(matches(shown.getListFilterParameter().getQFilters().get(0), "id", order.getPkValue()));

        // AP2 has no downstream bill, so the list gives only the no-downstream tip.
        ListView list = new ListView(APPLY, apply(APPLY, "AP2", "C", "A", 71L).getPkValue());
        list.click("trackdown_customer");
        assertEquals(Collections.singletonList("没有下游单据。"), list.tips);
    }
}
