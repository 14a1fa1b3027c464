/*
 * Lists the spot, swaps and forward entry fields as dotted paths, including each entry's business
 * date, plus producttype and limtno, for the limit return check. validate has an empty body, so it
 * never adds an error and every bill passes this validator.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ReqNoteLimitReturnValidator extends AbstractTmcBizOppValidator {
    /**
     * Each nested field is built as entry name, dot and field name, so the framework loads it from
     * inside that entry. Options fields are not listed.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("spotinfo");
        selector.add(StringUtils.join(new String[] { "spotinfo", ".", "spotcurrencytypein" }));
        selector.add(StringUtils.join(new String[] { "spotinfo", ".", "spotcurrencytypeout" }));
        selector.add(StringUtils.join(new String[] { "spotinfo", ".", "spotamountin" }));
        selector.add(StringUtils.join(new String[] { "spotinfo", ".", "spotamountout" }));
        selector.add(StringUtils.join(new String[] { "spotinfo", ".", "spbizdate" }));
        selector.add("swapsinfo");
        selector.add(StringUtils.join(new String[] { "swapsinfo", ".", "currin" }));
        selector.add(StringUtils.join(new String[] { "swapsinfo", ".", "currout" }));
        selector.add(StringUtils.join(new String[] { "swapsinfo", ".", "amtin" }));
        selector.add(StringUtils.join(new String[] { "swapsinfo", ".", "amtout" }));
        selector.add(StringUtils.join(new String[] { "swapsinfo", ".", "swbizdate" }));
        selector.add("forwardinfo");
        selector.add(StringUtils.join(new String[] { "forwardinfo", ".", "currencytypein" }));
        selector.add(StringUtils.join(new String[] { "forwardinfo", ".", "currencytypeout" }));
        selector.add(StringUtils.join(new String[] { "forwardinfo", ".", "amountin" }));
        selector.add(StringUtils.join(new String[] { "forwardinfo", ".", "amountout" }));
        selector.add(StringUtils.join(new String[] { "forwardinfo", ".", "fobizdate" }));
        selector.add("producttype");
        selector.add("limtno");
        return selector;
    }

    /**
     * Accepts every bill, because the body never calls addErrorMessage.
     */
    public void validate(ExtendedDataEntity[] entities) throws KDException {
    }
}
