/*
 * Shared singleton whose iterator() always returns the one empty iterator held by
 * ArgumentException.
 */
package app.iterators;

import collections.ArgumentException;

import java.util.Iterator;

public final class EmptyIterable implements Iterable{
    public static final EmptyIterable INSTANCE=new EmptyIterable();

    @Override
    public final Iterator iterator(){
        return ArgumentException.EMPTY_ITERATOR;
    }
}
