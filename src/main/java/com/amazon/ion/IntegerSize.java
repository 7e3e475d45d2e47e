package com.amazon.ion;

/**
 * The possible sizes of an Ion integer value.
 *
 */
public final class IntegerSize
{
    protected IntegerSize() {}

    /**
     * Indicates the value is defined only as {@code BigInteger}.
     */
    public static final int BIG_INTEGER = 3;

    /**
     * Indicates the value can be represented as a Java primitive
     * {@code int}.
     */
    public static final int INT = 1;

    /**
     * Indicates the value can be represented as a Java primitive
     * {@code long}, but not an {@code int}.
     */
    public static final int LONG = 2;

    /**
     * Order runs from smallest to largest size, which values() promises to callers.
     */
    private static final int[] VALUES = new int[] { INT, LONG, BIG_INTEGER };

    /**
     * Returns all sizes, from smallest to largest.
     */
    public static int[] values()
    {
        // A copy is returned so callers cannot reorder or overwrite the shared array.
        return VALUES.clone();
    }
}
