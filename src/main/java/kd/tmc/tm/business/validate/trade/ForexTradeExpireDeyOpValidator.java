/*
 * Checks that each selected forex trade bill may be converted because its delivery date has
 * arrived today. One query collects, for the whole batch, the ids of bills that have a business
 * record with a positive remaining amount that covers today. Each bill must then be in survival
 * status and appear in that id set.
 */
package kd.tmc.tm.business.validate.trade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 外汇交易-交割日到期转换
 *
 */
public class ForexTradeExpireDeyOpValidator extends AbstractTmcBizOppValidator {

    @Override
	public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("billstatus");
		return sic;
	}

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Today's date is read once, so the query filter and the error text use the same day.
        Date currentDate = DateUtils.getCurrentDate();
        // The primary keys of every bill feed one in filter, so the query runs once rather than
        // per bill. A record matches when restAmt is above zero and either bizDate equals today
        // with no endDate, or today lies between bizDate and endDate inclusive. For example,
        // bizDate the 1st and endDate the 5th matches on the 3rd.
        Object[] ids = Arrays.stream(dataEntities)
            .map(ExtendedDataEntity::getDataEntity)
            .map(DataEntityBase::getPkValue)
            .toArray();
        // 存在有效的业务记录，才能进行“交割日到期转换”操作
        DynamicObjectCollection col = QueryServiceHelper.query(
            "tm_bizrecord",
            "tradeBillId",
            new QFilter("tradeBillId", "in", ids).and("restAmt", ">", BigDecimal.ZERO)
                .and(new QFilter("bizDate", "=", currentDate).and(QFilter.isNull("endDate"))
                    .or(new QFilter("bizDate", "<=", currentDate).and("endDate", ">=", currentDate)))
                .toArray(),
            "lv,seqNo");
        // Only tradeBillId matters here. Putting the ids into a set removes duplicates and makes
        // the lv,seqNo ordering irrelevant.
        Set<Object> tradeBillIdSet = col.stream().map(o -> o.get("tradeBillId")).collect(Collectors.toSet());
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject tradeBill = data.getDataEntity();
            // 单据状态为存续判断
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(tradeBill.get("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("单据“%s”不符合条件：单据状态等于存续。",
                    "AbsForexTrade2ExpireDeyConvertPlugin_1", "tmc-tm-formplugin", tradeBill.get("billno")));
                // Skips the delivery-date test, so a bill that is not in survival status reports
                // only the status error.
                continue;
            }
            if (!tradeBillIdSet.contains(tradeBill.getPkValue())) {
                // The message carries today's date formatted as yyyy-MM-dd, followed by the bill
                // number.
                addErrorMessage(data, ResManager.loadKDString("“%1$s”日非“%2$s”的交割日或不在交割日区间内。",
                    "AbsForexTrade2ExpireDeyConvertPlugin_0", "tmc-tm-formplugin", DateUtils.formatString(currentDate, "yyyy-MM-dd"), tradeBill.get("billno")));
            }
        }
    }

}
