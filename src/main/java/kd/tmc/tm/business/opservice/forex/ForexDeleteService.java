/*
 * Releases the request-note product rows that forex deals (spot, forward, swap or option) were
 * created from when those deals are deleted. For each deleted deal that has a source id, process
 * loads either the combined request note or the plain request note whose bill number equals the
 * deal's reqnoteno and whose product entry id equals its sourcebillid. It then clears that row's
 * referenced flag and saves the note. The three private mappers turn the entity name into the
 * entry name, the flag field and the query fields. Once the deletes are processed, beforeCommit
 * hands every deleted entity to Forex2ReqNoteWriteBackHelper.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.helper.Forex2ReqNoteWriteBackHelper;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

public class ForexDeleteService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("sourcebillid");// 来源单据id
		selector.add("source");// 来源数据源
		selector.add("protecttype");// 保护类型
		selector.add("reqnoteno");// 远期需求单号
		selector.add("sourcebillid");// 来源单据id
		return selector;
	}

	@Override
	public void process(DynamicObject[] entities) throws KDException {
		// Collects the ids of the whole batch first, so the existence check below ignores tm_forex
		// deals that are being deleted together with this one.
		Set<Long> ids = Arrays.stream(entities).map(o -> o.getLong("id")).collect(Collectors.toSet());
		for (DynamicObject entity : entities) {
			String entityName = entity.getDataEntityType().getName();
			// Only these four types reach the mapper methods, so their unknown-type exception is
			// never thrown from here.
			if ("tm_forex_forward".equals(entityName) || "tm_forex".equals(entityName)
					|| "tm_forex_swaps".equals(entityName) || "tm_forex_options".equals(entityName)){
				
				long sourcebillid = entity.getLong("sourcebillid");// 来源单据id
				String source = entity.getString("source");// 来源数据源
				String reqnoteno = entity.getString("reqnoteno");// 远期需求单号
				// 来源交易中请，回写源单才有意义
				if (EmptyUtil.isEmpty(sourcebillid)) {// 源单id
					continue;
				}
				
				// For example, reqnoteno R1 and sourcebillid 100 on a forward give the filter
				// billno = R1 and forwardinfo.id = 100.
				QFilter qFilter = new QFilter("billno", "=", reqnoteno);// 源单编号
				String entryIdProp = getProductTypeMap(entityName) + ".id";//子单据的分录id
				qFilter.and(new QFilter(entryIdProp, "=", sourcebillid));
				
				// For a plain request note, note stays null (and the deal is skipped) when another
				// tm_forex bill outside this batch still has the same sourcebillid.
				DynamicObject note = null;
				CombReqNoteEnum combReqNote = CombReqNoteEnum.getByBillType(entityName);// 综合需求单类型
				String selectProp = getSelectProp(entityName);// 查询字段数据
				boolean isCombreqnote = StringUtils.contains(source, "combreqnote");// 是否来源综合中请
				// 来源综合需求单
				if (isCombreqnote) {
					// Also loads the combined-note bill-id field and isalllgenbill, since both are
					// reset before saving.
					note = TmcDataServiceHelper.loadSingle("tm_combreqnote", selectProp
							+ String.format(",%s.%s", combReqNote.getEntryName(), combReqNote.getBillIdName()) + ",isalllgenbill", new QFilter[] { qFilter });
					if (note != null) {
						note.set("isalllgenbill", false);// 是否全部关联标识设置为false
					}
				} else if (!QueryServiceHelper.exists("tm_forex", new QFilter("sourcebillid", "=", sourcebillid).and("id", "not in", ids).toArray())) { // 来源远期需求单
					// 获取来源单是否被交易中请引用
					note = TmcDataServiceHelper.loadSingle("tm_reqnote", selectProp, new QFilter[] { qFilter });
				} 
				// 没有需要回写的源单，则跳过当前单据
				if (note == null) {
					continue;
				}
				
				DynamicObjectCollection entry = note.getDynamicObjectCollection(getProductTypeMap(entityName));
				for (DynamicObject row : entry) {
					long id = row.getLong("id");
					// Only the entry row whose id equals the deal's sourcebillid is changed, and
					// the loop stops after the first match.
					if (id != sourcebillid) {
						continue;
					}
					row.set(getIsbizbill(entityName), false);
					// 来源综合申请单，需要清空对应产品上的综合单id
					if (isCombreqnote) {
						// Clears the link from the product row to the combined note.
						row.set(combReqNote.getBillIdName(), null);
					}
					// 清除远期
					clearFar(entityName, entry, row);

					break;
					

				}
				// Saves the note even if no row matched.
				SaveServiceHelper.update(note);
			}
		}
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);

		Forex2ReqNoteWriteBackHelper.writeBack(dataEntities);
	}

	/**
	 * For swaps only, also clears the flag on the row whose seq is one greater than the matched
	 * row's; for example, matched seq 3 clears seq 4. For other types this does nothing.
	 */
	private void clearFar(String entityName, DynamicObjectCollection entry, DynamicObject row) {
		if ("tm_forex_swaps".equals(entityName)) {
			// 清空前端的远期数据
			for (DynamicObject farrow : entry) {
				int seq = row.getInt("seq");
				int farseq = farrow.getInt("seq");
				if (farseq == seq + 1) {
					farrow.set(getIsbizbill(entityName), false);
					break;
				}
			}
		}
	}

	/**
	 * Swaps also select seq because clearFar compares it. The options branch joins to
	 * optionsinfo.opisbizbill,optionsinfo.id,optionsinfo.opbizbillno.
	 */
	private String getSelectProp(String entitType) {
		if ("tm_forex_forward".equals(entitType)) {
			return "forwardinfo.foisbizbill,forwardinfo.id,forwardinfo.transactionno";
		}
		if ("tm_forex".equals(entitType)) {
			return "spotinfo.spisbizbill,spotinfo.id,spotinfo.spottransactionno";
		}
		if ("tm_forex_swaps".equals(entitType)) {
			// swapsinfo.swisbizbill:产品是否被业务引用
			// swapsinfo.id:远期产品分录
			// swapsinfo.bizbillno:远期交易单号
			return "swapsinfo.swisbizbill,swapsinfo.id,swapsinfo.bizbillno,swapsinfo.seq";
		}
		if ("tm_forex_options".equals(entitType)) {
			String[] propArr = {StringUtils.join(new String[] { "optionsinfo", ".", "opisbizbill" }),
					StringUtils.join(new String[] { "optionsinfo", ".", "id" }),
					StringUtils.join(new String[] { "optionsinfo", ".", "opbizbillno" }) };
			return StringUtils.join(propArr, ",");
		}
		throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ForexDeleteService_0", "tmc-tm-business",
				new Object[0]));
	}

	/**
	 * The returned entry name is used both as the prefix of the id filter and to read the loaded
	 * collection.
	 */
	private String getProductTypeMap(String entitType) {
		if ("tm_forex_forward".equals(entitType)) {
			return "forwardinfo";
		}
		if ("tm_forex".equals(entitType)) {
			return "spotinfo";
		}
		if ("tm_forex_swaps".equals(entitType)) {
			return "swapsinfo";
		}
		if ("tm_forex_options".equals(entitType)) {
			return "optionsinfo";
		}
		throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ForexDeleteService_0", "tmc-tm-business",
				new Object[0]));
	}

	private String getIsbizbill(String entitType) {
		if ("tm_forex_forward".equals(entitType)) {
			return "foisbizbill";
		}
		if ("tm_forex".equals(entitType)) {
			return "spisbizbill";
		}
		if ("tm_forex_swaps".equals(entitType)) {
			return "swisbizbill";
		}
		if ("tm_forex_options".equals(entitType)) {
			return "opisbizbill";
		}
		throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ForexDeleteService_0", "tmc-tm-business",
				new Object[0]));
	}
}
