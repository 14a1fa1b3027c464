/*
 * Stand-in for the credit facility's credit limit service. Instead of the credit application it
 * works on stand-in rows: a credit limit is a cfm_creditlimit row with its total amount, and each
 * amount taken from it is a cfm_credituse row (source bill, limit, ratio, amount taken). An amount
 * counts at its creditRatio percent; it fits when the limit's total less what other bills have
 * taken covers it.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {

    /** Whether the amount of the request fits in what is left of its credit limit. */
    public static CreditLimitF7ResBean validataCreditLimitAmt(CreditLimitUseBean useBean) {
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(useBean.getCreditLimitId(), "cfm_creditlimit");
        if (limit == null) {
            return new CreditLimitF7ResBean(false, ResManager.loadKDString("授信额度不存在。", "", ""));
        }
        BigDecimal taken = BigDecimal.ZERO;
        QFilter filter = new QFilter("creditLimit", "=", limit.getPkValue()).and("sourceBillId", "!=", useBean.getPkId());
        for (DynamicObject use : QueryServiceHelper.query("cfm_credituse", "useAmt", filter.toArray())) {
            taken = taken.add(use.getBigDecimal("useAmt"));
        }
        BigDecimal left = limit.getBigDecimal("totalAmt").subtract(taken);
        BigDecimal need = useAmt(useBean);
        if (need.compareTo(left) > 0) {
            return new CreditLimitF7ResBean(false, ResManager.loadKDString("授信额度“%1$s”可用余额%2$s，不足本次占用的%3$s。", "", "",
                    limit.getString("number"), left.toPlainString(), need.toPlainString()));
        }
        return new CreditLimitF7ResBean(true, null);
    }

    /** Takes the amount of the request from its credit limit for the request's bill; throws when it does not fit. */
    public static void autoUseCreditLimit(CreditLimitUseBean useBean) {
        CreditLimitF7ResBean res = validataCreditLimitAmt(useBean);
        if (!res.getSuccess()) {
            throw new KDBizException(res.getMsg());
        }
        DynamicObject use = BusinessDataServiceHelper.newDynamicObject("cfm_credituse");
        use.set("sourceBillId", useBean.getPkId());
        use.set("sourceEntity", useBean.getEntityName());
        use.set("creditLimit", useBean.getCreditLimitId());
        use.set("creditRatio", useBean.getCreditRatio());
        use.set("useAmt", useAmt(useBean));
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    private static BigDecimal useAmt(CreditLimitUseBean useBean) {
        return useBean.getBizAmt().multiply(useBean.getCreditRatio()).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
    }
}
