/*
 * Prevents a combined request note from being un-audited once it has produced trades. getSelector
 * loads composeno plus, for every CombReqNoteEnum value, its entry collection and bill-id field,
 * so that validate can read them. validate adds an error when composeno is non-empty or when
 * hasBizBill finds a tm_trade row whose sourcebillid is one of the note's entry ids.
 */
package kd.tmc.tm.business.validate.combreqnote;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 组合申请单反审核校验
 */
public class CombReqNoteUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The fields are appended to the base selector so that validate and hasBizBill can read
        // them from the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("composeno");
        for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
            selector.add(combReqNote.getEntryName());
            selector.add(combReqNote.getBillIdName());
        }
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        // 申请单已下推生成交易单，不允许反审核
        for (ExtendedDataEntity data : entities) {
            DynamicObject bill = data.getDataEntity();
            String composeno = bill.getString("composeno");
            // Either condition alone raises the error. A non-empty composeno short-circuits the
            // check, so the database lookup is skipped for that bill.
            if (EmptyUtil.isNotEmpty(composeno) || hasBizBill(bill)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("申请单已下推交易单据，不允许反审核。", "CombReqNoteUnAuditValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }

    private boolean hasBizBill(DynamicObject bill) {
        // Entry ids from every entry type are gathered into one list so that a single exists query
        // covers them. For example, entries 11 and 12 of one type and entry 20 of another give the
        // filter sourcebillid in (11, 12, 20).
        List<Long> entryIds = new ArrayList<>();
        for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(combReqNote.getEntryName());
            List<Long> ids = entries.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            entryIds.addAll(ids);
        }
        QFilter qFilter = new QFilter("sourcebillid", "in", entryIds);
        return TmcDataServiceHelper.exists("tm_trade", qFilter.toArray());
    }

}
