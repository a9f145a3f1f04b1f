/*
 * Opens the downstream bills of one or more source bills. It collects bill ids from the view: the
 * selected rows of a list, or the current bill's primary key on a form. It asks the BOTP tracker
 * for the target bills of entityNumber and shows one list per target entity in a new main tab,
 * filtered to the ids found. When nothing is found, it shows a tip and opens nothing.
 */
package kd.scmc.pm.common.om.botp;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 自定义下查：列表取选中单据，单据界面取当前单据，按下游单据实体分别打开列表
 *
 */
public class TrackCustomer {

    private final IFormView view;

    private final String entityNumber;

    public TrackCustomer(IFormView view, String entityNumber) {
        this.view = view;
        this.entityNumber = entityNumber;
    }

    public void invokeOperation() {
        // A LinkedHashSet drops duplicate ids and keeps selection order. The casts to Long throw
        // ClassCastException if a key is of another type.
        Set<Long> billIds = new LinkedHashSet<>(16);
        if (view instanceof IListView) {
            for (ListSelectedRow row : ((IListView) view).getSelectedRows()) {
                billIds.add((Long) row.getPrimaryKeyValue());
            }
        } else {
            billIds.add((Long) view.getModel().getPKValue());
        }
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityNumber,
                billIds.toArray(new Long[0]));
        if (targetBills.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有下游单据。", "TrackCustomer_0", "scmc-mm-om"));
            return;
        }
        // Opens one tab per downstream entity; for example, hits in two entities give two tabs,
        // each filtered with "id in" the ids found for that entity.
        for (Map.Entry<String, HashSet<Long>> target : targetBills.entrySet()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(target.getKey());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", target.getValue()));
            view.showForm(showParameter);
        }
    }
}
