/*
 * Checks forex trade bills (spot, forward, swap, option) that came from a combined request note,
 * so that the note still exists, is audited and has not already produced another live trade bill
 * from the same source row. getSelector adds the source row id, the note number and the source
 * marker. validate turns the trade bill's entity name into the note's entry collection name and
 * looks up tm_combreqnote by note number plus entry row id. The two private mappers share the same
 * four entity names and throw KDBizException for any other.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ForexHelper;

public class ReqNoteGenForexValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("reqnoteno");
        selector.add("source");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extDataEntities) {
            String entityName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
            String reqNoteNo = (String) extendedDataEntity.getValue("reqnoteno");
            // Bills with no request note number are skipped entirely.
            if (EmptyUtil.isEmpty(reqNoteNo)) {
                continue;
            }

            Long sourcebillid = (Long) extendedDataEntity.getValue("sourcebillid");
            String source = (String) extendedDataEntity.getValue("source");

            QFilter reqNoteFilter = new QFilter("billno", "=", reqNoteNo);
            // getEntryName runs before the source test below, so an entity type outside the four
            // mapped ones raises KDBizException even for bills whose source is not a combined
            // note.
            String entryIdProp = getEntryName(entityName) + ".id";
            // Matching both billno and the entry row id means a note that still exists but no
            // longer has that row is reported the same way as a deleted note.
            reqNoteFilter.and(new QFilter(entryIdProp, "=", sourcebillid));

            // 仅校验由组合申请单下推生成的交易单
            if(source.contains("combreqnote_")){
                DynamicObject reqNoteInfo = TmcDataServiceHelper.loadSingle("tm_combreqnote", "billstatus,billno," + getIsPushedColumn(entityName),
                        new QFilter[] { reqNoteFilter });

                if (reqNoteInfo != null) {
                    String billStatus = reqNoteInfo.getString("billstatus");
                    // Any status other than the audited value is rejected, and the duplicate check
                    // below runs only for audited notes.
                    if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                        String billNo = reqNoteInfo.getString("billno");
                        this.addErrorMessage(extendedDataEntity,
                                ResManager.loadKDString("%s申请单不是已审核状态,请重新下推。", "ReqNoteGenForexValidator_2", "tmc-tm-business", billNo));
                    } else {
                        // Looks for another bill of the same entity type with the same source row,
                        // excluding this bill by id so that saving it again is not seen as a
                        // duplicate; bills in the statuses from ForexHelper are ignored, and when
                        // that list is empty every other bill counts.
                        QFilter qFilter = new QFilter("sourcebillid", "=", sourcebillid);
                        qFilter.and(new QFilter("id", "!=", extendedDataEntity.getBillPkId()));
                        List<String> excludeStatus = ForexHelper.getRequetsNoteWbExcludeStatus();
                        if (EmptyUtil.isNoEmpty(excludeStatus)) {
                            qFilter.and(new QFilter("billstatus", "not in", excludeStatus));
                        }

                        boolean exists = TmcDataServiceHelper.exists(entityName, qFilter.toArray());
                        if (exists)
                            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("此条交易单对应的申请单已下推并保存过交易单，不能重复生成交易单，请检查。", "ReqNoteGenForexValidator_0",
                                    "tmc-tm-business"));
                    }
                }else {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("申请单已删除，请重新下推。", "ReqNoteGenForexValidator_3",
                            "tmc-tm-business"));
                }
            }
        }
    }

    /**
     * Picks the note column loaded with billstatus and billno; the entity-to-product pairing
     * matches getEntryName.
     */
    private String getIsPushedColumn(String entityType) {
        if ("tm_forex_forward".equals(entityType))
            return "foisbizbill";
        if ("tm_forex".equals(entityType))
            return "spisbizbill";
        if ("tm_forex_swaps".equals(entityType))
            return "swisbizbill";
        if ("tm_forex_options".equals(entityType))
            return "opisbizbill";
        throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexValidator_1", "tmc-tm-business"));
    }

    private String getEntryName(String entityType) {
        if ("tm_forex_forward".equals(entityType))
            return "forwardinfo";
        if ("tm_forex".equals(entityType))
            return "spotinfo";
        if ("tm_forex_swaps".equals(entityType))
            return "swapsinfo";
        if ("tm_forex_options".equals(entityType))
            return "optionsinfo";
        throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexValidator_1", "tmc-tm-business"));
    }
}
