package com.amazon.ion;

/**
 * Static methods with default behavior for {@link IonBool} methods.
 *
 */
public final class IonBoolDefaults
{

    public static IonValue clone(IonBool instance)
        throws UnknownSymbolException
    {
        // The clone is an IonBool, returned under the wider IonValue type.
        return instance.clone();
    }
}
