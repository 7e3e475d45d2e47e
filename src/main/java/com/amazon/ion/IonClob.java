package com.amazon.ion;

/**
 * This interface represents an Ion {@code clob} value.
 *
 */
public interface IonClob
    extends
        IonLob,
        IonValue
{
    /**
     * Clones this instance.
     */
    public IonClob clone()
        throws UnknownSymbolException;
}
