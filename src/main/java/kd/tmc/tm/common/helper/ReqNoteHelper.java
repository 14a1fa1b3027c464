/*
 * Field names of a request note by product. A note keeps the rows of its product in one entry,
 * and each entry names its fields its own way; these methods give the entry and its fields for a
 * product type id (the note's producttype.id). An id of no forex product gives null.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

public class ReqNoteHelper {
    private static final int ENTRY = 0;
    private static final int BUY_AMOUNT = 1;
    private static final int SELL_AMOUNT = 2;
    private static final int BUY_CURRENCY = 3;
    private static final int SELL_CURRENCY = 4;
    private static final int CURRENCY = 5;
    private static final int PUSHED_AMT = 6;
    private static final int REST_AMT = 7;
    private static final int FINISHED_AMT = 8;

    /** product type id -> entry, buy amount, sell amount, buy currency, sell currency, tally currency, pushed, rest, finished. */
    private static final Map<String, String[]> PROPS = new HashMap<>();

    static {
        PROPS.put(ProductTypeEnum.FOREXSPOT.getId(), new String[]{"spotinfo", "spotamountin", "spotamountout",
            "spotcurrencytypein", "spotcurrencytypeout", "spot_currency", "spot_pushed_amt", "spot_rest_amt", "spot_finished_amt"});
        PROPS.put(ProductTypeEnum.FOREXFORWARD.getId(), new String[]{"forwardinfo", "amountin", "amountout",
            "currencytypein", "currencytypeout", "fwd_currency", "fwd_pushed_amt", "fwd_rest_amt", "fwd_finished_amt"});
        PROPS.put(ProductTypeEnum.FOREXSWAPS.getId(), new String[]{"swapsinfo", "amtin", "amtout",
            "currin", "currout", "swap_currency", "swap_pushed_amt", "swap_rest_amt", "swap_finished_amt"});
        PROPS.put(ProductTypeEnum.FOREXOPTION.getId(), new String[]{"optionsinfo", "opamtin", "opamtout",
            "opcurrin", "opcurrout", "option_currency", "option_pushed_amt", "option_rest_amt", "option_finished_amt"});
    }

    private static String prop(String productTypeId, int role) {
        String[] props = PROPS.get(productTypeId);
        return props == null ? null : props[role];
    }

    public static String entryEntityProp(String productTypeId) {
        return prop(productTypeId, ENTRY);
    }

    public static String buyAmountProp(String productTypeId) {
        return prop(productTypeId, BUY_AMOUNT);
    }

    public static String sellAmountProp(String productTypeId) {
        return prop(productTypeId, SELL_AMOUNT);
    }

    public static String buyCurrencyProp(String productTypeId) {
        return prop(productTypeId, BUY_CURRENCY);
    }

    public static String sellCurrencyProp(String productTypeId) {
        return prop(productTypeId, SELL_CURRENCY);
    }

    /** The row's tally currency: the currency of the side the row applies for. */
    public static String currencyProp(String productTypeId) {
        return prop(productTypeId, CURRENCY);
    }

    public static String pushedAmtProp(String productTypeId) {
        return prop(productTypeId, PUSHED_AMT);
    }

    public static String restAmtProp(String productTypeId) {
        return prop(productTypeId, REST_AMT);
    }

    public static String finishedAmtProp(String productTypeId) {
        return prop(productTypeId, FINISHED_AMT);
    }

    /**
     * Adds the positive buy and sell amounts of the rows into amounts, by the id of the side's
     * currency; when currencies is given, it gets each such currency's number. Rows of a side
     * without a currency add nothing.
     */
    public static void sumReqNoteCurrAndAmt(DynamicObjectCollection rows, CombReqNoteEnum product,
            Map<Long, BigDecimal> amounts, Map<Long, String> currencies) {
        String productTypeId = product.getProductType().getId();
        for (DynamicObject row : rows) {
            addSide(row, buyAmountProp(productTypeId), buyCurrencyProp(productTypeId), amounts, currencies);
            addSide(row, sellAmountProp(productTypeId), sellCurrencyProp(productTypeId), amounts, currencies);
        }
    }

    private static void addSide(DynamicObject row, String amountProp, String currencyProp,
            Map<Long, BigDecimal> amounts, Map<Long, String> currencies) {
        BigDecimal amount = row.getBigDecimal(amountProp);
        DynamicObject currency = row.getDynamicObject(currencyProp);
        if (EmptyUtil.isEmpty(amount) || amount.signum() <= 0 || currency == null) {
            return;
        }
        long currencyId = currency.getLong("id");
        amounts.merge(currencyId, amount, BigDecimal::add);
        if (currencies != null) {
            currencies.put(currencyId, currency.getString("number"));
        }
    }
}
