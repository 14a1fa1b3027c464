/*
 * Stand-in for the platform's coding rule service. Instead of the platform's coding rules it reads
 * the stand-in rows of bos_coderule: a form's rule gives a prefix and the last serial number
 * handed out; a new number is the prefix and the next serial (four digits), and the rule row
 * keeps it. A form without a rule gives null.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,serial",
                new QFilter("entity", "=", entityNumber).toArray());
        if (rule == null) {
            return null;
        }
        long serial = rule.getLong("serial") + 1;
        rule.set("serial", serial);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        return rule.getString("prefix") + String.format("%04d", serial);
    }
}
