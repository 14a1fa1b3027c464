/*
 * Validates the buy-settle operation for several trade bill types, branching on the entity type
 * name of the first selected bill. Rate swaps and forex options go through their own private
 * checks. Fixed and floating bonds and structured deposits need a pay settle type, a settle date
 * and a settle amount. After all per-bill messages are added, checkTargetBills takes the entities
 * still free of errors and rejects those that already have downstream payment, receipt or exchange
 * bills. This way the downstream lookup runs once, and only for passing bills.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * 买入结算校验器
 */
public class BuySettleOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent list every bill field read by the checks below.
     */
    public List<String> getSelector() {

        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("abandoned");
        sic.add("isbuysettle");
        sic.add("paysettletype");
        sic.add("paybankacct");
        sic.add("paybank");
        sic.add("recsettletype");
        sic.add("recbankacct");
        sic.add("recbank");
        sic.add("buysettledate");
        sic.add("buysettleamt");
        sic.add("isbuysettle");
        sic.add("rateswaptype");
        sic.add("initpriextype");
        sic.add("plamt");
        sic.add("ishis");
        sic.add("plcurrency");

        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        String tipSettleDate = ResManager.loadKDString("结算日期不能为空。", "BuySettleOpValidator_0", "tmc-tm-business");
        String tipSettleAmt = ResManager.loadKDString("结算金额不能为空。", "BuySettleOpValidator_1", "tmc-tm-business");
        String tipSettleType = ResManager.loadKDString("结算方式不能为空。", "BuySettleOpValidator_2", "tmc-tm-business");
        // The type name is read once from the first entity and applied to all of them, so a single
        // call treats every selected bill as the same entity type.
        String entityName = extendedDataEntities[0].getDataEntity().getDataEntityType().getName();
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject bill = data.getDataEntity();
            // 货币互换校验
            if ("tm_rateswap".equals(entityName)) {
                checkRateSwap(data, bill);
            }
            // 付款
            if ("tm_bond_fix".equals(entityName) || "tm_bond_float".equals(entityName) || "tm_structdeposit".equals(entityName)) {
                if (EmptyUtil.isEmpty(bill.get("paysettletype"))) {
                    this.addErrorMessage(data, tipSettleType);
                }
                if (EmptyUtil.isEmpty(bill.get("buysettledate"))) {
                    this.addErrorMessage(data, tipSettleDate);
                }
                if (EmptyUtil.isEmpty(bill.get("buysettleamt"))) {
                    this.addErrorMessage(data, tipSettleAmt);
                }
            }
            // 期权校验
            if ("tm_forex_options".equals(entityName)) {
                // The abandoned flag is reported and the option checks still run, so one bill can
                // get both kinds of message.
                if (bill.getBoolean("abandoned")) {
                    this.addErrorMessage(data, ResManager.loadKDString("该交易单关联的上游申请单已关闭，无法执行后续操作。", "BusinessBillSettleOpValidator_15", "tmc-tm-business"));
                }
                checkForexOption(data, bill);
            }
        }
        // 如果下游已经存在对应的收付款单，则不允许
        checkTargetBills();
    }

    /**
     * 如果下游存在收付款单，则提示不允许重复生成
     */
    private void checkTargetBills() {
        // Entities already marked as failed are dropped, so the downstream query covers only bills
        // that passed. If none remain, no lookup is made.
        List<ExtendedDataEntity> falseDataEntities = getFalseDataEntities();
        List<ExtendedDataEntity> validDataEntities = Arrays.stream(getDataEntities())
                .filter(e -> !falseDataEntities.contains(e))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(validDataEntities)) {
            return;
        }
        String entityName = validDataEntities.get(0).getDataEntity().getDataEntityType().getName();
        List<Long> billIds = validDataEntities.stream().map(v -> v.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long, Map<String, Set<Long>>> targetBotpBills = getTargetBotpBills(entityName, billIds);
        if(targetBotpBills == null || targetBotpBills.isEmpty()){
            return;
        }
        for (ExtendedDataEntity extendedData : validDataEntities) {
            Long billId = extendedData.getDataEntity().getLong("id");
            // Bills with no entry in the map, or whose entry has no ids for any of the three
            // target types, stay unflagged. A single id under cas_paybill, cas_recbill or
            // cas_exchangebill is enough to add the error.
            Map<String, Set<Long>> botpBills = targetBotpBills.get(billId);
            if(botpBills == null || botpBills.isEmpty()){
                continue;
            }
            Set<Long> paybillIds = botpBills.get("cas_paybill");
            Set<Long> recBillIds = botpBills.get("cas_recbill");
            Set<Long> exbillIds = botpBills.get("cas_exchangebill");
            if(EmptyUtil.isEmpty(paybillIds) && EmptyUtil.isEmpty(recBillIds) && EmptyUtil.isEmpty(exbillIds)){
                continue;
            }
            this.addErrorMessage(extendedData, ResManager.loadKDString("已存在下游结算单据，请检查。", "BuySettleOpValidator_12", "tmc-tm-business"));
        }
    }

    /**
     * 获取botp转换的下游收付款单
     */
    private Map<Long, Map<String, Set<Long>>> getTargetBotpBills(String sourceEntity, List<Long> sourceBillIds) {
        // The three target entity names limit the lookup. The result maps each source bill id to
        // target entity names and their bill ids.
        Set<String> includeSet = new HashSet(2);
        includeSet.add("cas_paybill");
        includeSet.add("cas_recbill");
        includeSet.add("cas_exchangebill");
        return TmcBotpHelper.getDirtTargetBillIdMap(sourceEntity, sourceBillIds, null, includeSet);
    }

    /**
     * Only a currency swap with actual initial principal exchange can be settled; any other
     * combination falls through to the final message. In the allowed case, a bill that is not
     * audited or is already buy-settled returns after one message. The remaining field checks all
     * run, so missing settle types, date and profit-loss currency are reported together.
     */
    private void checkRateSwap(ExtendedDataEntity data, DynamicObject bill) {
        String swapType = bill.getString("rateswaptype");
        String initPriExType = bill.getString("initpriextype");
        if (SwapTypeEnum.currency.getValue().equals(swapType)
                && SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            if (!TcBillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("只能对已审核的单据进行结算，请重新选择数据。", "BuySettleOpValidator_6", "tmc-tm-business"));
                return;
            }
            if (bill.getBoolean("isbuysettle")) {
                this.addErrorMessage(data, ResManager.loadKDString("只能对没有买入结算的单据进行结算，请重新选择数据。", "BuySettleOpValidator_8", "tmc-tm-business"));
                return;
            }
            // Both the pay and the receive settle types are required here, while the bond branch
            // checks only the pay side. If either is empty, the message is added once.
            if (EmptyUtil.isAnyoneEmpty(bill.get("paysettletype"), bill.get("recsettletype"))) {
                this.addErrorMessage(data, ResManager.loadKDString("结算方式不能为空。", "BuySettleOpValidator_2", "tmc-tm-business"));
            }
            if (EmptyUtil.isEmpty(bill.get("buysettledate"))) {
                this.addErrorMessage(data, ResManager.loadKDString("结算日期不能为空。", "BuySettleOpValidator_0", "tmc-tm-business"));
            }
            if (EmptyUtil.isEmpty(bill.getDynamicObject("plcurrency"))) {
                this.addErrorMessage(data, ResManager.loadKDString("损益币种不能为空。", "BuySettleOpValidator_3", "tmc-tm-business"));
            }
            return;
        }
        this.addErrorMessage(data, ResManager.loadKDString("只能对货币互换并且期初本金交换是实际本金的单据进行结算。", "BuySettleOpValidator_9", "tmc-tm-business"));

    }

    /**
     * Checks run in order and return at the first failure: historical flag, empty option fee,
     * non-audited status, then the already-settled flag. Only the last two field checks both run.
     * For example, a historical bill with no fee gets only the historical message.
     */
    private void checkForexOption(ExtendedDataEntity data, DynamicObject bill) {
        if (bill.getBoolean("ishis")) {
            this.addErrorMessage(data, ResManager.loadKDString("只能对已审核且历史单据为否的单据进行结算，请重新选择数据。", "BuySettleOpValidator_11", "tmc-tm-business"));
            return;
        }
        if (EmptyUtil.isEmpty(bill.get("buysettleamt"))) {
            this.addErrorMessage(data, ResManager.loadKDString("交易单据期权费为0，无需进行结算操作。", "BuySettleOpValidator_5", "tmc-tm-business"));
            return;
        }
        if (!TcBillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            this.addErrorMessage(data, ResManager.loadKDString("只能对已审核的单据进行结算，请重新选择数据。", "BuySettleOpValidator_6", "tmc-tm-business"));
            return;
        }
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(data, ResManager.loadKDString("只能对没有进行期权费结算的单据进行结算，请重新选择数据。", "BuySettleOpValidator_7", "tmc-tm-business"));
            return;
        }
        if (EmptyUtil.isEmpty(bill.get("paysettletype"))) {
            this.addErrorMessage(data, ResManager.loadKDString("结算方式不能为空。", "BuySettleOpValidator_2", "tmc-tm-business"));
        }
        if (EmptyUtil.isEmpty(bill.get("buysettledate"))) {
            this.addErrorMessage(data, ResManager.loadKDString("结算日期不能为空。", "BuySettleOpValidator_0", "tmc-tm-business"));
        }
    }
}
