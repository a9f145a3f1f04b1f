// Stand-in of the host platform: the business flow between bills, derived from their rows'
// srcbillentity / srcbillid values in the store.
package kd.bos.servicehelper.botp;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.DataStore;

public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entity, Long[] billIds, boolean onlyDirtSource) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long id : billIds) {
            // onlyDirtSource is ignored here, unlike on the platform.
            nodes.put(id, new BFRowLinkUpNode(entity, id));
        }
        return nodes;
    }

    /** The bills, by entity, that name one of the given bills as their source. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Set<Map.Entry<String, Long>> sources = new HashSet<>();
        Arrays.stream(billIds).forEach(id -> sources.add(new SimpleEntry<>(entity, id)));
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        for (String target : DataStore.entities()) {
            for (DynamicObject bill : DataStore.load(target)) {
                if (getSourceLinks(bill).stream().anyMatch(sources::contains)) {
                    targets.computeIfAbsent(target, k -> new HashSet<>()).add(bill.getLong("id"));
                }
            }
        }
        return targets;
    }

    /** The (entity, bill id) pairs that the bill's entry rows name as their source. */
    public static Set<Map.Entry<String, Long>> getSourceLinks(DynamicObject bill) {
        Set<Map.Entry<String, Long>> links = new LinkedHashSet<>();
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getString("srcbillentity") != null && row.getLong("srcbillid") != 0) {
                        links.add(new SimpleEntry<>(row.getString("srcbillentity"), row.getLong("srcbillid")));
                    }
                }
            }
        }
        return links;
    }
}
