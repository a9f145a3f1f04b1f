// Stand-in of the host platform: pushes selected source rows into new target bills: one target
// bill per source bill with its header values copied by name, and one row in treeentryentity per
// selected source row with that row's values and oprentryid = the source row's id.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    /**
     * The platform maps fields by the configured conversion rule; this stub ignores any rule,
     * copies header and row values under the same names and always writes rows into
     * treeentryentity.
     */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Map<Object, List<ListSelectedRow>> bySource = new LinkedHashMap<>();
        args.getSelectedRows().forEach(r -> bySource.computeIfAbsent(r.getPrimaryKeyValue(), k -> new ArrayList<>()).add(r));
        for (Map.Entry<Object, List<ListSelectedRow>> source : bySource.entrySet()) {
            DynamicObject bill = BusinessDataServiceHelper
                .loadFromCache(new Object[] { source.getKey() }, args.getSourceEntityNumber()).get(source.getKey());
            if (bill == null) {
                result.getBillReports().add(new SourceBillReport(false,
                    "Source bill " + source.getKey() + " of " + args.getSourceEntityNumber() + " not found."));
                continue;
            }
            DynamicObject target = ORM.create().newDynamicObject(args.getTargetEntityNumber());
            copyValues(bill, target);
            DynamicObjectCollection rows = target.getDynamicObjectCollection("treeentryentity");
            for (ListSelectedRow selected : source.getValue()) {
                for (DynamicObject sourceRow : bill.getDynamicObjectCollection(selected.getEntryEntityKey())) {
                    if (String.valueOf(sourceRow.getPkValue()).equals(String.valueOf(selected.getEntryPrimaryKeyValue()))) {
                        DynamicObject row = rows.addNew();
                        copyValues(sourceRow, row);
                        row.set("oprentryid", sourceRow.getPkValue());
                    }
                }
            }
            result.getBillReports().add(new SourceBillReport(true, null));
            result.getTargets().add(target);
        }
        return result;
    }

    private static void copyValues(DynamicObject from, DynamicObject to) {
        from.getValues().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection) && !"id".equalsIgnoreCase(k)) {
                to.set(k, v);
            }
        });
    }
}
