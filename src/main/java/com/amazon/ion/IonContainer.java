package com.amazon.ion;

import java.util.Iterator;

/**
 * This interface unifies the APIs of the Ion container values.
 *
 */
public interface IonContainer
    extends IonValue, Iterable<IonValue>
{
    /** {@inheritDoc} */
    public IonContainer clone()
        throws UnknownSymbolException;

    /**
     * Returns an iterator over the children of this container.
     *
     * @return a new iterator over the children of this container.
     */
    public Iterator<IonValue> iterator();

    /**
     * Returns the number of children in this container.
     *
     * @return the number of children.
     */
    public int size();

    /**
     * Removes an existing {@code child} from this container.
     *
     * @param child
     *   the child to remove.
     *
     * @return
     *   {@code true} if this container had been modified.
     */
    public boolean remove(IonValue child);
}
