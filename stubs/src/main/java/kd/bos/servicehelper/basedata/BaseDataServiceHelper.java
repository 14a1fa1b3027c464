/*
 * Stand-in for the platform's base data service: an organisation's accounting information. Instead
 * of the accounting system it reads the basecurrency of the org's stand-in bos_org row; an org
 * without one gives an empty map.
 */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {

    /** "baseCurrencyID": the id of the org's base currency. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org != null && org.getDynamicObject("basecurrency") != null) {
            info.put("baseCurrencyID", org.getLong("basecurrency"));
        }
        return info;
    }
}
