/*
 * Stand-in for another application's constant of operation variable keys: the key under which a
 * request note's push parameter travels; its value is the constant's name.
 */
package kd.tmc.tbo.common.constant;

public class ParamKeyConst {
    public static final String REQ_NOTE_PUSH_PARAM = "REQ_NOTE_PUSH_PARAM";
}
