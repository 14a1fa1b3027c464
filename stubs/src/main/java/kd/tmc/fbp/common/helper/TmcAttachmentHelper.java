/*
 * Stand-in for the treasury base library's attachment helper: copies the files of a bill's
 * attachment panel to a panel of another bill, as new stand-in bos_attachment rows.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcAttachmentHelper {

    public static void setAttachments(DynamicObject srcBill, String targetFormId, Object targetPkId, String srcPanel, String targetPanel) {
        for (Map<String, Object> file : AttachmentServiceHelper.getAttachments(srcBill.getDataEntityType().getName(), srcBill.getPkValue(), srcPanel)) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            row.set("formid", targetFormId);
            row.set("billid", targetPkId);
            row.set("panel", targetPanel);
            row.set("name", file.get("name"));
            row.set("url", file.get("url"));
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }
}
