/*
 * Submit operation plugin for outsourced orders. It asks the operation to load the entry and
 * header fields that its validators read, then adds three validators, for submit rules, sequence
 * release and internal suppliers, to run on submit.
 */
package kd.scmc.pm.opplugin.om;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 委外订单提交操作插件
 *
 */
public class PurOrderBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Adds these keys to the fields the operation loads, so the validators below can read them
     * from the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billentry.id , modeltype , billentry.seq , srcbillentryid ,
        // srcbillentity , oprentryid , techid , baseqty , sourceentryid
        e.getFieldKeys().add("billentry.id");
        e.getFieldKeys().add("modeltype");
        e.getFieldKeys().add("billentry.seq");
        e.getFieldKeys().add("billentry.srcbillentryid");
        e.getFieldKeys().add("billentry.srcbillentity");
        e.getFieldKeys().add("billentry.oprentryid");
        e.getFieldKeys().add("billentry.techid");
        e.getFieldKeys().add("billentry.baseqty");
        e.getFieldKeys().add("billentry.sourceentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // Validators are added in this order after whatever the superclass registers.
        e.getValidators().add(new PurOrderBillSubmitVal()); // 添加校验
        e.getValidators().add(new SfcSequenceControlVal()); // 添加顺序下达校验器
        e.getValidators().add(new PurOrderInnerSupplierVal());// 内部供应商校验
    }

}
