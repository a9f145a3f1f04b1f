/*
 * A Runnable that replays a captured request context on the thread that runs it. It sends the
 * given order data to the "processData" method of the "IMftOrderService" service through
 * DispatchServiceHelper, with "genEntryByBom" set. It then runs the given operation key on the
 * "orderList" that comes back, against the given entity. Every failure is caught in run and only
 * logged, so the caller sees nothing.
 */
package kd.scmc.pm.common.om.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AutoCreateOrderTask implements Runnable {

    private static Log logger = LogFactory.getLog(AutoCreateOrderTask.class);

    /**
     * The caller's context, which run copies onto the worker thread before any service call.
     */
    private RequestContext rc;
    private String operateKey;
    private String entityName;
    private Object orgid;
    private List<DynamicObject> saveOrderData;


    /**
     * The list is stored as given and is read only when run executes.
     */
    public AutoCreateOrderTask(RequestContext rc, List<DynamicObject> saveData, Object orgid, String operateKey, String entityName) {
        this.rc = rc;
        this.saveOrderData = saveData;
        this.operateKey = operateKey;
        this.orgid = orgid;
        this.entityName = entityName;
    }

    @Override
    public void run() {
        // Set before doTask so the dispatch and operation calls run under the caller's context
        // rather than the worker thread's.
        RequestContext.copyAndSet(rc);
        try {
            doTask();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private void doTask() {
        OperateOption operate = PurOrderAuditAutoCreateOrderUtils.createOperateOption();
        // A null or empty list returns before any service call, so nothing is sent and nothing is
        // saved.
        if (saveOrderData == null || saveOrderData.isEmpty()) {
            return;
        }
        logger.info( "orgid---" + orgid + "-----saveOrderData:" + saveOrderData.size());
        Map<String, Object> map = new HashMap<>(16);
        // The flag is passed as the string "true", not a Boolean.
        map.put("genEntryByBom", "true");
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "bd", "mpdm", "IMftOrderService",
                "processData", new Object[] { saveOrderData, map });
        // A null reply becomes an exception, which run then logs.
        if (result == null) {
            throw new KDBizException("mpdm service error");
        }
        Object obj = result.get("orderList");
        // If "orderList" is missing or is not a List, the method returns without saving and
        // without an error.
        if (obj instanceof List) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> orderSave = (List<DynamicObject>) obj;
            // 执行保存操作,并获取保存结果
            OperationResult opResult = OperationServiceHelper.executeOperate(
                    operateKey, entityName,
                    orderSave.toArray(new DynamicObject[0]), operate);
            // On failure, the detail text from getErrDetail is logged and also formatted into the
            // exception message.
            if (!opResult.isSuccess()) {
                String errMsg = PurOrderAuditAutoCreateOrderUtils
                        .getErrDetail(opResult);
                logger.error("error---" + errMsg);
                throw new KDBizException(String.format(ResManager
                        .loadKDString("保存失败：%s",
                                "AutoCreateOrderTask_1", "scmc-mm-om", new Object[0]),
                        errMsg));
            }
            // Only the count of saved primary keys is logged, not the ids themselves.
            List<Object> successPkIds = opResult.getSuccessPkIds();
            logger.info( "orgid---" + orgid + "-----successPkIds:" + successPkIds.size());
        }
    }
}
