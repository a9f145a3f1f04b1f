// Stand-in of the host platform: flat queries over the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return DataStore.query(entity, fields, filters);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy) {
        // algoKey and orderBy are ignored, so rows keep store order instead of being sorted as the
        // platform does.
        return new DataSet(query(entity, fields, filters));
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy, int top) {
        // top is ignored here, so every matching row comes back; the platform returns at most top
        // rows.
        return queryDataSet(algoKey, entity, fields, filters, orderBy);
    }
}
