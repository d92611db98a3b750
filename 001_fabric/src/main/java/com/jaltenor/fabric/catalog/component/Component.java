package com.jaltenor.fabric.catalog.component;

import java.util.Map;

/**
 * Represents generic component's adapter for {@link ComponentRenderer}.
 */
interface Component {

    String name();

    String id();

    String type();

    Map<String, Object> properties();

    /**
     * Each component calls the renderer overload for its own type.
     */
    void build(ComponentRenderer renderer);

}
