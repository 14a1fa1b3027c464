/*
 * Stand-in for the platform's base class of data entities; DynamicObject extends it.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
}
