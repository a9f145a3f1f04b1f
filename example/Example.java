/*
 * Runs three scenarios against the host's services and prints each outcome: a save operation on an
 * outsourcing purchase order, a cross-app service call that sets a change bill's confirm status,
 * and the quota order operation on a bill view of a process outsourcing apply bill. Each scenario
 * builds its data through obj and either stores it with DataStore.save or hands it straight to the
 * operation or view. The results are only printed and never checked.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Plays the host's user: puts a few bills in the stand-in store, runs jobs through the stand-in
 * host and prints what came back.
 */
public class Example {

    /**
     * Fills a new object of the entity from alternating name/value arguments, so obj("e",
     * "billno", "X", "version", "1") sets two properties. An odd-length list throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = ORM.create().newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    public static void main(String[] args) {
        // Save of an outsourcing purchase order whose transaction type is empty.
        DynamicObject order = obj("pm_om_purorderbill", "billno", "PO-001", "modeltype", "A",
            "billtype", obj("bos_billtype", "id", 1L));
        // Only the result's success flag and its error or validation infos are printed.
        OperationResult saved = OperationServiceHelper.executeOperate("save", "pm_om_purorderbill",
            new DynamicObject[] { order }, OperateOption.create());
        System.out.println("save PO-001: success=" + saved.isSuccess() + " " + saved.getAllErrorOrValidateInfo());

        // Another app confirms the change bill of an order's current version through the service.
        DataStore.save("pm_om_purorderbill", obj("pm_om_purorderbill", "id", 1001L, "billno", "PO-002", "version", "1"));
        // The change bill points at order 1001 through sourceid and carries the same version "1"
        // as the order.
        DataStore.save("pm_om_wxpurorderbill", obj("pm_om_wxpurorderbill", "id", 2001L, "sourceid", 1001L,
            "version", "1", "confirmstatus", "A"));
        Map<String, Object> param = new HashMap<>();
        param.put("entry", "pm_om_wxpurorderbill");
        // ids carries 1001, which is the order's id, as a String; the change bill's own id is
        // 2001.
        param.put("ids", Collections.singletonList("1001"));
        param.put("confirmstatus", "B");
        Object answer = DispatchServiceHelper.invokeBizService("scmc", "pm", "OmWxPurOrderBillService",
            "updateWxPurOrderBillConfirmStatus", param);
        // Reads the first stored change bill back from the store to show its confirmstatus after
        // the call, which starts as "A".
        System.out.println("service answer: " + answer + ", change bill confirmstatus now "
            + DataStore.load("pm_om_wxpurorderbill").get(0).getString("confirmstatus"));

        // The user opens an audited process outsourcing apply bill and runs the quota order.
        DynamicObject apply = obj("pm_outapplybill", "id", 3001L, "billno", "OA-001", "billstatus", "C",
            "org", obj("bos_org", "id", 71L), "billtype", obj("bos_billtype", "id", 2L));
        BillView view = new BillView("pm_outapplybill", "pm", apply);
        view.doOperation("omquota");
        // The view records every form the operation asked it to show in shownForms.
        for (FormShowParameter shown : view.shownForms) {
            System.out.println("omquota opened " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ") with "
                + shown.getCustomParams());
        }
    }
}
