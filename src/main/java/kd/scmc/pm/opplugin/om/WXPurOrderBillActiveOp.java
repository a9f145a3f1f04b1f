/*
 * Runs the activate operation for outsourcing purchase orders. Before the transaction it cancels
 * activation for an empty batch or when WXPurOrderHelper.check fails. After it, the orders are
 * updated, and for bills whose model type is not B their source pm_om_purorderbill orders are
 * loaded for stock generation and material calculation. When the transaction ends, bills of model
 * type B are traced up their business flow to source pm_om_purorderbill bills, whose ids go to the
 * pur service activePurOrder, and failures from stock generation and that call are added to the
 * operation result.
 */
package kd.scmc.pm.opplugin.om;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scmc.pm.common.om.helper.WXPurOrderHelper;
import kd.scmc.pm.common.om.helper.WXPurOrderOpHelper;
import kd.scmc.pm.utils.CommonUtils;

/**
 * @description 采购订单生效操作插件
 */
public class WXPurOrderBillActiveOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(WXPurOrderBillActiveOp.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> keys = e.getFieldKeys();
		keys.add("billno");
		keys.add("org");
		keys.add("supplier");
		keys.add("cancelstatus");
		keys.add("confirmstatus");
		keys.add("activestatus");
		keys.add("billstatus");
		keys.add("linkmanphone");
		keys.add("sourceid");
		keys.add("billtype");
		keys.add("activer");
		keys.add("activedate");
		keys.add("activestatus");
		keys.add("version");
		keys.add("billentry");
		keys.add("billentry.sourceentryid");
		keys.add("qty");
		keys.add("baseqty");
		keys.add("material");
		keys.add("bomid");
		keys.add("auxqty");
		keys.add("receivebaseqtyup");
		keys.add("entrychangetype");
		keys.add("purbillentry_pay");
		keys.add("payamount");
		keys.add("payentrychangetype");
		keys.add("modeltype");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new WXPurorderBillActiveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		final String operationKey = e.getOperationKey();
		final DynamicObject[] dataEntities = e.getDataEntities();
		// Only the active key is checked; any other key passes through unchanged.
		switch (operationKey) {
		case "active":
			if (CommonUtils.isNull(dataEntities)) {
				e.setCancel(true);
				return;
			}

			if (!WXPurOrderHelper.check(e)){
				e.setCancel(true);
				return;
			}

			break;
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		final String operationKey = e.getOperationKey();
		final DynamicObject[] dataEntities = e.getDataEntities();
		switch (operationKey) {
		case "active":
			WXPurOrderHelper.updatePurOrder(dataEntities);
			// Bills of model type B are left to endOperationTransaction; for the rest sourceid
			// names the order to load, and the set folds bills with a shared source into one load.
			Set<Object> ids = new HashSet<>(8);//存放源单ids
			for(int i=0;i<dataEntities.length;i++){
				DynamicObject dataEntity = dataEntities[i];
				String modelType = dataEntity.getString("modeltype");
				if(!"B".equals(modelType)){
					Object id = dataEntity.get("sourceid");//源单id
					ids.add(id);
				}
			}
			if(!ids.isEmpty()){
				// The new empty object only supplies the entity type needed to load the full
				// source orders.
				ORM orm = ORM.create();
				DynamicObject purOrder = orm.newDynamicObject("pm_om_purorderbill");
				DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), purOrder.getDataEntityType());
				List<DynamicObject> successObjs = new ArrayList<>();
				// Orders passing the stock check are collected in successObjs, and a non-null
				// error info goes into the operation result; calMaterial still runs on every
				// loaded order.
				OperateErrorInfo operateErrorInfo = WXPurOrderHelper.checkAndGenStocks(load,successObjs);
				if (Objects.nonNull(operateErrorInfo)) {
					operationResult.addErrorInfo(operateErrorInfo);
				}
				WXPurOrderOpHelper.calMaterial(load);
			}
			break;
		}
	}


	/**
	 * 生效成功后，通知上游协同订单更新生效状态
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		String entityName = "";
		switch (operationKey) {
			case "active":
				DynamicObject[] bills = e.getDataEntities();
				if(bills==null || bills.length==0){
					return;
				}
				List<Long> ids = new ArrayList<>(16);
				for (DynamicObject bill : bills) {
					String modelType = bill.getString("modeltype");
					if(!"B".equals(modelType)){
						continue;
					}
					// entityName comes from the B bills; a batch with none leaves ids empty and
					// returns before entityName is used.
					entityName = bill.getDataEntityType().getName();
					Long id = (Long)bill.getPkValue();
					ids.add(id);
				}
				log.info("收集到的数据为:"+ids);

				if(ids.isEmpty()){
					return;
				}
				//查询得到该数据所在的业务流对象
				Map<Long,BFRowLinkUpNode> bfRows= BFTrackerServiceHelper.loadBillLinkUpNodes(entityName,ids.toArray(new Long[0]),true);
				log.info("查询源单得到的结果"+bfRows);
				//拿到源单的主表id
				Long tableId = EntityMetadataCache.loadMainTableDefine("pm_om_purorderbill").getTableId();
				List<String> res = new ArrayList<>(16);
				for (Map.Entry<Long, BFRowLinkUpNode> linkUpNodeEntry : bfRows.entrySet()) {
					List<BFRowLinkUpNode> allSourceNodes = linkUpNodeEntry.getValue().findAllSourceNodes();
					for (BFRowLinkUpNode allSourceNode : allSourceNodes) {
						BFRowId rowId = allSourceNode.getRowId();
						//只取该主表的上游单
						Long mainTableId = rowId.getMainTableId();
						// Only upstream nodes whose main table is the pm_om_purorderbill table are
						// kept, so other source types in the flow are skipped; each match adds its
						// bill id as a string.
						if (tableId.equals(mainTableId)){
							Long billId = rowId.getBillId();
							res.add(String.valueOf(billId));
						}
					}
				}
				if(res==null || res.isEmpty()){
					return;
				}
				//输出结果
				log.info("转化得到的结果集为："+res);
				// Failures, whether returned in "fail" or thrown, are logged and added to the
				// operation result, as the stock errors are; the activation itself stands.
				try{// 调用协同订单更新生效状态接口
					// The service is called once with every collected id, and a non-empty "fail"
					// value in the returned map is reported with its text.
					Map<String,String> result=(Map<String, String>) DispatchServiceHelper.invokeBizService("scm","pur","PurXOrderOmService",	"activePurOrder", new Object[] { res });
					if(result.get("fail")!= null && !result.get("fail").isEmpty()){
						//记录异常日志
						String msg = String.format(ResManager.loadKDString("调用协同订单更新生效状态接口失败：%1$s", "WXPurOrderBillActiveOp_0", "scmc-mm-om", new Object[0]),result.get("fail")	);
						log.info(msg);
						operationResult.addErrorInfo(new OperateErrorInfo(msg));
					}
				}catch (Exception exception){
					String msg = ResManager.loadKDString("调用协同采购订单变更单提供的更新协同订单生效状态接口失败, 请稍后重试", "WXPurOrderBillActiveOp_1", "scmc-mm-om", new Object[0]);
					log.info(msg+exception.getMessage());
					operationResult.addErrorInfo(new OperateErrorInfo(msg));
				}
				break;
			default:
				break;
		}
	}

}
