package com.amazon.ion;

/**
 * Static methods with default behavior for {@link IonClob} methods.
 *
 */
public final class IonClobDefaults
{

    public static IonLob cloneLob(IonClob instance)
        throws UnknownSymbolException
    {
        // Delegates to the instance's own clone, so the result is the same IonClob typed as
        // IonLob.
        return instance.clone();
    }

    public static IonValue cloneValue(IonClob instance)
        throws UnknownSymbolException
    {
        // Same clone as cloneLob, widened to IonValue.
        return instance.clone();
    }
}
