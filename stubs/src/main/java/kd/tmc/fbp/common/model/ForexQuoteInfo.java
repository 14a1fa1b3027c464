/*
 * Stand-in for the market data's quote of a currency pair: the pair as the market quotes it
 * (for example USD/CNY for a CNY/USD request) and its buy, sell and middle prices.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class ForexQuoteInfo {
    private final String fxquote;
    private final BigDecimal buyPrice;
    private final BigDecimal sellPrice;
    private final BigDecimal middleprice;

    public ForexQuoteInfo(String fxquote, BigDecimal buyPrice, BigDecimal sellPrice, BigDecimal middleprice) {
        this.fxquote = fxquote;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.middleprice = middleprice;
    }

    public String getFxquote() {
        return fxquote;
    }

    public BigDecimal getBuyPrice() {
        return buyPrice;
    }

    public BigDecimal getSellPrice() {
        return sellPrice;
    }

    public BigDecimal getMiddleprice() {
        return middleprice;
    }
}
