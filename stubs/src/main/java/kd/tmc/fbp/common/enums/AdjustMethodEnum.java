/*
 * Stand-in for the treasury base library's date adjust methods: how a date that falls on a
 * non-working day is moved (forward to the next working day, backward to the one before). The
 * code stores and reads the constant's name.
 */
package kd.tmc.fbp.common.enums;

public enum AdjustMethodEnum {
    forward, backward
}
