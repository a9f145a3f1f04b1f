// Stand-in of the host platform: runs an entity operation as the application's metadata binds it:
// the operation plug-ins' events and the validators; an error or a cancel stops it unsaved.
// submit, audit and unaudit set the bill status (B, C, A) before the bills are saved.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        STATUS.put("submit", "B");
        STATUS.put("audit", "C");
        STATUS.put("unaudit", "A");
    }

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs,
        OperateOption option) {
        OperationResult result = new OperationResult();
        String key = entity + "." + operateKey;
        List<AbstractOperationServicePlugIn> plugIns = EntityMetadataCache.loadPlugIns(key + ".plugins");
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        validators.getValidators().addAll(EntityMetadataCache.loadPlugIns(key + ".validators"));
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.setOperationResult(result);
            plugIn.onPreparePropertys(new PreparePropertysEventArgs());
            plugIn.onAddValidators(validators);
        }
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DataStore.prepare(objs[i]);
            dataEntities[i] = new ExtendedDataEntity(objs[i]);
        }
        boolean failed = false;
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(entity, operateKey, dataEntities);
            validator.validate();
            failed |= !validator.getErrors().isEmpty();
            validator.getErrors().forEach(result::addErrorInfo);
            validator.getWarnings().forEach(result::addErrorInfo);
        }
        if (failed) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operateKey, objs);
        plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setMessage(before.getCancelMessage());
            return result;
        }
        // The platform fires beginOperationTransaction and saves all bills in one transaction that
        // rolls back together; this stub skips that event and saves each bill on its own.
        for (DynamicObject obj : objs) {
            if (STATUS.containsKey(operateKey)) {
                obj.set("billstatus", STATUS.get(operateKey));
            }
            DataStore.save(entity, obj);
            result.getSuccessPkIds().add(obj.getPkValue());
        }
        result.setSuccess(true);
        // The platform calls endOperationTransaction inside the transaction, before
        // afterExecuteOperationTransaction; this stub calls them the other way round.
        plugIns.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, objs)));
        plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operateKey, objs)));
        return result;
    }
}
