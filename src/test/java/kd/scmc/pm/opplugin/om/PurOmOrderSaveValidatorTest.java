/*
 * Tests the save operation on "pm_om_purorderbill" through Bills.operate and compares the joined
 * error messages it returns. setUp stores transaction type 11 with feed type "ZBOM", whose
 * "bomtypes" rows allow BOM type 31, and BOM 21 of type 31 with WBS 41. The order helper builds
 * order PO1 with the given bill type, model type "A" and transaction type. Each test adds entry
 * rows that break one check, so both the wording and the order of the messages matter.
 */
package kd.scmc.pm.opplugin.om;

import static kd.scmc.pm.Bills.bill;
import static kd.scmc.pm.Bills.load;
import static kd.scmc.pm.Bills.messages;
import static kd.scmc.pm.Bills.operate;
import static kd.scmc.pm.Bills.ref;
import static kd.scmc.pm.Bills.row;
import static kd.scmc.pm.Bills.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.DataStore;

class PurOmOrderSaveValidatorTest {

    private static final String ORDER = "pm_om_purorderbill";

    @BeforeEach
    void setUp() {
        DataStore.clear();
        DynamicObject tranType = bill("mpdm_transactout", "id", 11L, "feedtype", "ZBOM");
        // The allowed BOM types are held as references in the "fbasedataid" field of the
        // "bomtypes" rows.
        row(tranType, "bomtypes", "fbasedataid", ref(31L));
        save(tranType);
        save(bill("pdm_mftbom", "id", 21L, "type", ref(31L), "wbs", ref(41L)));
    }

    /**
     * The bill type goes in as a reference built from its id, while the transaction type is set as
     * given, so a Long id or null.
     */
    private static DynamicObject order(long billType, Object tranType) {
        return bill(ORDER, "billno", "PO1", "billtype", ref(billType), "modeltype", "A", "transactiontype", tranType);
    }

    @Test
    void saveKeepsAnOrderThatPassesTheChecks() {
        DynamicObject order = order(1L, 11L);
        // BOM 21 has type 31, which transaction type 11 allows, and the line type stores, so every
        // check passes and the order is kept.
        row(order, "billentry", "bomid", 21L, "linetype", ref(1L, "storage", true));
        assertTrue(operate("save", ORDER, order).isSuccess());
        assertNotNull(load(ORDER, order.getPkValue()));
    }

    @Test
    void processOrderRowsNeedASourceEntity() {
        // With this bill type the rows must name a source entity: the first row has
        // "sfc_manftech", the second has none, and the single expected message reports that.
        DynamicObject order = order(1429551995924019200L, 11L);
        row(order, "billentry", "srcbillentity", "sfc_manftech", "linetype", ref(1L));
        row(order, "billentry", "linetype", ref(1L));
        assertEquals("工序委外订单新增失败，来源单据实体为空。", messages(operate("save", ORDER, order)));
    }

    @Test
    void onlyTheFirstWbsMismatchIsToldAndTheOtherChecksAreSkipped() {
        // The transaction type is null, yet only the WBS message comes back. Row 1's WBS 41
        // matches BOM 21; row 2's 42 does not and is reported as row 2; row 3's 43 also differs
        // but is never told.
        DynamicObject order = order(970978758402036736L, null);
        row(order, "billentry", "bomid", 21L, "wbs", ref(41L));
        row(order, "billentry", "bomid", 21L, "wbs", ref(42L));
        row(order, "billentry", "bomid", 21L, "wbs", ref(43L));
        assertEquals("第2行：物料与BOM的WBS不一致。", messages(operate("save", ORDER, order)));
    }

    @Test
    void transactionTypeMustBeGivenAndKnown() {
        // First no transaction type at all, then id 99, which no stored transaction type has; each
        // gives its own message.
        assertEquals("委外事务类型不能为空。", messages(operate("save", ORDER, order(1L, null))));
        assertEquals("根据委外事务类型ID“99”查询不到委外事务类型。", messages(operate("save", ORDER, order(1L, 99L))));
    }

    @Test
    void jwwjMaterialsNeedProductionInfoOfTheRowsOrg() {
        save(bill("mpdm_transactout", "id", 12L, "feedtype", "JWWJ"));
        // Production info for master 61 is created by org 71, has status "C" and is enabled. A row
        // whose material master is 61 and whose "entryreqorg" is 71 matches it; with org 72
        // nothing matches.
        save(bill("bd_materialmftinfo", "masterid", ref(61L), "status", "C", "enable", true, "createorg", ref(71L)));
        // Material 51 carries master 61 under "masterId"; the master's name "Bolt" is what the
        // failure message prints.
        DynamicObject material = ref(51L, "masterId", ref(61L, "name", "Bolt"));
        DynamicObject order = order(1L, 12L);
        row(order, "billentry", "material", material, "entryreqorg", ref(71L));
        assertTrue(operate("save", ORDER, order).isSuccess());

        DynamicObject other = order(1L, 12L);
        row(other, "billentry", "material", material, "entryreqorg", ref(72L));
        assertEquals("委外订单PO1的物料Bolt未匹配到物料生产信息。", messages(operate("save", ORDER, other)));
    }

    @Test
    void zbomRowsNeedABomWhereTheLineTypeStoresAndOfATypeTheTransactionTypeAllows() {
        // BOM 22 has type 32, which is not in transaction type 11's allowed list.
        save(bill("pdm_mftbom", "id", 22L, "type", ref(32L)));
        DynamicObject order = order(1L, 11L);
        // Row 1 stores but has no BOM and asks for one; row 2 does not store and gets no message;
        // row 3's BOM 22 is of a type not allowed; row 4's BOM 23 was never saved and gets the
        // same type message. The messages are joined with "\n" in row order.
        row(order, "billentry", "linetype", ref(1L, "storage", true));
        row(order, "billentry", "linetype", ref(2L, "storage", false));
        row(order, "billentry", "bomid", 22L, "linetype", ref(1L, "storage", true));
        row(order, "billentry", "bomid", 23L, "linetype", ref(1L, "storage", true));
        assertEquals("请填写第1行“BOM”。\n第3行分录BOM的BOM类型不在事务类型BOM类型的可选范围。"
            + "\n第4行分录BOM的BOM类型不在事务类型BOM类型的可选范围。",
            messages(operate("save", ORDER, order)));
    }

    @Test
    void aComponentListBeingEditedStopsTheSave() {
        // The order is saved first so that the component list can point to its key through
        // "orderid".
        DynamicObject order = save(order(1L, 11L));
        DynamicObject stock = save(bill("om_componentlist", "billno", "CL1", "orderid", order.getPkValue()));
        // Locking the component list in DataMutex makes the next save refuse and name CL1.
        DataMutex.lock("om_componentlist", stock.getPkValue());
        assertEquals("下游单据CL1正在被编辑或操作。", messages(operate("save", ORDER, order)));
    }
}
