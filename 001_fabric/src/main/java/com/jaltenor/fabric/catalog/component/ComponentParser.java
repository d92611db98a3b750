package com.jaltenor.fabric.catalog.component;

import java.util.Optional;

/**
 * Parse component and returns {@link Component}.
 */
interface ComponentParser<T> {

    /**
     * Empty when the input is not recognised as a component.
     */
    Optional<Component> parse(T component);

}
