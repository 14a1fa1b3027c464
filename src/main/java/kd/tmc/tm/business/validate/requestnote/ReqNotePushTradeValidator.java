/*
 * Blocks pushing a trade request note down to a trade bill unless the note is audited and not
 * closed. getSelector loads every header and product entry field the push reads, including each
 * entry's currency and its pushed, rest and finished amounts, and validate checks only billstatus
 * and abandoned. The two checks are independent, so a note can get both messages, and no error
 * stops the loop over the remaining notes.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;

/**
 * 交易申请单，下推交易单时字段的校验
 *
 */
public class ReqNotePushTradeValidator extends AbstractTmcBizOppValidator {
    /**
     * Covers the header fields and all four product entries (spot, forward, swaps, options) with
     * their pushed, rest and finished amount fields, plus the abandoned flag that validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("org");
        selector.add("applydate");
        selector.add("producttype");
        selector.add("limtno");
        selector.add("billstatus");
        selector.add("pricerule");

        selector.add("spotinfo");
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


        selector.add("forwardinfo");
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

        selector.add("swapsinfo");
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

        selector.add("optionsinfo");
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

        selector.add("abandoned");
        return selector;
    }

    /**
     * Each entity is checked on its own; errors go to that entity only and do not affect the
     * others in the batch.
     */
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity entity : entities) {
            String billStatus = (String) entity.getValue("billstatus");
            DynamicObject bill = entity.getDataEntity();
            // The comparison is made on the enum's value, so a null or missing billstatus also
            // fails and gets the message.
            if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(entity,
                        ResManager.loadKDString("只能下推已审核数据。", "RequestNoteList_0",
                                "tmc-tm-formplugin"));
            }
            // Checked even when the status check has already failed, so an unaudited closed note
            // gets both messages.
            if (bill.getBoolean("abandoned")) {
                addErrorMessage(entity,
                        ResManager.loadKDString("该申请单已关闭，无法下推交易单。", "ReqNotePushTradeValidator_1",
                                "tmc-tm-business"));
            }
        }
    }
}
