/*
 * Reverses the initialization of forex forward initialization bills. For each bill it finds,
 * through document links, the forex forward trade bill and the lifecycle business bills generated
 * from it. It then unaudits and deletes those business bills, and cancels confirmation of,
 * unaudits and deletes the trade bill. Finally it returns the bill to saved, initializing status.
 * Before the operations run, `process` stores the business bills as audited. If any step fails, it
 * restores their settled status, saves again any document links that are now missing, and
 * rethrows. `doProcess` changes the initialization bill only in memory, and `process` saves all
 * bills in one update after every bill succeeds.
 */
package kd.tmc.tm.business.opservice.initialize;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.common.CommonService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 外汇远期初始化——反初始化
 */
public class ForexFwdInitCancelOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            // Only the first trade bill linked from this initialization bill is used.
            Long tradeBillId = TmcBotpHelper.getTargetBillIds("tm_forexfwd_init", bill.getPkValue(), "tm_forex_forward")[0];
            // These ids are read while the links still exist, before `doProcess` deletes any
            // business bill.
            Long[] businessBillIds = TmcBotpHelper.getTargetBillIds("tm_forexfwd_init", bill.getPkValue(), "tm_businessbill");

            // 生命周期操作单置为已审核
            DynamicObject[] businessBills = BusinessDataServiceHelper.load("tm_businessbill", "billstatus",
                    new QFilter[] { new QFilter("id", "in", businessBillIds) });
            for (DynamicObject bizBill : businessBills) {
                bizBill.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
            }
            // The audited status is saved before `doProcess` runs, so the unaudit operations there
            // work on bills stored as audited.
            SaveServiceHelper.update(businessBills);

            try {
                doProcess(bill, tradeBillId, businessBillIds);
            } catch (Exception e) {
                // 恢复生命周期操作单状态
                for (DynamicObject bizBill : businessBills) {
                    // On failure every loaded business bill is set back to settle-done, whatever
                    // its status was before it was set to audited.
                    bizBill.set("billstatus", TcBillStatusEnum.SETTLE_DONE.getValue());
                }
                SaveServiceHelper.update(businessBills);

                // 恢复原关联关系
                businessBillIds = TmcBotpHelper.getTargetBillIds("tm_forexfwd_init", bill.getPkValue(), "tm_businessbill");
                // With no links left, an empty set is used, so every loaded business bill gets its
                // link saved again.
                Set<Long> newBizBillIdSet = EmptyUtil.isNoEmpty(businessBillIds) ? Arrays.stream(businessBillIds).collect(Collectors.toSet())
                    : Collections.emptySet();
                List<Pair<Long, Long>> srcTarIds = new ArrayList<>(4);
                for (DynamicObject businessBill : businessBills) {
                    // For example, if bills 1, 2 and 3 were loaded and only 3 is still linked,
                    // pairs are made for 1 and 2 with this bill's id as the source.
                    if (!newBizBillIdSet.contains(businessBill.getLong("id"))) {
                        srcTarIds.add(Pair.of(bill.getLong("id"), businessBill.getLong("id")));
                    }
                }
                if (!srcTarIds.isEmpty()) {
                    TmcBotpHelper.batchSaveRelation("tm_forexfwd_init", "tm_businessbill", srcTarIds);
                }

                // The same repair is made for the links from the trade bill to the business bills.
                businessBillIds = TmcBotpHelper.getTargetBillIds("tm_forex_forward", tradeBillId, "tm_businessbill");
                newBizBillIdSet = EmptyUtil.isNoEmpty(businessBillIds) ? Arrays.stream(businessBillIds).collect(Collectors.toSet())
                    : Collections.emptySet();
                srcTarIds.clear();
                for (DynamicObject businessBill : businessBills) {
                    if (!newBizBillIdSet.contains(businessBill.getLong("id"))) {
                        srcTarIds.add(Pair.of(tradeBillId, businessBill.getLong("id")));
                    }
                }
                if (!srcTarIds.isEmpty()) {
                    TmcBotpHelper.batchSaveRelation("tm_forex_forward", "tm_businessbill", srcTarIds);
                }

                // The exception is rethrown so that the operation fails and the final update of
                // the initialization bills never runs.
                throw e;
            }
        }
        // 初始化单
        SaveServiceHelper.update(dataEntities);
    }

    private void doProcess(DynamicObject bill, Long tradeBillId, Long[] businessBillIds) {
        // With no linked business bills, the steps on the trade bill still run.
        if (EmptyUtil.isNoEmpty(businessBillIds)) {
            // The bills are ordered newest first by create time, so later lifecycle bills are
            // undone before earlier ones.
            DynamicObjectCollection bizBillRows = QueryServiceHelper.query("tm_businessbill", "id,billno",
                    new QFilter("id", "in", businessBillIds).toArray(), "createtime desc");

            for (DynamicObject bizBill : bizBillRows) {
                OperateOption unAuditBizBill = OperateOption.create();
                // This flag is passed only to the business bill unaudit and to the trade bill's
                // cancel confirmation.
                unAuditBizBill.setVariableValue("call_by_cancel_init", "yes");
                unAuditBizBill.setVariableValue("WF", "TRUE");// 工作流标识
                OperationResult unAuditBizBillResult = OperationServiceHelper.executeOperate("unaudit", "tm_businessbill",
                        new Object[] { bizBill.get("id") }, unAuditBizBill);
                // The first failed operation throws, which stops all remaining business bills and
                // trade bill steps. Operations that already succeeded are not undone here.
                if (!unAuditBizBillResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("反初始化失败：反审核生命周期操作单失败。",
                            "ForexFwdInitCancelOpService_1", "tmc-tm-business") + "\n" + CommonService.getErrorMessageFromOpResult(unAuditBizBillResult));
                }

                OperateOption deleteBizBill = OperateOption.create();
                deleteBizBill.setVariableValue("WF", "TRUE");// 工作流标识
                OperationResult deleteBizBillResult = OperationServiceHelper.executeOperate("delete", "tm_businessbill",
                        new Object[] { bizBill.get("id") }, deleteBizBill);
                // A failed delete leaves this business bill unaudited. The catch in `process` sets
                // it back to settle-done in memory and saves it.
                if (!deleteBizBillResult.isSuccess()) {
                    throw new KDBizException(ResManager.loadKDString("反初始化失败：删除生命周期操作单失败。",
                            "ForexFwdInitCancelOpService_2", "tmc-tm-business") + "\n" + CommonService.getErrorMessageFromOpResult(deleteBizBillResult));
                }

            }
        }

        // The trade bill is undone in a fixed order: cancel confirmation, then unaudit, then
        // delete. This runs only after every business bill has been removed.
        OperateOption cancelCfgForex = OperateOption.create();
        cancelCfgForex.setVariableValue("call_by_cancel_init", "yes");
        cancelCfgForex.setVariableValue("WF", "TRUE");// 工作流标识
        OperationResult cancelCfgForexResult = OperationServiceHelper.executeOperate("cancelcfg", "tm_forex_forward",
            new Object[] { tradeBillId }, cancelCfgForex);
        if (!cancelCfgForexResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("反初始化失败：外汇远期单据取消确认失败。",
                    "ForexFwdInitCancelOpService_3", "tmc-tm-business") + "\n" + CommonService.getErrorMessageFromOpResult(cancelCfgForexResult));
        }

        OperateOption unAuditForex = OperateOption.create();
        unAuditForex.setVariableValue("WF", "TRUE");// 工作流标识
        OperationResult unAuditForexResult = OperationServiceHelper.executeOperate("unaudit", "tm_forex_forward", new Object[] { tradeBillId },
                unAuditForex);
        if (!unAuditForexResult.isSuccess()) {
            throw new KDBizException(
                    ResManager.loadKDString("反初始化失败：反审核外汇远期单据失败。", "ForexFwdInitCancelOpService_4", "tmc-tm-business") + "\n"
                            + CommonService.getErrorMessageFromOpResult(unAuditForexResult));
        }

        OperateOption deleteForex = OperateOption.create();
        deleteForex.setVariableValue("WF", "TRUE");// 工作流标识
        OperationResult deleteForexResult = OperationServiceHelper.executeOperate("delete", "tm_forex_forward", new Object[] { tradeBillId },
                deleteForex);
        if (!deleteForexResult.isSuccess()) {
            throw new KDBizException(
                    ResManager.loadKDString("反初始化失败：删除外汇远期单据失败。", "ForexFwdInitCancelOpService_5", "tmc-tm-business") + "\n"
                            + CommonService.getErrorMessageFromOpResult(deleteForexResult));
        }
        // 初始化单
        bill.set("initializestatus", "initializing");
        bill.set("billstatus", TcBillStatusEnum.SAVE.getValue());
    }
}
