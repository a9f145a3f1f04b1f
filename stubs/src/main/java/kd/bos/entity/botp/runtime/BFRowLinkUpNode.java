// Stand-in of the host platform: a bill and the bills it came from, derived from its rows'
// srcbillentity / srcbillid values in the store.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class BFRowLinkUpNode {
    private final String entity;
    private final BFRowId rowId;

    public BFRowLinkUpNode(String entity, Long billId) {
        this.entity = entity;
        this.rowId = new BFRowId(EntityMetadataCache.loadMainTableDefine(entity).getTableId(), billId);
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** All the bills this one came from, directly or through others. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        Map<String, BFRowLinkUpNode> found = new LinkedHashMap<>();
        collectSources(found);
        return new ArrayList<>(found.values());
    }

    private void collectSources(Map<String, BFRowLinkUpNode> found) {
        DynamicObject bill = BusinessDataServiceHelper.loadFromCache(new Object[] { rowId.getBillId() }, entity)
            .get(rowId.getBillId());
        if (bill == null) {
            return;
        }
        for (Map.Entry<String, Long> link : BFTrackerServiceHelper.getSourceLinks(bill)) {
            BFRowLinkUpNode source = new BFRowLinkUpNode(link.getKey(), link.getValue());
            if (found.putIfAbsent(link.getKey() + "/" + link.getValue(), source) == null) {
                source.collectSources(found);
            }
        }
    }
}
