/*
 * Stand-in for the treasury base library's constants.
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999");
}
