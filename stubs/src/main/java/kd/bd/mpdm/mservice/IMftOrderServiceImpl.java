// Stand-in of the host platform: the production orders application's service. It hands back the
// orders it was given, under "orderList", for the caller to save.
package kd.bd.mpdm.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class IMftOrderServiceImpl {
    public Map<String, Object> processData(List<DynamicObject> orders, Map<String, Object> options) {
        Map<String, Object> result = new HashMap<>();
        result.put("orderList", orders);
        return result;
    }
}
