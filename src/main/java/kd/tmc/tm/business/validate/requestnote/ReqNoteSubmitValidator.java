/*
 * Checks a request note before it is submitted and adds one error message for each rule it breaks;
 * it does not throw. For each bill, validate first checks that the invalid date comes after the
 * apply date. It then finds the product's entry, and if that entry is empty it stops there for
 * that bill. Otherwise it checks delivery dates on forward rows and the buy and sell amounts on
 * each row. Last, checkLimit matches the product to its entry and trade-date field, and
 * checkLimitDate checks every row's trade and settle dates against the audited limit bill
 * referenced by limtno.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;
import kd.tmc.tm.common.validator.Validator;

/**
 * desc:提交时校验项
 *
 */
public class ReqNoteSubmitValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Every field read later by validate and its helpers has to be in this list so that it is
		// loaded on the data entity; the spot, swap, forward and option groups each list their
		// entry, currencies, amounts and dates.
		List<String> selector = super.getSelector();
		selector.add("spotinfo");
		selector.add("spotcurrencytypein");
		selector.add("spotcurrencytypeout");
		selector.add("spotamountin");
		selector.add("spotamountout");
		selector.add("spbizdate");
		selector.add("spotapplydeliverydate");
		selector.add("swapsinfo");
		selector.add("currin");
		selector.add("currout");
		selector.add("amtin");
		selector.add("amtout");
		selector.add("swbizdate");
		selector.add("swsettledate");
		selector.add("forwardinfo");
		selector.add("currencytypein");
		selector.add("currencytypeout");
		selector.add("amountin");
		selector.add("amountout");
		selector.add("fobizdate");
		selector.add("isoptionaltraction");
		selector.add("deliverydate");
		selector.add("deliveryenddate");
		selector.add("producttype");
		selector.add("limtno");
		selector.add("optionsinfo");
		selector.add("opcurrin");
		selector.add("opcurrout");
		selector.add("opamtin");
		selector.add("opamtout");
		selector.add("opbizdate");
		selector.add("opdeliverydate");
		selector.add("opbustype");
		selector.add("exerate");
		selector.add("deliverystartdate");
		selector.add("deliveryenddate");
		selector.add("applydate");
		selector.add("invaliddate");
		return selector;
	}

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject entity = data.getDataEntity();
            //失效日需大于申请日。
			Date applyDate= entity.getDate("applydate");
			// The check below is skipped when either date is missing, and equal dates fail because
			// compareTo returns 0; for example, an apply date and invalid date on the same day
			// give 0 >= 0 and add the error.
			Date invalidDate=entity.getDate("invaliddate");
			if(applyDate!=null&&invalidDate!=null&&applyDate.compareTo(invalidDate)>=0)
			{
				addErrorMessage(data, ResManager.loadKDString("失效日需大于申请日。", "RequestNoteSaveValidator_3", "tmc-tm-business"));
			}
            // The product number picks both the entry collection name and the entity name used
            // below; both come from ReqNoteEnum lookups.
            DynamicObject product = entity.getDynamicObject("producttype");
            // A bill without a product gets the missing-field message alone, as its entry is unknown.
            if (EmptyUtil.isEmpty(product)) {
                addErrorMessage(data, Validator.validateAndReturnErrorMsg(entity, "billno", new String[] { "producttype" }));
                continue;
            }
            String number = product.getString("number");
            String entryName = ReqNoteEnum.getEntryByNumber(number);
            String entityName = ReqNoteEnum.getEnityByNumber(number);
            DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
            // A bill with no rows in its product entry gets only this error; continue skips the
            // delivery-date, amount and limit checks, because they all iterate over rows.
            if (EmptyUtil.isEmpty(entry)) {
                addErrorMessage(data, ResManager.loadKDString("交易申请分录不能为空。", "ReqNoteSubmitValidator_0", "tmc-tm-business"));
                continue;
            }
            // 仅远期外汇申请单校验交割日。
            checkDeldate(data, entityName, entry);
            // This runs even when the delivery-date check has already added errors, so one bill
            // can collect several messages.
            checkBusinesstype(data, entity);
            // 校验是否超过当前有效期、当前交易日。
            checkLimit(data);
        }
    }
    /**
     * 按产品类型校验交易日、交割日是否在外汇交易额度单的有效范围内。
     *
     * @param data   current ExtendedDataEntity
     */
    private void checkLimit(ExtendedDataEntity data) {
        // checkLimit re-reads producttype itself and returns quietly when it is empty, so it can
        // be called without the caller having checked the product.
        DynamicObject dataEntity = data.getDataEntity();
        DynamicObject product = dataEntity.getDynamicObject("producttype");
        if (EmptyUtil.isEmpty(product)) {
            return;
        }
        String number = product.getString("number");
        // Only one of these four branches can match a given number, and each names the product's
        // entry and its trade-date field; a product outside the four gets no limit check.
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(number)) {
            checkLimitDate(data, "spotinfo", "spbizdate");
        }
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)) {
            checkLimitDate(data, "forwardinfo", "fobizdate");
        }
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
            checkLimitDate(data, "swapsinfo", "swbizdate");
        }
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
            checkLimitDate(data, "optionsinfo", "opbizdate");
        }
    }
    /**
     * 校验分录的交易日、交割日是否在外汇交易额度单的有效范围内。
     *
     * @param data   current ExtendedDataEntity
     * @param entryName 分录名。
     * @param bizdateName 业务日期字段名。
     */
    protected void checkLimitDate(ExtendedDataEntity data, String entryName, String bizdateName) {
        DynamicObject entity = data.getDataEntity();
        DynamicObjectCollection rows = entity.getDynamicObjectCollection(entryName);
        // With no limit bill referenced, the date-range checks are skipped entirely, so limtno is
        // optional for submit.
        DynamicObject limit = entity.getDynamicObject("limtno");
        if (EmptyUtil.isEmpty(limit)) {
            return;
        }
        // The limit bill is loaded again as tm_reqlimit by primary key, so its status and date
        // ranges come from the stored record rather than from the reference on this bill.
        DynamicObject limitno = TmcDataServiceHelper.loadSingle(entity.getDynamicObject("limtno").getPkValue(), "tm_reqlimit");
        if (EmptyUtil.isEmpty(limitno)) {
            return;
        }
        if (EmptyUtil.isEmpty(rows)) {
            return;
        }
        // 进行分录逐条验证。
        for (DynamicObject row : rows) {
            // 验证交易日
            Date bizdate = row.getDate(bizdateName);
            // The four range dates and the status belong to the limit bill, not to the row, so
            // they are the same on every pass of the loop.
            Date valistdate = limitno.getDate("valistdate");
            Date valienddate = limitno.getDate("valienddate");
            Date setstdate = limitno.getDate("setstdate");
            Date setenddate = limitno.getDate("setenddate");
            String status = limitno.getString("billstatus");
            // Any status other than audited fails the whole bill on the first row, and return
            // stops all later rows from being checked.
            if (!TcBillStatusEnum.AUDIT.getValue().equals(status)) {
                addErrorMessage(data, ResManager.loadKDString("外汇交易额度单已失效，请重新选择。", "ReqNoteSubmitValidator_8", "tmc-tm-business"));
                return;
            }
            // Each failure returns straight away, so at most one limit-related message is added
            // per bill and later rows are not examined.
            if (EmptyUtil.isEmpty(bizdate)) {
                addErrorMessage(data, ResManager.loadKDString("交易日不能为空。", "ReqNoteSubmitValidator_7", "tmc-tm-business"));
                return;
            } else if (!isEffectiveDate(bizdate, valistdate, valienddate)) {
                addErrorMessage(data, ResManager.loadKDString("交易日不在外汇交易额度单的有效区间内，请修改单据。", "ReqNoteSubmitValidator_6", "tmc-tm-business"));
                return;
            }

            // 验证交割日。
            Date settledate = getSettleDate(row, entryName);
            if (EmptyUtil.isEmpty(settledate)) {
                addErrorMessage(data, ResManager.loadKDString("交割日或到期日不能为空。", "ReqNoteSubmitValidator_5", "tmc-tm-business"));
                return;
            } else if (!isEffectiveDate(settledate, setstdate, setenddate)) {
                addErrorMessage(data, ResManager.loadKDString("交割日不在外汇交易额度单的交易存续期内，请修改单据。", "ReqNoteSubmitValidator_4", "tmc-tm-business"));
                return;
            }
        }
    }
    /**
     * @param row 当前分录数据。
     * @param entryName 当前选择的产品分录。
     * @return 交割日/到期日。
     */
	private Date getSettleDate(DynamicObject row, String entryName) {
        // For an optional forward, the end of the delivery range is used as the settle date, so
        // the latest possible delivery must lie within the limit's settle range.
        if ("forwardinfo".equals(entryName)) {
            boolean isopdate = row.getBoolean("isoptionaltraction");
            return isopdate ? row.getDate("deliveryenddate") : row.getDate("deliverydate");
        }
        if ("swapsinfo".equals(entryName)) {
            return row.getDate("swsettledate");
        }
        if ("optionsinfo".equals(entryName)) {
            return row.getDate("opdeliverydate");
        }
        // Any entry name not matched above, which from checkLimit can only be spotinfo, reads the
        // spot row's delivery date.
        return row.getDate("spotapplydeliverydate");
    }
    /**
     * @param date 要判断的日期。
     * @param startDate 开始日期。
     * @param endDate 结束日期。
     * @return date是否在 startDate 和 endDate之间。
     */
	private boolean isEffectiveDate(Date date, Date startDate, Date endDate) {
        // A null bound leaves that side open. For example, with date = 10th, start = 1st and end =
        // 10th, neither !before(start) nor !after(end) fails, so the result is true. date must not
        // be null, which both callers make sure of before calling.
        if (startDate == null) {
            if (endDate == null) {
                return true;
            }
            return !date.after(endDate);
        } else {
            if (endDate == null) {
                return !date.before(startDate);
            }
            return !date.before(startDate) && !date.after(endDate);
        }
    }

    /**
     * 验证是否输入业务请求数据。
     *
     * @param data   current ExtendedDataEntity
     * @param entity tm_reqnote
     */
    private void checkBusinesstype(ExtendedDataEntity data, DynamicObject entity) {
        // The spot and forward entries are checked whenever they exist, whatever the product,
        // while the option and swap entries are checked only when the product number matches.
        DynamicObjectCollection spotInfos = entity.getDynamicObjectCollection("spotinfo");
        DynamicObjectCollection forwardInfos = entity.getDynamicObjectCollection("forwardinfo");
        // 遍历现货
        if (spotInfos != null) {
            for (DynamicObject spotInfo : spotInfos) {
                validateAmount(data, spotInfo, "spotamountin", "spotamountout");
            }
        }
        // 遍历远期
        if (forwardInfos != null) {
            for (DynamicObject forwardInfo : forwardInfos) {
                validateAmount(data, forwardInfo, "amountin", "amountout");
            }
        }
        // 遍历期权
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(entity.getDynamicObject("producttype").get("number"))) {
            for (DynamicObject optionInfo : entity.getDynamicObjectCollection("optionsinfo")) {
                validateAmount(data, optionInfo, "opamtin", "opamtout");
                if (EmptyUtil.isEmpty(optionInfo.get("exerate"))) {
                	addErrorMessage(data, Validator.validateEntryRowAndReturnErrorMsg(entity, optionInfo, "billno", new String[] { "exerate" }));
                }
            }
        }
        // 遍历掉期
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(entity.getDynamicObject("producttype").get("number"))) {
            for (DynamicObject swapInfo : entity.getDynamicObjectCollection("swapsinfo")) {
                validateAmount(data, swapInfo, "amtin", "amtout");
            }
        }
    }

    /**
     * 进行买入卖出金额校验
     *
     * @param data         extenddata
     * @param info         entrydata
     * @param amountInName 买入金额字段名
     * @param amountOutName 卖出金额字段名
     */
    protected void validateAmount(ExtendedDataEntity data, DynamicObject info, String amountInName, String amountOutName) {
        // One message is added for each row that has neither amount, so a bill with three such
        // rows collects three identical messages.
        BigDecimal amountIn = info.getBigDecimal(amountInName);
        BigDecimal amountOut = info.getBigDecimal(amountOutName);
        if (EmptyUtil.isEmpty(amountIn) && EmptyUtil.isEmpty(amountOut)) {
            addErrorMessage(data, ResManager.loadKDString("买入金额和卖出金额至少填一个。", "ReqNoteSubmitValidator_3", "tmc-tm-business"));
        }
    }

    private void checkDeldate(ExtendedDataEntity data, String entityName, DynamicObjectCollection entry) {
        // Only the forward entity is checked; the entity name comes from the ReqNoteEnum lookup in
        // validate.
        if ("tm_reqnote_forward".equals(entityName)) {
            for (DynamicObject row : entry) {
                boolean isOptional = row.getBoolean("isoptionaltraction");
                // 远期（可选开启）
                if (isOptional) {
                    // When optional delivery is on, both the start and the end of the delivery
                    // range are required; otherwise the single delivery date is required.
                    Date delstdate = row.getDate("deliverystartdate");
                    Date delenddate = row.getDate("deliveryenddate");
                    if (EmptyUtil.isAnyoneEmpty(delstdate, delenddate)) {
                        addErrorMessage(data, ResManager.loadKDString("交割日区间不能为空。", "ReqNoteSubmitValidator_2", "tmc-tm-business"));
                    }
                } else {
                    Date deldate = row.getDate("deliverydate");
                    if (EmptyUtil.isEmpty(deldate)) {
                        addErrorMessage(data, ResManager.loadKDString("交割日不能为空。", "ReqNoteSubmitValidator_1", "tmc-tm-business"));
                    }
                }
            }
        }
    }

}
