/*
 * Observation frequency of a structured deposit (tm_structdeposit obsfreq). With month, season,
 * half_year and year the deposit is observed on its observation rows' days only. The stored value
 * is the constant's name.
 */
package kd.tmc.tm.common.enums;

public enum ObsFrequeEnum {
    month, season, half_year, year;

    public String getValue() {
        return name();
    }
}
