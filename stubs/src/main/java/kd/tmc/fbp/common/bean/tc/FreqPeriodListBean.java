/*
 * Stand-in for the treasury base library's period list: the payment frequency of a leg and its
 * periods in order, each as {start, end}.
 */
package kd.tmc.fbp.common.bean.tc;

import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.enums.PayFrequeEnum;

public class FreqPeriodListBean {
    private final PayFrequeEnum freqEnum;
    private final List<Date[]> periods;

    public FreqPeriodListBean(PayFrequeEnum freqEnum, List<Date[]> periods) {
        this.freqEnum = freqEnum;
        this.periods = periods;
    }

    public PayFrequeEnum getFreqEnum() {
        return freqEnum;
    }

    public List<Date[]> getPeriods() {
        return periods;
    }
}
