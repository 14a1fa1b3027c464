/*
 * Completes initialization of forward FX init bills. Each bill is marked finished and audited and
 * saved, then a tm_forex_forward trade bill is built from it and run through save, submit, audit
 * and trade confirmation. Every operateentity row is then replayed as a tm_businessbill that is
 * saved, submitted and audited. The source/target pairs gathered along the way are stored as bill
 * relations only after all bills succeed. On any exception the init bills are set back to
 * initializing and SAVE status, saved, and the exception is rethrown. Extension hooks can change
 * the trade bill and each business bill before they are saved.
 */
package kd.tmc.tm.business.opservice.initialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.tm.init.forexfwd.IForexFwdInit2BizBillSecondDevService;
import kd.sdk.tmc.tm.init.forexfwd.IForexFwdInit2TradeSecondDevService;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.common.CommonService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CalendarHelper;

import org.apache.commons.lang3.tuple.Pair;

public class ForexFwdInitOpService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(AbstractTmcBizOppService.class);

	/**
	 * Adds every field of tm_forexfwd_init to the base selector. For filter fields under
	 * operateentity it also adds the field name cut at its first dot. Duplicates are not removed.
	 */
	@Override
	public List<String> getSelector() {

        List<String> sic = super.getSelector();
        sic.addAll(EntityMetadataCache.getDataEntityType("tm_forexfwd_init").getFields().keySet());

		MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("tm_forexfwd_init");
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        for (FilterField transField : transFields) {
            // A name such as "a.b" contributes only "a", so the whole property is loaded rather
            // than one sub-field.
            if (transField.getFullFieldName().startsWith("operateentity")) {
                String fieldName = transField.getFieldName();
                sic.add(fieldName.contains(".")?fieldName.substring(0,fieldName.indexOf(".")):fieldName);
            }
        }


        return sic;
    }

	/**
	 * The status is set and saved before doProcess runs, so the init bill is already finished and
	 * audited while its trade and business bills are generated. The catch block puts both fields
	 * back and saves them again before rethrowing the same exception.
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            bill.set("initializestatus", "finished");
            bill.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        }
        SaveServiceHelper.save(dataEntities);
        try {
            List<Pair<DynamicObject, DynamicObject>> relation = doProcess(dataEntities);
            // Relations are written only after doProcess has returned for every bill. A failure in
            // saveRelation is also caught below and triggers the same revert.
            for (Pair<DynamicObject, DynamicObject> pair : relation) {
                TmcBotpHelper.saveRelation(pair.getLeft(), pair.getRight());
            }
        }catch (Exception e){
            for (DynamicObject bill : dataEntities) {
                bill.set("initializestatus", "initializing");
                bill.set("billstatus", TcBillStatusEnum.SAVE.getValue());
            }
            SaveServiceHelper.save(dataEntities);
            throw e;
        }
	}

    /**
     * Runs each init bill through a fixed order: trade bill save, submit, audit, tradecfg, then
     * one business bill per operateentity row. Any unsuccessful OperationResult throws a
     * KDBizException carrying a localized message plus the error text from the result. It returns
     * (init, trade), (trade, business) and (init, business) pairs for process to store.
     */
    private List<Pair<DynamicObject, DynamicObject>> doProcess(DynamicObject[] dataEntities){
        List<Pair<DynamicObject, DynamicObject>> relation = new ArrayList<>(8);//源单和目标单

        for (DynamicObject bill : dataEntities) {
            /**
             * 1、下推远期外汇交易
             * 2、远期交易过程保存，提交，审核，交易确认操作
             * 3、远期生命周期更新过程
             */
            DynamicObject tradeBill = ForexFwdInitTradeBillService.genTradeBill(bill);
            processTradeSecondDev(bill,tradeBill);
            OperateOption saveOp = OperateOption.create();
            saveOp.setVariableValue("WF", "TRUE");
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "tm_forex_forward", new DynamicObject[]{tradeBill}, saveOp);
            if (!saveResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("结束初始化失败：保存外汇远期单据失败。", "ForexFwdInitOpService_1", "tmc-tm-business", new Object[0]) + "\n" + CommonService.getErrorMessageFromOpResult(saveResult));
            }

            OperateOption submitOp = OperateOption.create();
            submitOp.setVariableValue("WF", "TRUE");
            // Submit, audit and tradecfg address the trade bill by primary key, so they depend on
            // the save above having given it one.
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "tm_forex_forward", new Object[]{tradeBill.getPkValue()}, submitOp);
            if (!submitResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("结束初始化失败：提交外汇远期单据失败。", "ForexFwdInitOpService_2", "tmc-tm-business", new Object[0]) + "\n" + CommonService.getErrorMessageFromOpResult(submitResult));
            }

            OperateOption auditOp = OperateOption.create();
            auditOp.setVariableValue("WF", "TRUE");
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "tm_forex_forward", new Object[]{tradeBill.getPkValue()}, auditOp);
            if (!auditResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("结束初始化失败：审核外汇远期单据失败。", "ForexFwdInitOpService_3", "tmc-tm-business", new Object[0]) + "\n" + CommonService.getErrorMessageFromOpResult(auditResult));
            }

            OperateOption cfgOp = OperateOption.create();
            cfgOp.setVariableValue("WF", "TRUE");
            OperationResult tradeCfgResult = OperationServiceHelper.executeOperate("tradecfg", "tm_forex_forward", new Object[]{tradeBill.getPkValue()}, cfgOp);
            if (!tradeCfgResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("结束初始化失败：外汇远期单据交易确认失败。","ForexFwdInitOpService_4", "tmc-tm-business", new Object[0]) + "\n" + CommonService.getErrorMessageFromOpResult(tradeCfgResult));
            }
            // The pair is recorded only once trade confirmation has succeeded.
            relation.add(Pair.of(bill, tradeBill));


            //下推生命周期更新单
            DynamicObjectCollection bizRecordCol = QueryServiceHelper.query("tm_bizrecord", "id,bizDate,endDate,exRate,restAmt", new QFilter("tradeBillId", "=", tradeBill.getPkValue()).and("restAmt", ">", BigDecimal.ZERO).toArray());
            Object originalBizRecordId = bizRecordCol.get(0).get("id");

            // Maps an operateentity row id to the bizrecord created by that row's defer or maudate
            // bill. Example: row 1 (no pid) is a defer that yields record R1, and row 2 with pid 1
            // is then built against R1. A parent must come before its child in the entry.
            // Otherwise, or if the parent was neither defer nor maudate, the lookup yields null.
            Map<Object, Object /*bizRecordId*/ > rowId2RecordIdMap = new HashMap<>(2);//生命周期更新操作实体行id与对应记录信息id的映射关系

            List<DynamicObject> bizBills = new ArrayList<>(2);
            for (DynamicObject bizRow : bill.getDynamicObjectCollection("operateentity")) {
                Object pid = bizRow.get("pid");
                Object bizRecordId = EmptyUtil.isEmpty(pid) ? originalBizRecordId : rowId2RecordIdMap.get(pid);

                DynamicObject bizBill;
                String operate = bizRow.getString("operate_op");
                // For expiry, the rate comes from the parent row's exrate_op. With no parent it
                // falls back to the bill's fwdexrate. This matches the rule applied when the init
                // bill is saved.
                if (BizOperateEnum.expiredey.getValue().equals(operate)) {

                    DynamicObject parentRow = null;
                    for (DynamicObject r : bill.getDynamicObjectCollection("operateentity")) {
                        if (((Long) pid).longValue() == r.getLong("id"))
                            parentRow = r;
                    }
                    bizRow.set("exrate_op", parentRow == null ? bill.get("fwdexrate") : parentRow.get("exrate_op"));

                    bizBill = ForexFwdInitBizBillService.expireDey(tradeBill, bizRecordId, bizRow);
                } else if (BizOperateEnum.bdelivery.getValue().equals(operate)) {
                    bizBill = ForexFwdInitBizBillService.bDelivery(tradeBill, bizRecordId, bizRow);
                } else if (BizOperateEnum.flat.getValue().equals(operate)) {
                    bizBill = ForexFwdInitBizBillService.flat(tradeBill, bizRecordId, bizRow);
                }else if (BizOperateEnum.defer.getValue().equals(operate)) {
                    // Defer and maudate bills need the working calendars that CalendarHelper
                    // derives from the init bill.
                    DynamicObjectCollection workCalendars = CalendarHelper.get(bill);
                    bizBill = ForexFwdInitBizBillService.defer(workCalendars, tradeBill, bizRecordId, bizRow);
                } else if(BizOperateEnum.maudate.getValue().equals(operate)){
                    DynamicObjectCollection workCalendars = CalendarHelper.get(bill);
                    bizBill = ForexFwdInitBizBillService.maudate(workCalendars, tradeBill, bizRecordId, bizRow);
                } else {
                    // An unrecognised operate_op value aborts the whole run, including bills
                    // already handled in this call.
                    throw new KDBizException(" ForexFwdInitService unKnow operate.");
                }
                // 第二开发
                processBizBillSecondDev(bill,bizRow,bizBill);

                saveOp = OperateOption.create();
                saveOp.setVariableValue("WF", "TRUE");
                // Same save, submit, audit chain as the trade bill. Each error message also
                // carries the row's no_op so the failing row can be found.
                OperationResult saveBizBillResult = OperationServiceHelper.executeOperate("save", "tm_businessbill", new DynamicObject[]{bizBill}, saveOp);
                if (!saveBizBillResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("结束初始化失败：保存生命周期操作单失败。", "ForexFwdInitOpService_5", "tmc-tm-business", new Object[0]) + " " + bizRow.get("no_op") + "\n" + CommonService.getErrorMessageFromOpResult(saveBizBillResult));
                }
                submitOp = OperateOption.create();
                submitOp.setVariableValue("WF", "TRUE");
                OperationResult submitBizBillResult = OperationServiceHelper.executeOperate("submit", "tm_businessbill", new Object[]{bizBill.getPkValue()}, submitOp);
                if (!submitBizBillResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("结束初始化失败：提交生命周期操作单失败。", "ForexFwdInitOpService_6", "tmc-tm-business", new Object[0]) + " " + bizRow.get("no_op") + "\n" + CommonService.getErrorMessageFromOpResult(submitBizBillResult));
                }
                auditOp = OperateOption.create();
                auditOp.setVariableValue("WF", "TRUE");
                OperationResult auditBizBillResult = OperationServiceHelper.executeOperate("audit", "tm_businessbill", new Object[]{bizBill.getPkValue()}, auditOp);
                if (!auditBizBillResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("结束初始化失败：审核生命周期操作单失败。", "ForexFwdInitOpService_7", "tmc-tm-business", new Object[0]) + " " + bizRow.get("no_op") + "\n" + CommonService.getErrorMessageFromOpResult(auditBizBillResult));
                }


                // Each business bill is linked both to the trade bill and to the init bill.
                relation.add(Pair.of(tradeBill, bizBill));
                relation.add(Pair.of(bill, bizBill));

                // Only defer and maudate bills produce a new record that child rows build on. It
                // is found by its srcbizbill pointing to the new bill's key. A null from queryOne
                // would fail on get("id").
                if (BizOperateEnum.defer.getValue().equals(operate)) {
                    DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord","id", new QFilter("srcbizbill", "=", bizBill.getPkValue()).toArray());
                    rowId2RecordIdMap.put(bizRow.get("id"), bizRecord.get("id"));
                } else if(BizOperateEnum.maudate.getValue().equals(operate)){
                    DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord","id",new QFilter("srcbizbill","=",bizBill.getPkValue()).toArray());
                    rowId2RecordIdMap.put(bizRow.get("id"), bizRecord.get("id"));
                }
                // After audit, the status is changed to SETTLE_DONE in memory. It is persisted for
                // all of this bill's business bills in the single update below, without running
                // any operation.
                bizBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
                bizBills.add(bizBill);
            }
            SaveServiceHelper.update(bizBills.toArray(new DynamicObject[0]));
        }
        return relation;
    }
    /**
     * 远期初始化生成远期交易单据时的二次开发扩展
     * @param initBill  远期初始化单据
     * @param forexFwdBill 生成的远期交易单据
     */
    private void processTradeSecondDev(DynamicObject initBill, DynamicObject forexFwdBill) {

        // Hands the init bill and the generated trade bill to the
        // IForexFwdInit2TradeSecondDevService extension through PluginProxy.callReplace. Any
        // changes it makes to the trade bill are what gets saved next. The lambda's return value
        // is not read here.
        PluginProxy<IForexFwdInit2TradeSecondDevService> pluginProxy = PluginProxy.create(IForexFwdInit2TradeSecondDevService.class, "kd.sdk.tmc.tm.init.forexfwd.IForexFwdInit2TradeSecondDevService");
        logger.info("begin do IForexFwdInit2TradeSecondDevService");
        pluginProxy.callReplace(given -> {
            logger.info("doing IForexFwdInit2TradeSecondDevService");
            IForexFwdInit2TradeSecondDevService proxy = given;
            proxy.process(initBill,forexFwdBill);
            return new Object();
        });
        logger.info("end do IForexFwdInit2TradeSecondDevService");
    }
    /**
     * Same pattern as processTradeSecondDev, but passes the init bill, the operateentity row and
     * the business bill built from it to IForexFwdInit2BizBillSecondDevService before that bill is
     * saved.
     */
    private void processBizBillSecondDev(DynamicObject initBill, DynamicObject entryRow, DynamicObject bizBill) {

        PluginProxy<IForexFwdInit2BizBillSecondDevService> pluginProxy = PluginProxy.create(IForexFwdInit2BizBillSecondDevService.class, "kd.sdk.tmc.tm.init.forexfwd.IForexFwdInit2BizBillSecondDevService");
        logger.info("begin do IForexFwdInit2BizBillSecondDevService");
        pluginProxy.callReplace(given -> {
            logger.info("doing IForexFwdInit2BizBillSecondDevService");
            IForexFwdInit2BizBillSecondDevService proxy = given;
            proxy.process(initBill,entryRow,bizBill);
            return new Object();
        });
        logger.info("end do IForexFwdInit2BizBillSecondDevService");
    }

}
