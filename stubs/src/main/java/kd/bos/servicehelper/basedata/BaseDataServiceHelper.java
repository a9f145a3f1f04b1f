// Stand-in of the host platform: base data an org may use are those it created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        // Here entity is ignored and only createorg counts; the platform's filter also lets
        // through base data shared or assigned to the org.
        return new QFilter("createorg", "=", orgId);
    }
}
