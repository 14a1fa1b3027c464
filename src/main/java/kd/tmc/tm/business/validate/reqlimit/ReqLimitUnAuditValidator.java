/*
 * Runs on unaudit of a limit bill and blocks it when the bill is still referenced. For each entity
 * it queries tm_reqlimitchgapply for any change bill pointing at it. It then sums useamt over the
 * entry rows, and only when that sum is not positive does it query tm_reqnote for application
 * bills linked through limtno. Each finding adds its own error message, so a bill can get both the
 * change bill message and one of the other two.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description TMC ：应用
 * 交易-外汇交易-额度单,反审核操作校验器
 * 校验已被引用,反审核失败
 */
public class ReqLimitUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("entryentity");
        selector.add("useamt");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extDataEntities) {
            DynamicObject entity = data.getDataEntity();
            // 引用的额度变更单
            DynamicObjectCollection chgApplys = QueryServiceHelper.query("tm_reqlimitchgapply", "billno", new QFilter("reqlimit", "=", entity.getPkValue()).toArray());
            if (EmptyUtil.isNoEmpty(chgApplys)) {
                Set<String> billNoSet = chgApplys.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
                this.addErrorMessage(data, ResManager.loadKDString("外汇交易额度单“%1$s”已关联额度变更单“%2$s”，请检查。",
                        "ReqLimitUnAuditValidator_1", "tmc-tm-business", entity.getString("billno"), String.join("、", billNoSet)));
            }
            DynamicObjectCollection entryentities = entity.getDynamicObjectCollection("entryentity");
            // Sums useamt from zero over all rows; for rows of 0 and 50 the total is 50, which
            // takes the first branch.
            BigDecimal useamt = entryentities.stream().map(e -> {
                return e.getBigDecimal("useamt");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (EmptyUtil.isNoEmpty(useamt) && useamt.compareTo(BigDecimal.ZERO) > 0) {
                this.addErrorMessage(data, ResManager.loadKDString("外汇交易额度单已被交易申请单使用，反审核失败。", "ReqLimitUnAuditValidator_0", "tmc-tm-business"));
            } else {
                // Reached only when nothing is used, so the two messages below never both appear
                // for one bill.
                DynamicObjectCollection col = QueryServiceHelper.query("tm_reqnote", "billno", new QFilter("limtno", "=", entity.getPkValue()).toArray());
                if (EmptyUtil.isNoEmpty(col)) {
                    // At most 8 bill numbers go into the message; with 10 linked bills only the
                    // first 8 returned are joined with commas.
                    int tipCount = 8;
                    List<String> reqNoteBillNos = new ArrayList<>(8);
                    for (int i = 0; tipCount > 0 && i < col.size(); i++, tipCount--) {
                        reqNoteBillNos.add(col.get(i).getString("billno"));
                    }
                    this.addErrorMessage(data, ResManager.loadKDString("额度单已被“%s”申请单关联，不能反审核。",
                            "ReqNoteLimitOccValidator_5", "tmc-tm-business", String.join(",", reqNoteBillNos)));
                }
            }
        }
    }
}
