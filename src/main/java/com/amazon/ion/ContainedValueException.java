package com.amazon.ion;

/**
 * An attempt to use an {@link IonValue} in multiple contexts where the
 * {@link IonValue} instance can only be used in one context.
 * <p>
 * For example, the {@link IonValue} could already be a member of one container
 * when an operation attempts to make it become a member of a second container.
 *
 */
public final class ContainedValueException extends IonException
{
}
