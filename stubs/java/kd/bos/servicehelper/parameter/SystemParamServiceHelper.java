// Stand-in for the host platform (kd.bos): application parameters per organisation, as the
// platform's parameter settings keep them (set by the host side).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

public class SystemParamServiceHelper {
    private static final Map<String, Object> params = new HashMap<>();

    public static Object getAppParameter(String appId, Long orgId, String key) {
        return params.get(appId + "/" + orgId + "/" + key);
    }

    public static void setAppParameter(String appId, Long orgId, String key, Object value) {
        params.put(appId + "/" + orgId + "/" + key, value);
    }

    public static void clear() {
        params.clear();
    }
}
