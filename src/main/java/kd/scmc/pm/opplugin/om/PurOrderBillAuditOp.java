/*
 * After the audit transaction, passes only the ids of orders whose audit succeeded to
 * PurOrderAuditAutoCreateOrderUtils.pushOrder; orders that failed are not passed.
 */
package kd.scmc.pm.opplugin.om;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scmc.pm.common.om.utils.PurOrderAuditAutoCreateOrderUtils;

/**
 * 委外订单审核操作插件：审核成功的订单自动下推生产订单
 *
 */
public class PurOrderBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        PurOrderAuditAutoCreateOrderUtils.pushOrder(operationResult.getSuccessPkIds());
    }
}
