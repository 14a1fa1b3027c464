/*
 * Blocks un-auditing of a request note once trade bills have been pushed down from it, or once it
 * has been closed. For each tm_reqnote bill, it finds the product's entry and collects the row
 * ids. It then asks the product's trade entity, taken from ProductTypeEnum, whether any record has
 * one of those ids as its sourcebillid. A second query checks the stored request note for
 * abandoned = true. Each condition adds its own error, so both can be reported for the same bill.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * desc:外汇申请单反审核校验项
 *
 */
public class ReqNoteUnAuditValidator extends
        AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("forwardinfo");
        selector.add("producttype.number");
        selector.add("forwardinfo.foisbizbill");
        selector.add("spotinfo");
        selector.add("spotinfo.spisbizbill");
        selector.add("swapsinfo");
        selector.add("swapsinfo.swisbizbill");
        selector.add("optionsinfo");
        // This joins to optionsinfo.opisbizbill, the same form as the other entry-field selectors.
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opisbizbill"}));
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject entity = data.getDataEntity();
            // Data entities of any other type pass through without being checked.
            if("tm_reqnote".equals(entity.getDataEntityType().getName())){
            	 //检查是否生成交易单据
            	 String number = entity.getDynamicObject("producttype").getString("number");
                 DynamicObjectCollection entryInfo = entity.getDynamicObjectCollection(getEntryName(number));
                 ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(number);
                 String entityName = productTypeEnum.getEntity();
                 // The row ids of the product's entry are the keys that pushed-down trade bills
                 // store in sourcebillid.
                 List<Long> ids = entryInfo.stream()
                         .map(e -> e.getLong("id"))
                         .collect(Collectors.toList());
                 QFilter qFilter = new QFilter("sourcebillid", "in", ids);
                 // This query runs against stored data in the product's trade entity, so only
                 // saved pushed-down bills block the un-audit.
                 boolean exists = TmcDataServiceHelper.exists(entityName,qFilter.toArray());
                 if(exists)
                 {
                    addErrorMessage(data, ResManager.loadKDString("申请单已下推交易单据，不允许反审核。", "ReqNoteUnAuditValidator_0", "tmc-tm-business"));
                 }
                 // The closed flag is read from the stored bill by its primary key, not from the
                 // in-memory entity.
                 if (TmcDataServiceHelper.exists("tm_reqnote",new QFilter("id", "=", entity.getPkValue()).and("abandoned","=",true).toArray())) {
                     addErrorMessage(data, ResManager.loadKDString("该申请单已关闭，无法反审核。", "ReqNoteUnAuditValidator_1", "tmc-tm-business"));
                 }
            }
        }
    }

    /**
     * Any product number that is not one of the four foreign-exchange products, including null,
     * falls back to the forward entry.
     */
    private String getEntryName(String number) {
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number))
            return "forwardinfo";
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(number))
            return "spotinfo";
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number))
            return "swapsinfo";
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(number))
            return "optionsinfo";
        return "forwardinfo";
    }


}
