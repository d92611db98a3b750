/*
 * Lazily maps each element of a wrapped iterator through a function as it is returned. hasNext
 * delegates directly, and remove keeps Iterator's default, unsupported behaviour.
 */
package com.jaltenor.fabric.common;

import java.util.Iterator;
import java.util.function.Function;

public class IteratorTranslate<T, F> implements Iterator<T> {
    private final Iterator<F> iterator;
    private final Function<F, T> translate;

    public IteratorTranslate(Iterator<F> iterator, Function<F, T> translate) {
        this.iterator = iterator;
        this.translate = translate;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return translate.apply(iterator.next());
    }
}
