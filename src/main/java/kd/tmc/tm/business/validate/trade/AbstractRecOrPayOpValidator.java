/*
 * Shared checks for operations that create receipt or payment bills from trade bills. Subclasses
 * call these helpers from their own validate, and each helper adds a message to the given entity
 * instead of throwing. validateBillStatus is the common base: every settle-conditions helper calls
 * it first and then adds the checks for its own trade type. The repeated-push helpers ask
 * TmcBotpHelper for downstream cas_paybill or cas_recbill bills linked to the source id and report
 * any they find.
 */
package kd.tmc.tm.business.validate.trade;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * 生成收款单、付款单操作抽象校验器
 */
public abstract class AbstractRecOrPayOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Any status that is not the audited enum value, including null, adds the error, because the
     * comparison starts from the enum value.
     */
    protected void validateBillStatus(ExtendedDataEntity extendedDataEntity, String billStatus) {
        if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只能对已审核的单据进行操作。", "AbstractRecOrPayOpValidator_0", "tmc-tm-business"));
        }
    }

    protected void validateRepeatedPushPayBill(ExtendedDataEntity extendedDataEntity, String entityType, Long id) {
        // Looks up downstream cas_paybill bills pushed from the bill with this entity type and id;
        // a non-empty result means a payment bill was already generated.
        DynamicObject[] targetBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_paybill", null);
        if (EmptyUtil.isNoEmpty(targetBill)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("下游已经存在付款单，不允许再次生成。", "AbstractRecOrPayOpValidator_1", "tmc-tm-business"));
        }
    }

    protected void validateRepeatedPushRecBill(ExtendedDataEntity extendedDataEntity, String entityType, Long id) {
        DynamicObject[] targetBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_recbill", null);
        if (EmptyUtil.isNoEmpty(targetBill)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("下游已经存在收款单，不允许再次生成。", "AbstractRecOrPayOpValidator_2", "tmc-tm-business"));
        }
    }

    /**
     * Requires an audited currency swap whose initial principal exchange is actual and which has
     * not been buy-settled. Either type mismatch adds the same single message. No check returns
     * early, so an unaudited bill can collect all three messages.
     */
    protected void validateSwapConditionsOfSettle(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        validateBillStatus(extendedDataEntity, bill.getString("billstatus"));
        String swapType = bill.getString("rateswaptype");
        String initPriExType = bill.getString("initpriextype");
        if (!SwapTypeEnum.currency.getValue().equals(swapType)
                || !SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只能对期初本金交换为实际本金的货币互换单据进行操作。", "AbstractRecOrPayOpValidator_3", "tmc-tm-business"));
        }
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只能对没有买入结算的单据进行操作。", "AbstractRecOrPayOpValidator_4", "tmc-tm-business"));
        }
    }

    /**
     * Same as the swap variant but without the type checks: only audit status and the buy-settle
     * flag decide.
     */
    protected void validateStructDepositConditionsOfSettle(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        validateBillStatus(extendedDataEntity, bill.getString("billstatus"));
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只能对没有买入结算的单据进行操作。", "AbstractRecOrPayOpValidator_4", "tmc-tm-business"));
        }
    }

    /**
     * pay chooses the direction. A payment bill needs a settle amount of zero or less, and a
     * receipt bill needs zero or more. For example, -500 passes for pay and fails for receipt.
     */
    protected void validateForexOptionConditionsOfSettle(ExtendedDataEntity extendedDataEntity, DynamicObject bill, boolean pay) {
        validateBillStatus(extendedDataEntity, bill.getString("billstatus"));
        if (EmptyUtil.isEmpty(bill.get("buysettleamt"))) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("交易单据期权费为0，无需进行结算操作。", "AbstractRecOrPayOpValidator_5", "tmc-tm-business"));
        }
        BigDecimal buySettleAmt = bill.getBigDecimal("buysettleamt");
        // Only strictly positive or strictly negative amounts are rejected, so zero passes both
        // directions here.
        if (pay) {
            if (buySettleAmt.compareTo(BigDecimal.ZERO) > 0) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("结算金额为正数，无法生成付款单。", "AbstractRecOrPayOpValidator_6", "tmc-tm-business"));
            }
        } else  {
            if (buySettleAmt.compareTo(BigDecimal.ZERO) < 0) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("结算金额为负数，无法生成收款单。", "AbstractRecOrPayOpValidator_7", "tmc-tm-business"));
            }
        }
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("只能对没有买入结算的单据进行操作。", "AbstractRecOrPayOpValidator_4", "tmc-tm-business"));
        }
    }
}
