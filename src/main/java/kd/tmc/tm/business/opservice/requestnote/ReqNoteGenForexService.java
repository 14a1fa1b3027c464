/*
 * After a forex trade bill is generated from a request note, this marks the note's source entry
 * row as having produced a business bill and saves it. The note can be a single note or a combined
 * note. For swaps the next row, the far leg, is flagged too. Trade bills of other entity types,
 * and those without a request note number, are skipped. Entity type is mapped to an entry
 * collection name by getProductTypeMap and to a flag field by getIsbizbill. Both mappings throw
 * for unknown types, so process checks the type first. beforeCommit also hands the bills to
 * Forex2ReqNoteWriteBackHelper.writeBack before commit.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.helper.Forex2ReqNoteWriteBackHelper;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

public class ReqNoteGenForexService extends AbstractTmcBizOppService {

    /**
     * 获取所需字段
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("reqnoteno");
        selector.add("billno");
        selector.add("source");
        return selector;
    }

    /**
     * 服务方法，在此处编写反写申请单的业务
     *
     * @param entities 单据数组，getSelector方法获取的字段加载出来的DynamicObject[]
     */
    @Override
    public void process(DynamicObject[] entities) throws KDException {

        for (DynamicObject entity : entities) {
            String entityName = entity.getDataEntityType().getName();
            // Only the four forex entity types pass, so the mapping helpers called below never
            // throw from within process.
            if (!"tm_forex_forward".equals(entityName) && !"tm_forex".equals(entityName) && !"tm_forex_swaps".equals(entityName) && !"tm_forex_options".equals(entityName)) {
                continue;
            }

            Long sourcebillid = entity.getLong("sourcebillid");
            String source = entity.getString("source");
            String reqnoteno = entity.getString("reqnoteno");

            // An empty reqnoteno means the bill was not generated from a note, so there is nothing
            // to mark.
            if (EmptyUtil.isEmpty(reqnoteno)) {//非申请生成的跳过
                continue;
            }

            QFilter noteFilter = new QFilter("billno", "=", reqnoteno);
            String entryIdProp = getProductTypeMap(entityName) + ".id";
            // Filters by note number and by an entry row whose id equals sourcebillid, so the
            // loaded note is the one containing the source row.
            noteFilter.and(new QFilter(entryIdProp, "=", sourcebillid));

            String selectProp = getSelectProp(entityName);

            // 组合申请单分录信息
            CombReqNoteEnum combReqNote = CombReqNoteEnum.getByBillType(entityName);

            // 来源于 tm_combreqnote || reqnote
            DynamicObject reqNote;
            // A source containing "combreqnote" selects the combined note, which also loads the
            // entry field that stores the trade bill id, as named by CombReqNoteEnum.
            boolean isCombreqnote = StringUtils.contains(source, "combreqnote");
            if (isCombreqnote) {
                reqNote = TmcDataServiceHelper.loadSingle("tm_combreqnote", selectProp + String.format(",%s.%s", combReqNote.getEntryName(), combReqNote.getBillIdName()), new QFilter[]{noteFilter});
            } else {
                reqNote = TmcDataServiceHelper.loadSingle("tm_reqnote", selectProp, new QFilter[]{noteFilter});
            }

            DynamicObjectCollection entry = reqNote.getDynamicObjectCollection(getProductTypeMap(entityName));
            for (DynamicObject info : entry) {
                long entryid = info.getLong("id");
                if (sourcebillid == entryid) {
                    boolean isBizBill = info.getBoolean(getIsbizbill(entityName));
                    // Rows already flagged are left alone and nothing is saved for them.
                    if (!isBizBill) {
                        info.set(getIsbizbill(entityName), true);
                        // 组合申请单分录记录交易单id
                        if (isCombreqnote) {
                            // Only combined note rows record the generating trade bill's primary
                            // key.
                            info.set(combReqNote.getBillIdName(), entity.getPkValue());
                        }
                        // Just the matched row, plus the far-leg row for swaps, is saved, and the
                        // loop stops at the first match.
                        SaveServiceHelper.update(addFar(entityName, entry, info));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 提交前反写申请单信息
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // The base class runs first, then the write-back helper.
        super.beforeCommit(dataEntities);
        Forex2ReqNoteWriteBackHelper.writeBack(dataEntities);
    }

    /**
     * 互换交易同时标记下一行（远端）分录
     */
    private DynamicObject[] addFar(String entitName, DynamicObjectCollection entry, DynamicObject info) {
        // For swaps the far leg is the row whose seq is one higher, e.g. near leg seq 3 pairs with
        // seq 4; if no such row exists, only the near leg is returned.
        if ("tm_forex_swaps".equals(entitName)) {
            int seq = info.getInt("seq");
            for (DynamicObject far : entry) {
                int farseq = far.getInt("seq");
                if (farseq == seq + 1) {
                    far.set(getIsbizbill(entitName), true);
                    return new DynamicObject[]{info, far};
                }
            }
        }
        return new DynamicObject[]{info};
    }

    private String getSelectProp(String entitName) {
        List<String> props = new ArrayList<>();
        // For tm_forex_swaps this builds "swapsinfo.swisbizbill", and the joined result becomes
        // "id,swapsinfo.swisbizbill,swapsinfo.seq".
        String isbizbill = StringUtils.join(new String[]{getProductTypeMap(entitName), ".", getIsbizbill(entitName)});
        String seq = StringUtils.join(new String[]{getProductTypeMap(entitName), ".seq"});

        props.add("id");
        props.add(isbizbill);
        props.add(seq);

        return StringUtils.join(props.toArray(new String[]{}), ",");
    }

    /**
     * Maps each forex entity type to its entry flag field; any other type throws a KDBizException.
     */
    private String getIsbizbill(String entitType) {
        if ("tm_forex_forward".equals(entitType)) {
            return "foisbizbill";
        } else if ("tm_forex".equals(entitType)) {
            return "spisbizbill";
        } else if ("tm_forex_swaps".equals(entitType)) {
            return "swisbizbill";
        } else if ("tm_forex_options".equals(entitType)) {
            return "opisbizbill";
        } else {
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexService_0", "tmc-tm-business", new Object[0]));
        }
    }

    /**
     * Maps each forex entity type to the name of the note's entry collection for that product; any
     * other type throws.
     */
    private String getProductTypeMap(String entitType) {
        if ("tm_forex_forward".equals(entitType)) {
            return "forwardinfo";
        } else if ("tm_forex".equals(entitType)) {
            return "spotinfo";
        } else if ("tm_forex_swaps".equals(entitType)) {
            return "swapsinfo";
        } else if ("tm_forex_options".equals(entitType)) {
            return "optionsinfo";
        } else {
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexService_0", "tmc-tm-business", new Object[0]));
        }
    }
}
