/*
 * Stand-in for the platform's bill-link tracker: reads the bill links that the stand-in store
 * keeps (source form and id, target form and id) instead of the platform's link tables.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.host.DataStore;

public class BFTrackerServiceHelper {

    /** The bills made from the given bills of a form: target form -> target ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
        List<Long> sources = Arrays.asList(ids);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DataStore.Link link : DataStore.links()) {
            if (link.sourceForm.equalsIgnoreCase(entityNumber) && sources.contains(link.sourceId)) {
                targets.computeIfAbsent(link.targetForm, k -> new HashSet<>()).add(link.targetId);
            }
        }
        return targets;
    }
}
