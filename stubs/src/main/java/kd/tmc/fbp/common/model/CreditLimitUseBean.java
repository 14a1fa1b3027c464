/*
 * Stand-in for the credit facility's request to check or take an amount of a credit limit: the
 * limit, the bill that takes it, the amount and the share of it that counts (creditRatio, in %).
 * Only the members the code sets, and the ones the stand-in helper reads, are here.
 */
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

public class CreditLimitUseBean {
    private long pkId;
    private boolean preOccupy;
    private String entityName;
    private long orgId;
    private long finOrgId;
    private long currencyId;
    private long creditTypeId;
    private BigDecimal maxAmt;
    private BigDecimal creditRatio;
    private BigDecimal bizAmt;
    private long creditLimitId;
    private String creditLimitNo;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setFinOrgId(long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setCreditTypeId(long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }
}
