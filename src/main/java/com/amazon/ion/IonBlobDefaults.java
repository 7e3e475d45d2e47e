package com.amazon.ion;

/**
 * Static methods with default behavior for {@link IonBlob} methods.
 */
public final class IonBlobDefaults
{

    public static IonLob cloneLob(IonBlob instance)
        throws UnknownSymbolException
    {
        // Delegates to the instance's own clone, so the result is the same IonBlob typed as
        // IonLob.
        return instance.clone();
    }

    public static IonValue cloneValue(IonBlob instance)
        throws UnknownSymbolException
    {
        // Same clone as cloneLob, widened to IonValue for callers of the base type.
        return instance.clone();
    }
}
