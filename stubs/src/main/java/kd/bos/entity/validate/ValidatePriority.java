// Stand-in for the Kingdee Cosmic platform enum kd.bos.entity.validate.ValidatePriority (written from this project's calls).
package kd.bos.entity.validate;

/**
 * When a validator runs among the validators of an operation: all Default ones (in the order added), then the Last ones.
 */
public enum ValidatePriority {
    Default,
    Last
}
