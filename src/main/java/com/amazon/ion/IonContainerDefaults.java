package com.amazon.ion;

/**
 * Static methods with default behavior for {@link IonContainer} methods.
 *
 */
public final class IonContainerDefaults
{

    public static IonValue clone(IonContainer instance)
        throws UnknownSymbolException
    {
        // The clone is an IonContainer, returned under the wider IonValue type.
        return instance.clone();
    }
}
