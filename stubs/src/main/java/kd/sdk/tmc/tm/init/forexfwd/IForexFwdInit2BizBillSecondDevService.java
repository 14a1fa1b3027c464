/*
 * Stand-in for the extension SDK's interface, handed in by the platform: an extension may change
 * the business bill built from a lifecycle row of a forward initialization bill before it is
 * saved.
 */
package kd.sdk.tmc.tm.init.forexfwd;

import kd.bos.dataentity.entity.DynamicObject;

public interface IForexFwdInit2BizBillSecondDevService {
    void process(DynamicObject initBill, DynamicObject entryRow, DynamicObject bizBill);
}
