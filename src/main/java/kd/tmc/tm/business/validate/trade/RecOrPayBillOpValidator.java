/*
 * Checks generating a payment bill (pushpaybill) or a receipt bill (pushrecbill) from trades: the
 * settle conditions of the bill's form (rate swap, structured deposit or forex option) and that no
 * such bill was made from it already.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

public class RecOrPayBillOpValidator extends AbstractRecOrPayOpValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("rateswaptype");
        sic.add("initpriextype");
        sic.add("isbuysettle");
        sic.add("buysettleamt");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        boolean pay = "pushpaybill".equals(getOperateKey());
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject bill = data.getDataEntity();
            String entityName = bill.getDataEntityType().getName();
            if ("tm_rateswap".equals(entityName)) {
                validateSwapConditionsOfSettle(data, bill);
            } else if ("tm_structdeposit".equals(entityName)) {
                validateStructDepositConditionsOfSettle(data, bill);
            } else if ("tm_forex_options".equals(entityName)) {
                validateForexOptionConditionsOfSettle(data, bill, pay);
            }
            if (pay) {
                validateRepeatedPushPayBill(data, entityName, bill.getLong("id"));
            } else {
                validateRepeatedPushRecBill(data, entityName, bill.getLong("id"));
            }
        }
    }
}
