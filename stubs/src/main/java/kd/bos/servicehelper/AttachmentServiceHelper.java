/*
 * Stand-in for the platform's attachment service. Instead of the file service it reads the
 * stand-in rows of bos_attachment: one row per file in an attachment panel of a bill (form, bill
 * id, panel, file name and address).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    /** The files in the panel of the bill, each as a map with its "name" and "url". */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanel) {
        List<Map<String, Object>> files = new ArrayList<>();
        QFilter filter = new QFilter("formid", "=", formId).and("billid", "=", pkId).and("panel", "=", attachmentPanel);
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "name,url", filter.toArray())) {
            Map<String, Object> file = new HashMap<>();
            file.put("name", row.get("name"));
            file.put("url", row.get("url"));
            files.add(file);
        }
        return files;
    }
}
