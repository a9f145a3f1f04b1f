// Stand-in of the host platform: application parameters kept per app and org; an administrator
// sets them with setAppParameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PARAMS = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    public static void setAppParameter(AppParam param, Map<String, Object> values) {
        PARAMS.put(param.key(), new HashMap<>(values));
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(PARAMS.getOrDefault(param.key(), new HashMap<>()));
    }
}
