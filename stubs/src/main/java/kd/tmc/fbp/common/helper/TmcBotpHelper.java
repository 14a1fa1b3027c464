/*
 * Stand-in for the treasury base library's BOTP helper: reads and writes the bill links that the
 * stand-in platform keeps in its store (source form, source id, target form, target id) instead of
 * the platform's conversion tracker. Only links made directly from the source bill count.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormMetadata;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class TmcBotpHelper {

    /** Links the target bill to the source bill. */
    public static void saveRelation(DynamicObject sourceBill, DynamicObject targetBill) {
        DataStore.addLink(sourceBill.getDataEntityType().getName(), Values.toLong(sourceBill.getPkValue()),
                targetBill.getDataEntityType().getName(), Values.toLong(targetBill.getPkValue()));
    }

    /** Links each (source id, target id) pair of the two forms. */
    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> sourceTargetIds) {
        for (Pair<Long, Long> pair : sourceTargetIds) {
            DataStore.addLink(sourceEntity, pair.getLeft(), targetEntity, pair.getRight());
        }
    }

    /** The ids of the bills of the target form made directly from the source bill, in the order they were linked. */
    public static Long[] getTargetBillIds(String sourceEntity, Object sourceBillId, String targetEntity) {
        List<Long> ids = new ArrayList<>();
        for (DataStore.Link link : DataStore.links()) {
            if (link.sourceForm.equalsIgnoreCase(sourceEntity) && link.sourceId == Values.toLong(sourceBillId)
                    && link.targetForm.equalsIgnoreCase(targetEntity)) {
                ids.add(link.targetId);
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The bills of the target form made directly from the source bill. */
    public static DynamicObject[] getTargetBills(String sourceEntity, Long sourceBillId, String targetEntity, String selectProperties) {
        return BusinessDataServiceHelper.load(getTargetBillIds(sourceEntity, sourceBillId, targetEntity), FormMetadata.getType(targetEntity));
    }

    /**
     * For each source bill, the ids of the bills made directly from it by target form; only the
     * target forms in includeSet (all when it is empty) and not in excludeSet count.
     */
    public static Map<Long, Map<String, Set<Long>>> getDirtTargetBillIdMap(String sourceEntity, List<Long> sourceBillIds,
            Set<String> excludeSet, Set<String> includeSet) {
        Map<Long, Map<String, Set<Long>>> map = new HashMap<>();
        for (DataStore.Link link : DataStore.links()) {
            boolean included = includeSet == null || includeSet.isEmpty() || includeSet.contains(link.targetForm);
            boolean excluded = excludeSet != null && excludeSet.contains(link.targetForm);
            if (link.sourceForm.equalsIgnoreCase(sourceEntity) && sourceBillIds.contains(link.sourceId) && included && !excluded) {
                map.computeIfAbsent(link.sourceId, k -> new HashMap<>())
                        .computeIfAbsent(link.targetForm, k -> new HashSet<>()).add(link.targetId);
            }
        }
        return map;
    }
}
