/*
 * Checks that fields of a bill, or of one of its entry rows, are filled. The message names the
 * bill by its key field (for example billno) and the empty fields by their captions.
 */
package kd.tmc.tm.common.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Validator {

    public static void validateAndThrowException(DynamicObject bill, String keyProp, String[] props) {
        throwIfAny(validateAndReturnErrorMsg(bill, keyProp, props));
    }

    /** The message naming the bill's empty fields, or null when all are filled. */
    public static String validateAndReturnErrorMsg(DynamicObject bill, String keyProp, String[] props) {
        String empty = emptyFields(bill, props);
        return empty == null ? null : ResManager.loadKDString("单据%1$s：%2$s不能为空。", "Validator_0", "tmc-tm-common",
                bill.getString(keyProp), empty);
    }

    public static void validateEntryRowAndThrowException(DynamicObject bill, DynamicObject row, String keyProp, String[] props) {
        throwIfAny(validateEntryRowAndReturnErrorMsg(bill, row, keyProp, props));
    }

    /** The message naming the row's empty fields, or null when all are filled. */
    public static String validateEntryRowAndReturnErrorMsg(DynamicObject bill, DynamicObject row, String keyProp, String[] props) {
        String empty = emptyFields(row, props);
        return empty == null ? null : ResManager.loadKDString("单据%1$s：%2$s第%3$s行%4$s不能为空。", "Validator_1", "tmc-tm-common",
                bill.getString(keyProp), row.getDataEntityType().getDisplayName().getLocaleValue(), row.getInt("seq"), empty);
    }

    private static void throwIfAny(String message) {
        if (message != null) {
            throw new KDBizException(message);
        }
    }

    /** The captions of the empty fields, each in quotes, or null when there is none. */
    private static String emptyFields(DynamicObject obj, String[] props) {
        List<String> names = new ArrayList<>();
        DynamicObjectType type = obj.getDataEntityType();
        for (String prop : props) {
            if (EmptyUtil.isEmpty(obj.get(prop))) {
                IDataEntityProperty property = type.getProperty(prop);
                names.add("“" + (property == null ? prop : property.getDisplayName().getLocaleValue()) + "”");
            }
        }
        return names.isEmpty() ? null : String.join("、", names);
    }
}
