// Stand-in of the host platform: the purchase application's service for collaborative orders. It
// records the ids of the orders it was told are active and answers with an empty "fail".
package kd.scm.pur.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurXOrderOmServiceImpl {
    public static final List<String> ACTIVATED = new CopyOnWriteArrayList<>();

    public Map<String, String> activePurOrder(List<String> ids) {
        ACTIVATED.addAll(ids);
        Map<String, String> result = new HashMap<>();
        result.put("fail", "");
        return result;
    }
}
