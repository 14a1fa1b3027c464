/*
 * Checks request notes before they are closed (abandoned), rejecting any that are already closed
 * or still in the saved or submitted status. getSelector widens the field list loaded for each
 * bill. It adds header fields, the four product entry collections (spot, forward, swap, option)
 * with their amount, currency and pushed, remaining and finished columns, and the close-related
 * fields. validate then reads only abandoned and billstatus from each bill. Errors are attached
 * per bill through addErrorMessage rather than thrown, so one failing bill does not stop the
 * others from being checked.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class ReqNoteAbandonValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Starts from the parent's selector and appends to it, so the base fields stay in the list
        // alongside these; abandoned and billstatus, the only fields validate reads, are both
        // added here.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("org");
        selector.add("applydate");
        selector.add("producttype");
        selector.add("limtno");
        selector.add("billstatus");

        // The per-product blocks below are loaded for every bill even though validate never reads
        // them, keeping this list identical to the one used when a close is reversed.
        selector.add("pricerule");
        // 现货
        selector.add("spotinfo");
        selector.add("spotinfo.seq");
        selector.add("spbizdate");
        selector.add("spotapplydeliverydate");
        selector.add("spotbusinesstype");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        selector.add("spotexchangequotation");

        selector.add("spisbizbill");
        selector.add("spot_currency");
        selector.add("spot_pushed_amt");
        selector.add("spot_rest_amt");
        selector.add("spot_finished_amt");

        // 远期
        selector.add("forwardinfo");
        selector.add("forwardinfo.seq");
        selector.add("fobizdate");
        selector.add("isoptionaltraction");
        selector.add("deliverydate");
        selector.add("deliverystartdate");
        selector.add("deliveryenddate");
        selector.add("businesstype");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        selector.add("deliveryway");
        selector.add("exchangequotation");

        selector.add("foisbizbill");
        selector.add("fwd_currency");
        selector.add("fwd_pushed_amt");
        selector.add("fwd_rest_amt");
        selector.add("fwd_finished_amt");

        // 互换
        selector.add("swapsinfo");
        selector.add("swapsinfo.seq");
        selector.add("end");
        selector.add("swbizdate");
        selector.add("swsettledate");
        selector.add("bustype");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        selector.add("quote");

        selector.add("swisbizbill");
        selector.add("swap_currency");
        selector.add("swap_pushed_amt");
        selector.add("swap_rest_amt");
        selector.add("swap_finished_amt");

        // 期权
        selector.add("optionsinfo");
        selector.add("optionsinfo.seq");
        selector.add("opbizdate");
        selector.add("opdeliverydate");
        selector.add("opbustype");
        selector.add("opcurrin");
        selector.add("opcurrout");
        selector.add("opamtin");
        selector.add("opamtout");
        selector.add("optiontype");
        selector.add("opdirect");
        selector.add("tradedirect");
        selector.add("opcounpty");
        selector.add("delmode");
        selector.add("opquote");
        selector.add("exerate");
        selector.add("opcurrency");

        selector.add("opisbizbill");
        selector.add("option_currency");
        selector.add("option_pushed_amt");
        selector.add("option_rest_amt");
        selector.add("option_finished_amt");

        // abandoned is the close flag tested first in validate; actualinvalidtime and modifytime
        // are loaded with it but not read in this class.
        selector.add("abandoned");
        selector.add("actualinvalidtime");
        selector.add("modifytime");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extDataEntities) throws KDException {
        // The three checks are independent and none skips the others, so one bill can collect
        // several messages; for example a closed bill whose status equals the saved value gets
        // both the closed and the saved-status errors.
        for (ExtendedDataEntity data : extDataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (bill.getBoolean("abandoned")) {
                this.addErrorMessage(data, ResManager.loadKDString("该申请单已关闭，请重新选择数据。", "ReqNoteAbandonValidator_1", "tmc-tm-business", new Object[0]));
            }
            // The comparison is enum value equals field value, so a null billstatus matches
            // neither status check and raises no status error; only a bill that is not closed and
            // is in neither status passes with no message.
            if (BillStatusEnum.SAVE.getValue().equals(bill.get("billstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("该单据为暂存状态，无需关闭。", "ReqNoteAbandonValidator_0", "tmc-tm-business", new Object[0]));
            }
            if (BillStatusEnum.SUBMIT.getValue().equals(bill.get("billstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("该单据为已提交状态，无需关闭。", "ReqNoteAbandonValidator_2", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
