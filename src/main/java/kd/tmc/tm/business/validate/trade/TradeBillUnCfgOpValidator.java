/*
 * Validates cancelling trade confirmation, running four independent checks per bill whose errors
 * all accumulate. A bill with a source bill and a protect type is rejected when its tm_reqnote
 * request note is abandoned. That note is found through the entry whose id matches the source id,
 * at the path that ReqNoteHelper.entryEntityProp gives for the product type. Any bill is also
 * rejected when a tm_businessbill references it or a tbo_pl_provision entry points at it. Finally,
 * a bill generated from an initial bill is rejected unless call_by_cancel_init is set.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * <p>
 * 交易单取消交易确认校验
 *
 */
public class TradeBillUnCfgOpValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("protecttype");
        sic.add("isgeneratebyinitbill");
        sic.add("abandoned");
        sic.add("sourcebillid");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 处理 外汇交易单 取消确认
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // containsProperty guards entity types that lack sourcebillid. The check also requires
            // a non-empty protecttype, which keeps productType below from being null.
            if (bill.containsProperty("sourcebillid") && EmptyUtil.isNoEmpty(bill.get("sourcebillid"))
                    && EmptyUtil.isNoEmpty(bill.get("protecttype"))) {
                // 取消确认时，检查上游保值申请单是否被关闭
                DynamicObject productType = bill.getDynamicObject("protecttype");
                String productTypeId = productType.getString("id");
                String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
                // A null path means the product type has no request-note mapping, so the
                // closed-request check is skipped for that type.
                if (entryEntityProp != null) {
                    // Matches a request note whose entry id equals this bill's sourcebillid and
                    // which is itself abandoned.
                    QFilter appFilter = new QFilter(entryEntityProp + ".id", "=", bill.get("sourcebillid"))
                            .and("abandoned", "=", true);
                    if (QueryServiceHelper.exists("tm_reqnote", appFilter.toArray())) {
                        addErrorMessage(data, ResManager.loadKDString("该交易单关联的上游申请单已关闭，无法取消交易确认。",
                                "TradeBillUnCfgOpValidator_2", "tmc-tm-business"));
                    }
                }
            }
            // 交易单被 金融业务单(起息单)引用
            QFilter filter = new QFilter("tradebill", "=", bill.getLong("id"));
            if (TmcDataServiceHelper.exists("tm_businessbill", new QFilter[]{filter})) {
                addErrorMessage(data, TeBizResource.CheckExistBizDealBill());
            }

            // 检查是否操作过损益计提
            if (QueryServiceHelper.exists("tbo_pl_provision", new QFilter("entryentity.tradebill", "=", bill.getPkValue()).toArray())) {
                addErrorMessage(data, ResManager.loadKDString("该损益单已操作损益计提，无法取消交易确认。",
                        "TradeBillUnCfgOpValidator_0", "tmc-tm-business"));
            }

            // A bill generated from an initial bill can be unconfirmed only when the caller sets
            // call_by_cancel_init in the option variables.
            if (bill.getBoolean("isgeneratebyinitbill") && !getOption().containsVariable("call_by_cancel_init")) {
                // 初始化生成的单据，不能取消确认
                addErrorMessage(data, ResManager.loadKDString("初始化生成的外汇远期交易单，不能取消交易确认。",
                        "TradeBillUnCfgOpValidator_1", "tmc-tm-business"));
            }

        }
    }
}
