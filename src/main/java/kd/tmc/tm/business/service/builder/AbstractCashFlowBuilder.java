/*
 * What the cash-flow builders share: the flow and rate rows they return, the sign of a trade's
 * principal leg and its delivery and rate fix dates. Amounts received are positive, amounts paid
 * negative.
 */
package kd.tmc.tm.business.service.builder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.CalendarHelper;

public abstract class AbstractCashFlowBuilder implements ICashFlowBuilder {

    /** Adds a flow with a new id: its number, direction, type, currency, pay date and amount. */
    protected static Map<String, Object> addFlow(List<Map<String, Object>> rows, String no, String direction, String type,
            Object currency, Date payDate, BigDecimal amount) {
        Map<String, Object> flow = new HashMap<>();
        flow.put("id", DBServiceHelper.genGlobalLongId());
        flow.put("no", no);
        flow.put("cfdirection", direction);
        flow.put("cftype", type);
        flow.put("cfcurrency", currency);
        flow.put("cfpaydate", payDate);
        flow.put("cfamount", amount);
        flow.put("cfpayamount", amount);
        rows.add(flow);
        return flow;
    }

    /** Adds the rate row of a flow: its fix date, the fixed and used rate and whether it is confirmed. */
    protected static Map<String, Object> addRate(List<Map<String, Object>> rows, Map<String, Object> flow, Date fixDate,
            BigDecimal rate, boolean rateCfg) {
        Map<String, Object> row = new HashMap<>();
        row.put("pid", flow.get("id"));
        row.put("cfratefixdate", fixDate);
        row.put("cffixrate", rate);
        row.put("cfuserate", rate);
        row.put("cfisratecfg", rateCfg);
        rows.add(row);
        return row;
    }

    /** The amount with the sign of the principal leg: received when the trade buys, paid when it sells. */
    protected static BigDecimal principalLeg(DynamicObject bill, BigDecimal amount) {
        return TradeDirectionEnum.sell.getValue().equals(bill.getString("tradedirect")) ? amount.negate() : amount;
    }

    /** The adjusted delivery date (the end of a delivery range), or the unadjusted one when it is empty. */
    protected static Date deliveryDate(DynamicObject bill) {
        if (bill.containsProperty("isdaterange") && bill.getBoolean("isdaterange")) {
            return bill.getDate("adjsettledate_end");
        }
        return adjustedOrUnadjusted(bill, "adjustsettledate", "settledate");
    }

    /** The adjusted far delivery date of a swap, or the unadjusted one when it is empty. */
    protected static Date farDeliveryDate(DynamicObject bill) {
        return adjustedOrUnadjusted(bill, "adjustsettledate_far", "settledate_far");
    }

    private static Date adjustedOrUnadjusted(DynamicObject bill, String adjustedField, String unadjustedField) {
        Date adjusted = bill.getDate(adjustedField);
        return EmptyUtil.isEmpty(adjusted) ? bill.getDate(unadjustedField) : adjusted;
    }

    /** The rate fix date: settledelay working days of the trade's calendars before the pay date. */
    protected static Date fixDate(DynamicObject bill, Date payDate) {
        int delay = bill.containsProperty("settledelay") ? bill.getInt("settledelay") : 0;
        return TradeBusinessHelper.callSettleDelayDate(CalendarHelper.get(bill), payDate, -delay);
    }
}
