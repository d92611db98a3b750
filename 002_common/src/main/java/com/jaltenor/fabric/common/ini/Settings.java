/*
 * Base class for configuration beans: subclasses declare fields and mark them with the nested
 * annotations for section, description, default, encryption, hiding and update behaviour, and may
 * override the two hooks.
 */
package com.jaltenor.fabric.common.ini;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * Note that a sub-class MUST have a public no-args constructor or Configurator will not work
 */
public class Settings {
    /**
     * Configurator calls this once, after fields are filled from the file and overrides are
     * applied.
     */
    protected void afterFirstLoad() {

    }

    protected void afterReload(Set<String> updatedFields) {

    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface description {
        String value() default "";
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface encrypted {

    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface update {
        boolean value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface hidden {
        
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    protected @interface defaultValue {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface section {
        String value();
    }
}
