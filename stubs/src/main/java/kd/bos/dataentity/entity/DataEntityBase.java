/*
 * Stand-in for the platform's base class of data entities; DynamicObject extends it and gives
 * the primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
