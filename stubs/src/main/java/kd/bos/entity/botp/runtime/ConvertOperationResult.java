// Stand-in of the host platform: what a push answers: a report per source bill and the target
// bills built, not yet saved.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() {
        // This stub gives one fixed text for any failure, not the messages the platform builds
        // from the source bill reports.
        return isSuccess() ? null : "Some source bills could not be pushed.";
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
        MainEntityType targetType) {
        refLoader.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
