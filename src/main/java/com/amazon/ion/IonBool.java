package com.amazon.ion;

/**
 * This interfaces represents both the Ion values {@code true} and
 * {@code false} (as well as {@code null.bool}). The type is primitive but the
 * instance may not be as there can be {@code null.bool} values which have an
 * {@code IonType} of {@link IonType#BOOL} and are therefore represented by an
 * {@link IonBool}.
 *
 */
public interface IonBool
    extends IonValue
{
    /**
     * Gets the value of this instance as a {@code boolean} value.
     * Note that {@code null.bool} is rare, but possible.
     *
     * @return the value.
     * @throws NullValueException
     *   if this instance is a {@code null.bool} value.
     */
    public boolean booleanValue() throws NullValueException;

    /** {@inheritDoc} */
    public IonBool clone() throws UnknownSymbolException;
}
