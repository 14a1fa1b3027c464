/*
 * Takes and gives back amounts of a limit bill (tm_reqlimit) for a request note. The amounts are
 * by currency id: on the limit bill's row of that currency they move between useamt and
 * remainamt, and on the limit's usage record of that currency (tm_reqlimit_use, made when there is
 * none) the header follows the limit row and the note's row (billid = note id) follows the note's
 * share, billuseamt, with its percentage of the limit, useamtratio. Both bills are saved.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;

public class ReqLimitHelper {

    /**
     * Gives the note's amounts back to the limit. With removeNoteRow (the note no longer holds the
     * limit at all, as when it is unsubmitted) the note's usage row is dropped; otherwise its
     * billuseamt is lowered by the amount.
     */
    public static void returnLimitAmt(DynamicObject note, DynamicObject limitBill, Map<Long, BigDecimal> amounts,
            boolean removeNoteRow) {
        changeLimitAmt(note, limitBill, amounts, false, removeNoteRow);
    }

    /** Takes the note's amounts from the limit. */
    public static void occLimitAmt(DynamicObject note, DynamicObject limitBill, Map<Long, BigDecimal> amounts) {
        changeLimitAmt(note, limitBill, amounts, true, false);
    }

    private static void changeLimitAmt(DynamicObject note, DynamicObject limitBill, Map<Long, BigDecimal> amounts,
            boolean take, boolean removeNoteRow) {
        long limitId = limitBill.getLong("id");
        List<DynamicObject> useBills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("tm_reqlimit_use",
                "limitid,currency,limitamt,useamt,remainamt,billid,billuseamt,useamtratio", new QFilter("limitid", "=", limitId).toArray())));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : limitBill.getDynamicObjectCollection("entryentity")) {
            long currencyId = row.getLong("currency");
            BigDecimal amount = amounts.get(currencyId);
            if (amount == null) {
                continue;
            }
            BigDecimal change = take ? amount : amount.negate();
            row.set("useamt", row.getBigDecimal("useamt").add(change));
            row.set("remainamt", row.getBigDecimal("remainamt").subtract(change));

            DynamicObject useBill = useBills.stream().filter(o -> o.getLong("currency") == currencyId).findAny().orElse(null);
            if (useBill == null) {
                useBill = BusinessDataServiceHelper.newDynamicObject("tm_reqlimit_use");
                useBill.set("limitid", limitId);
                useBill.set("currency", currencyId);
                useBills.add(useBill);
            }
            BigDecimal limitAmt = row.getBigDecimal("limitamt");
            useBill.set("limitamt", limitAmt);
            useBill.set("useamt", row.get("useamt"));
            useBill.set("remainamt", row.get("remainamt"));
            changeNoteRow(useBill.getDynamicObjectCollection("entryentity"), note.getLong("id"), change, limitAmt, removeNoteRow);
            changed.add(useBill);
        }
        SaveServiceHelper.update(limitBill);
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private static void changeNoteRow(DynamicObjectCollection rows, long noteId, BigDecimal change, BigDecimal limitAmt,
            boolean removeNoteRow) {
        DynamicObject noteRow = rows.stream().filter(o -> o.getLong("billid") == noteId).findAny().orElse(null);
        if (removeNoteRow) {
            rows.remove(noteRow);
            return;
        }
        if (noteRow == null) {
            noteRow = rows.addNew();
            noteRow.set("billid", noteId);
        }
        BigDecimal billUseAmt = noteRow.getBigDecimal("billuseamt").add(change);
        noteRow.set("billuseamt", billUseAmt);
        noteRow.set("useamtratio", limitAmt.signum() == 0 ? BigDecimal.ZERO
                : billUseAmt.multiply(Constants.ONE_HUNDRED).divide(limitAmt, 2, RoundingMode.HALF_UP));
    }
}
