/*
 * Turns approved purchase orders into production orders. getPurOrderBillInfo reads the purchase
 * order lines whose source is a production process entry and fills two maps, one of process entry
 * to process id and one of process entry to purchase order ids. getTargetPushData pushes those
 * entries through a conversion rule into unsaved production orders. dealOrderData then rewrites
 * their lines from the purchase lines and adds lines and cloned orders where one entry serves
 * several lines or orders. pushOrder runs these steps in that order, groups the results by
 * organization and hands each group to a background task for the save operation.
 */
package kd.scmc.pm.common.om.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 采购订单审核自动生成生产订单
 *
 */
public class PurOrderAuditAutoCreateOrderUtils {
	/** 记录日志 */
	private static final Log logger = LogFactory.getLog(PurOrderAuditAutoCreateOrderUtils.class);
	/**线程池对象*/
	private static ThreadPool threadPool;
	/**生产工艺实体*/
	public static final String SFC_MANFTECH = "sfc_manftech";
	/**生产订单分录*/
	public static final String TREEENTRYENTITY = "treeentryentity";
	/**新建生产订单实体*/
	public static final String POM_MFTORDER = "pom_mftorder";
	
	static {
		// The pool is static, so all callers share its three threads; tasks run asynchronously and
		// pushOrder returns before any save finishes.
		threadPool = ThreadPools.newFixedThreadPool("PurOrderAuditAutoCreateOrderUtils", 3);
	}

	/**
	 * 订单审核自动下推生产订单
	 * @param successList
	 */
	public static void pushOrder(List<Object> successList) {
		//工艺分录id->生产工艺id
		Map<Long, Long> oprEntryIds = new HashMap<>();
		//下单实体对应的采购订单
		Map<Long, Set<Long>> oprEntryPuridMap = new HashMap<>();
		//根据采购订单id，查询采购订单相关单据源头信息
		Map<Long, List<Map<String, Object>>> purOrderBillInfo = getPurOrderBillInfo(successList, oprEntryPuridMap,oprEntryIds);

		logger.info("pushorder-----start---" + oprEntryIds);
		// No qualifying purchase line means nothing is pushed and no task is started.
		if(oprEntryIds.isEmpty())
			return;
		//根据下单实体来下推
		List<DynamicObject> targetBillObjs = getTargetPushData(oprEntryIds);
		logger.info("pushorder----dealOrderData--start---targetBillObjs.size():" + targetBillObjs.size());
		// 处理生产订单数据
		dealOrderData(purOrderBillInfo, targetBillObjs, oprEntryPuridMap);
		logger.info("pushorder-----dealOrderData---targetBillObjs.size():" + targetBillObjs.size());


		//根据组织分组
		Map<Object, List<DynamicObject>> groupData = targetBillObjs.stream().collect(Collectors.groupingBy(m -> m.getDynamicObject("org").getPkValue()));
		// Each organization gets one task holding all of its production orders, cloned ones from
		// dealOrderData included.
		for (Map.Entry<Object, List<DynamicObject>> tMap : groupData.entrySet()) {
			List<DynamicObject> saveData = tMap.getValue();
			Object key = tMap.getKey();
			// The request context is read on the calling thread and passed in, because the task
			// runs on a pool thread.
			AutoCreateOrderTask myTask = new AutoCreateOrderTask(RequestContext.get(), saveData, key, "save", POM_MFTORDER);
			threadPool.execute(myTask);
		}
		logger.info("pushorder-----end---");
	}

	/**
	 * 获取下推后的目标单据数据包
	 * @param oprEntryIds
	 * @return
	 */
	public static List<DynamicObject> getTargetPushData(Map<Long, Long> oprEntryIds) {
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(SFC_MANFTECH);
		pushArgs.setTargetEntityNumber(POM_MFTORDER);
		pushArgs.setHasRight(false);// 不校验目标单权限
		// The push always uses this fixed rule id; when no rule matches, the failure text below
		// gets an extra hint.
		pushArgs.setRuleId("1478282871503366144");
		pushArgs.setBuildConvReport(true);
		// One selected row per process entry: the map value (process id) is the bill id and the
		// map key is the entry id under oprentryid.
		List<ListSelectedRow> selectedRows = new ArrayList<>(oprEntryIds.size());
		for(Map.Entry<Long, Long> idMap : oprEntryIds.entrySet()) {
			ListSelectedRow row = new ListSelectedRow(idMap.getValue());
			row.setEntryEntityKey("oprentryentity");
			row.setEntryPrimaryKeyValue(idMap.getKey());
			selectedRows.add(row);
		}
		pushArgs.setSelectedRows(selectedRows);

		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		// On failure the messages of the failed source reports are joined, or the overall message
		// is used if there are none. The exception stops pushOrder before any task is created.
		if (!pushResult.isSuccess()) {
			StringBuilder errMessage = new StringBuilder();
			for (SourceBillReport billReport : pushResult.getBillReports()) {
				if (!billReport.isSuccess()) {
					errMessage.append(billReport.getFailMessage());
					if (ResManager.loadKDString("无匹配规则", "PurOrderAuditAutoCreateOrderUtils_0", "scmc-mm-om", new Object[0]).equals(billReport.getFailMessage())) {
						errMessage.append(ResManager.loadKDString("或原始转换规则被禁用", "PurOrderAuditAutoCreateOrderUtils_1", "scmc-mm-om", new Object[0]));
					}
				}
			}
			if (errMessage.length() < 1) {
				errMessage.append(pushResult.getMessage());
			}
			throw new KDBizException(String.format(ResManager.loadKDString("下推失败:%s", "PurOrderAuditAutoCreateOrderUtils_2", "scmc-mm-om", new Object[0]), errMessage));
		}
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(POM_MFTORDER);
		// The returned orders are loaded against the pom_mftorder metadata with their references
		// and are not saved yet.
		return pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
	}

	/**
	 * 根据采购订单id，查询出单据相关下推信息
	 * @param purorderIds
	 * @param oprEntryPuridMap
	 * @return
	 */
	public static Map<Long, List<Map<String, Object>>> getPurOrderBillInfo(List<Object> purorderIds, Map<Long, Set<Long>> oprEntryPuridMap, Map<Long, Long> oprEntryIds){
		//单据ID-> 行信息
		Map<Long, List<Map<String, Object>>> purorderBillInfo = new HashMap<>();
		String entitynum = "pm_om_purorderbill";
		QFilter qf = new QFilter("id", "in",purorderIds);
		
		// The header and entry fields are queried together, so each row is one purchase order
		// line.
		String sql = "id,billno,modeltype,billentry.id,billentry.seq,billentry.srcbillid,billentry.srcbillentryid,billentry.srcbillentity,billentry.baseqty,billentry.baseunit";
		try (
				DataSet rows = QueryServiceHelper.queryDataSet("getPurOrderBillInfo_query", entitynum, sql,qf.toArray(), "", -1);
				){
			// Example: lines of orders 10 and 20 that both reference process entry 500 of process
			// 7 give oprEntryIds {500→7}, oprEntryPuridMap {500→{10,20}} and one line map each
			// under 10 and 20.
			for (Row row : rows) {
				Long id = row.getLong("id");
				Long entryid = row.getLong("billentry.id");
				int seq = row.getInteger("billentry.seq");
				String billno = row.getString("billno");
				String modeltype = row.getString("modeltype");
				Long srcbillid = row.getLong("billentry.srcbillid");
				Long srcbillentryid = row.getLong("billentry.srcbillentryid");
				String srcbillentity = row.getString("billentry.srcbillentity");
				Long baseunit = row.getLong("billentry.baseunit");
				BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
				// 判断单据模式类型为B
				if (!"B".equals(modeltype)) {
					continue;
				}
				//判断源单为生产工艺
				if (!SFC_MANFTECH.equals(srcbillentity)) {
					continue;
				}
				//判断源单分录id有效
				if (srcbillentryid <= 0) {
					continue;
				}
				//源单分录ID-源单ID
				oprEntryIds.put(srcbillentryid, srcbillid);

				Map<String, Object> tmap = new HashMap<>();
				List<Map<String, Object>> tlist = new ArrayList<>(16);
				// The existing list and set are reused and put back, so lines accumulate per order
				// and order ids per entry.
				if (purorderBillInfo.containsKey(id)) {
					tlist = purorderBillInfo.get(id);
				}
				//源单分录对应的采购订单id
				Set<Long> puridSet = new HashSet<>();
				if (oprEntryPuridMap.containsKey(srcbillentryid)) {
					puridSet = oprEntryPuridMap.get(srcbillentryid);
				}
				puridSet.add(id);
				
				tmap.put("srcbillid", srcbillid);
				tmap.put("seq", seq);
				tmap.put("billno", billno);
				tmap.put("entitynum", entitynum);
				tmap.put("entryid", entryid);
				tmap.put("srcbillentryid", srcbillentryid);
				tmap.put("srcbillentity", srcbillentity);
				tmap.put("baseqty", baseqty);
				tmap.put("baseunit", baseunit);
				tmap.put("id", id);
				tlist.add(tmap);
				purorderBillInfo.put(id, tlist);
				oprEntryPuridMap.put(srcbillentryid, puridSet);
			}
			return purorderBillInfo;
		}
	}

	/**
	 * 处理生产订单数据
	 * @param purOrderBillInfo
	 * @param dyns
	 * @param oprEntryPuridMap
	 */
	public static void dealOrderData(Map<Long, List<Map<String, Object>>> purOrderBillInfo, List<DynamicObject> dyns, Map<Long, Set<Long>> oprEntryPuridMap) {
		Set<Long> puridSet = new HashSet<>();
		//采购订单id->新增生产订单数据
		Map<Long, DynamicObject> puridMap = new HashMap<>();
		
		for (DynamicObject dyn : dyns) {
			DynamicObjectCollection billentry = dyn.getDynamicObjectCollection(TREEENTRYENTITY);
			List<DynamicObject> addnewRowList = new ArrayList<>(16);
			for (DynamicObject row : billentry) {
				// oprentryid ties the pushed line back to the process entry and, through
				// oprEntryPuridMap, to its purchase orders.
				Long oprentryid = row.getLong("oprentryid");
				puridSet = oprEntryPuridMap.get(oprentryid);
				//puridSet为空跳过该行
				if(puridSet==null || puridSet.isEmpty())
					continue;
				// The first order id the set yields fills this pushed order; every later one goes
				// to a cloned order. With {10,20}, order 10's lines land here and order 20's in a
				// clone.
				int inbillindex = 0;
				//订单可以来自于多个采购订单，一个采购订单对应一个新的生产订单
				for (Long purid : puridSet) {
					List<Map<String, Object>> purEntyData = purOrderBillInfo.get(purid);
					
					// This order's lines can reference the same entry more than once; each extra
					// line becomes one more row.
					List<Map<String, Object>> sameOprData = purEntyData.stream()
							.filter(purEnty -> oprentryid.equals(purEnty.get("srcbillentryid")))
							.collect(Collectors.toList());

					if (inbillindex > 0) {
						setAddDeliverData(dyn,oprentryid, sameOprData, purid, puridMap);
					} else {
						setAddDeliverEntryData(sameOprData, row, oprentryid, addnewRowList);
					}
					inbillindex++;
				}
			}
			// Added rows are appended after the loop over billentry, not while iterating it.
			if(!addnewRowList.isEmpty())
				billentry.addAll(addnewRowList);
		}
		// The cloned orders join the list, so pushOrder groups and saves them with the pushed
		// ones.
		if(!puridMap.isEmpty())
			dyns.addAll(puridMap.values());
	}
	/**
	 * 建立选项操作
	 *
	 * @return operate option
	 */
	public static OperateOption createOperateOption() {
		// Builds operation options that skip warnings, interaction and validation, set the right
		// flag and turn workflow off, all as string values.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ignorewarn", String.valueOf(true));
		operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		operateOption.setVariableValue("strictvalidation", String.valueOf(false));
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
		operateOption.setVariableValue("WF", "false");
		return operateOption;
	}

	/**
	 * 新增生产订单，跟随采购订单创建
	 * @param dyn
	 * @param oprentryid
	 * @param value
	 * @param inbillid
	 * @param puridMap
	 */
	private static void setAddDeliverData(DynamicObject dyn,Long oprentryid, List<Map<String, Object>> value, Long inbillid, Map<Long, DynamicObject> puridMap) {
		//判断新增订单是否存在
		DynamicObject olddyn = puridMap.get(inbillid);
		// One cloned order is kept per purchase order id in puridMap; the first call for an id
		// creates it and later calls extend it.
		Boolean isAddnew = Boolean.FALSE;
		if(olddyn == null){
			isAddnew=Boolean.TRUE;
		}
		//防止改变原来下推对象属性
		DynamicObject clonedyn = (DynamicObject) OrmUtils.clone(dyn,true,true);
		clonedyn.set("id", ID.genLongId());

		DynamicObjectCollection targetEntrysNew = clonedyn.getDynamicObjectCollection(TREEENTRYENTITY);
		
		if(targetEntrysNew==null || targetEntrysNew.isEmpty())
			return;
		//过滤当前行值
		List<DynamicObject> filteredEntries = targetEntrysNew.stream().filter(k -> oprentryid.equals(k.getLong("oprentryid"))).collect(Collectors.toList());
	    targetEntrysNew.clear();
	    if(!filteredEntries.isEmpty()) {
	    	filteredEntries.forEach(k -> k.set("id", ID.genLongId()));
	    	targetEntrysNew.add(filteredEntries.get(0));
	    }
		
		if(targetEntrysNew==null || targetEntrysNew.isEmpty())
			return;
		DynamicObject row = targetEntrysNew.get(0);

		List<DynamicObject> addnewRowList = new ArrayList<>(16);
		setAddDeliverEntryData(value, row, oprentryid, addnewRowList);
		// The base row goes first, followed by the rows cloned for extra purchase lines.
		addnewRowList.add(0, row);
		// 新增订单，清空原新增订单行数据
		if (isAddnew) {
			targetEntrysNew.clear();
			targetEntrysNew.addAll(addnewRowList);
			puridMap.put(inbillid, clonedyn);
		} else {
			olddyn.getDynamicObjectCollection(TREEENTRYENTITY).addAll(addnewRowList);
			puridMap.put(inbillid, olddyn);
		}
	}
	/**
	 * 订单单据新增行
	 * @param value
	 * @param row
	 * @param srcbillentryid
	 * @param addnewRowList
	 */
	private static void setAddDeliverEntryData(List<Map<String, Object>> value, DynamicObject row, Long srcbillentryid, List<DynamicObject> addnewRowList) {
		// The first purchase line is written into row itself and each further line into a copy.
		// With three lines, row gets line one and two copies get lines two and three.
		int index = 0;
		for (Map<String, Object> map : value) {
			if (index > 0) {
				logger.info("index---" + index + "---addnew--" + map);
				// The copy is made after row already holds the first line's values; setEntryData
				// then overwrites the source and quantity fields.
				DynamicObject rownew = (DynamicObject) OrmUtils.clone(row, true, true);
				setEntryData(rownew, map, srcbillentryid);
				addnewRowList.add(rownew);
			} else {
				setEntryData(row, map, srcbillentryid);
			}
			index++;
		}
	}

	/**
	 * 下推单据处理
	 * @param row
	 * @param map
	 * @param srcbillentryid
	 */
	private static void setEntryData(DynamicObject row, Map<String, Object> map, Long srcbillentryid) {
		// 下推，源单字段重新赋值
		BigDecimal baseqty = (BigDecimal) map.get("baseqty");
		// These keys are the ones written by getPurOrderBillInfo, so the source fields point at
		// the purchase order line, not at the process entry.
		Long id=(Long)map.get("id");
		Long entryid=(Long)map.get("entryid");
		String seq=map.get("seq").toString();
		String billno=map.get("billno").toString();
		String entitynum=map.get("entitynum").toString();
		row.set("bizsourceseq", seq);
		row.set("bizsourcebillid", id);
		row.set("bizsourceentryid", entryid);
		row.set("bizsourcenumber", billno);
		row.set("bizsourcebilltypee_id", entitynum);

		// 求辅助数量，数量
		row.set("baseqty", baseqty);
		DynamicObject baseunit = row.getDynamicObject("baseunit");
		DynamicObject auxptyunit = row.getDynamicObject("auxptyunit");
		DynamicObject unit = row.getDynamicObject("unit");
		DynamicObject material = row.getDynamicObject("material");
		if(material!=null) {
			long masteridId = material.getLong("masterid_id");
			StringBuilder errMsg = new StringBuilder();
			// When a material is set, a base unit is expected too, since its id is read with no
			// null check.
			Long baseunitid = baseunit.getLong("id");
			if(unit!=null) {
				Long unitid = unit.getLong("id");
				BigDecimal qty=baseqty;
				// Converted only when the units differ. For example, base quantity 12 with qty in
				// the base unit itself stays 12. Conversion messages collect in errMsg.
				if(!baseunitid.equals(unitid)) {
					qty = UnitConvertHelper.calculateNewQty(baseqty, unitid, baseunitid, masteridId, errMsg);
				}
				row.set("qty", qty);
			}
			if(auxptyunit!=null) {
				BigDecimal auxptyqty=baseqty; 
				Long auxptyid = auxptyunit.getLong("id");
				if(!baseunitid.equals(auxptyid)) {
					// Same rule for the auxiliary unit, with messages going into the same errMsg.
					auxptyqty = UnitConvertHelper.calculateNewQty(baseqty, auxptyid, baseunitid, masteridId, errMsg);
				}
				row.set("auxptyqty", auxptyqty);
			}
			// A missing unit conversion stops the push with its reason rather than leaving no quantity.
			if (errMsg.length() > 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("下推失败:%s", "PurOrderAuditAutoCreateOrderUtils_2", "scmc-mm-om", new Object[0]), errMsg));
			}
		}
	}
	/**
	 * 根据opr结果返回错误明细
	 *
	 * @param optResult OperationResult
	 * @return errDetail
	 *
	 */
	public static String getErrDetail(OperationResult optResult) {
		// Puts the overall message first when present, then every error or validation message,
		// joined with no separator; the result is empty if there are none.
		StringBuilder errDetail = new StringBuilder();
		if (optResult.getMessage() != null) {
			errDetail.append(optResult.getMessage());
		}
		for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
			errDetail.append(errInfo.getMessage());
		}
		return errDetail.toString();
	}
}
