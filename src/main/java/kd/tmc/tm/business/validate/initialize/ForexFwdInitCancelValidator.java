/*
 * Checks a forex forward initialization bill before its initialization is cancelled, adding one
 * error message for each blocking reason rather than stopping at the first. A bill is refused
 * while it is still initializing. It is also refused when a forex forward trade bill generated
 * from it is referenced by a lifecycle application, by a business bill not produced by
 * initialization, by a profit-and-loss provision entry or by a combined trade entry. Finally, it
 * is refused when the document tracker lists any other downstream bill type. getSelector sets the
 * fields loaded with each bill, and validate runs every check on each entity in turn.
 */
package kd.tmc.tm.business.validate.initialize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 外汇远期交易初始化反初始化校验器
 */
public class ForexFwdInitCancelValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Starts from the parent's field list and appends this bill's header, entry and operation
        // fields; of these, validate itself reads only initializestatus, alongside the primary
        // key.
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("billstatus");
        sic.add("org");
        sic.add("creditvariety");//授信品种
        sic.add("credituse");//授信用途
        sic.add("initializestatus");
        sic.add("counterparty");//交易对手
        sic.add("deliveryway");//交割方式
        sic.add("isdaterange");//是否择期交割
        sic.add("deliverydate");// 交割日期
        sic.add("deliverydate_start");
        sic.add("deliverydate_end");
        sic.add("dateadjustmethod");
        sic.add("workcalendar");
        sic.add("calendartype");
        sic.add("workingplan");
        sic.add("pricerule");
        sic.add("pair");
        sic.add("tradedirect");
        sic.add("fxquote");
        sic.add("fwdexrate");
        sic.add("bizdate");
        sic.add("basecurrency");
        sic.add("resamt");
        sic.add("entry_bs");
        sic.add("direct_bs");
        sic.add("currency_bs");
        sic.add("amount_bs");
        sic.add("contractnumber");
        sic.add("isoversea");
        sic.add("settlecurrency");
        sic.add("currency");
        sic.add("amount");
        sic.add("buycurrency");
        sic.add("sellcurrency");
        sic.add("buyamount");
        sic.add("sellamount");
        sic.add("seq");
        sic.add("pid");
        sic.add("no_op");
        sic.add("operate_op");
        sic.add("opdate_op");
        sic.add("exrate_op");
        sic.add("deliverydate_op");
        sic.add("settledate_op");
        sic.add("amount_op");  //金额
        sic.add("calcmethod_op"); //计算交易盈亏方式
        sic.add("plcurrency_op"); //计算远期合约盈亏币别
        sic.add("pl_op");  //合约盈亏
        sic.add("localcurrencypl_op"); //本币盈亏
        sic.add("deliverydate_start_op");
        sic.add("deliverydate_end_op");
        sic.add("flatexrate_op");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            // 初始化单据对象
            DynamicObject bill = data.getDataEntity();
            // Only the exact status initializing is rejected here, and there is no continue, so
            // the reference checks below still run and one bill can collect several messages at
            // once.
            if ("initializing".equals(bill.get("initializestatus"))) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("该单据还未初始化，不能进行反初始化，请检查。", "ForexFwdInitCancelValidator_0", "tmc-tm-business", new Object[0]));
            }
            // Follows the document-conversion links from this init bill to the forex forward trade
            // bills it generated; an empty result skips the per-trade checks entirely.
            Long[] tradeBillIds = TmcBotpHelper.getTargetBillIds("tm_forexfwd_init", bill.getPkValue(), "tm_forex_forward");
            //检查初始化生成的交易单是否已被其他单据关联
            if (EmptyUtil.isNoEmpty(tradeBillIds)) {
                // Each trade bill is checked against all four bill types independently, so two
                // referenced trade bills yield the same message twice.
                for (Long tradeBillId : tradeBillIds) {
                    //生命周期申请
                    if (QueryServiceHelper.exists("tm_lifecycle_apply", new QFilter("tradeno", "=", tradeBillId).toArray())) {
                        this.addErrorMessage(data, ResManager.loadKDString("该初始化单据生成的交易单已在系统中被“%s”单据关联，无法反初始化。","ForexFwdInitCancelValidator_1", "tmc-tm-business", MetadataServiceHelper.getDataEntityType("tm_lifecycle_apply").getDisplayName().getLocaleValue()));
                    }
                    //业务单据
                    if (QueryServiceHelper.exists("tm_businessbill", new QFilter("tradebill", "=", tradeBillId).and("isgeneratebyinitbill", "=", false).toArray())) {
                        this.addErrorMessage(data, ResManager.loadKDString("该初始化单据生成的交易单已在系统中被“%s”单据关联，无法反初始化。","ForexFwdInitCancelValidator_1", "tmc-tm-business", MetadataServiceHelper.getDataEntityType("tm_businessbill").getDisplayName().getLocaleValue()));
                    }
                    //生成待计提
                    if (QueryServiceHelper.exists("tbo_pl_provision", new QFilter("entryentity.tradebill", "=", tradeBillId).toArray())) {
                        this.addErrorMessage(data, ResManager.loadKDString("该初始化单据生成的交易单已在系统中被“%s”单据关联，无法反初始化。","ForexFwdInitCancelValidator_1", "tmc-tm-business", MetadataServiceHelper.getDataEntityType("tbo_pl_provision").getDisplayName().getLocaleValue()));
                    }
                    //组合交易
                    if (QueryServiceHelper.exists("tm_combtrade", new QFilter("entryentity.tradebill", "=", tradeBillId).toArray())) {
                        this.addErrorMessage(data, ResManager.loadKDString("该初始化单据生成的交易单已在系统中被“%s”单据关联，无法反初始化。","ForexFwdInitCancelValidator_1", "tmc-tm-business", MetadataServiceHelper.getDataEntityType("tm_combtrade").getDisplayName().getLocaleValue()));
                    }
                }
            }
            //操作勾稽，获取关联单据
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("tm_forexfwd_init", new Long[]{bill.getLong("id")});
            // Removing keys through the key set view also removes those entries from the returned
            // map. Forex forward trade bills and business bills are dropped because they were
            // already screened above, and every other target bill type the tracker finds adds one
            // message naming its display name.
            Set<String> targetEntityNames = targetBills.keySet();
            targetEntityNames.remove("tm_forex_forward");
            targetEntityNames.remove("tm_businessbill");
            for (String entityName : targetEntityNames) {
                addErrorMessage(data, ResManager.loadKDString("该初始化单据生成的交易单已在系统中被“%s”单据关联，无法反初始化。","ForexFwdInitCancelValidator_1", "tmc-tm-business", MetadataServiceHelper.getDataEntityType(entityName).getDisplayName().getLocaleValue()));
            }
        }

    }
}
