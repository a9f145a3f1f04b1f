// Stand-in of the host platform: names the parameters of an application for an org.
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    /**
     * actBookId is dropped in this stub, so two parameters that differ only in it share one key;
     * the platform's AppParam keeps it.
     */
    public AppParam(String appId, Long orgId, Long actBookId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    /** The key the parameters are kept under. */
    public String key() {
        return appId + "/" + orgId;
    }
}
