package com.jaltenor.fabric.api.endpoint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations that declare a managed bean method as a web API endpoint, and their enums.
 */
public final class Endpoint {
    private Endpoint() {
    }

    /**
     * HTTP methods an endpoint answers.
     */
    public enum MethodType {
        GET, POST, PUT, DELETE
    }

    /**
     * Result formats an endpoint can produce.
     */
    public enum Produce {
        XML, JSON, CSV
    }

    /**
     * Marks a public bean method as an endpoint. An empty path means the method name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface webService {
        String path() default "";

        MethodType[] verb() default {MethodType.GET};

        Produce[] produce() default {Produce.JSON, Produce.XML};

        String description() default "";

        boolean requireAuthentication() default true;

        /**
         * The returned value is written as is, without serialization.
         */
        boolean isRaw() default false;
    }

    /**
     * Binds an endpoint method parameter to the request parameter of that name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface param {
        String name();

        String description() default "";

        boolean required() default false;
    }

    /**
     * An example of the result in one format, for the API description.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @Repeatable(resultMetaData.List.class)
    public @interface resultMetaData {
        Produce mediaType();

        String example();

        /**
         * Several result examples on one method.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface List {
            resultMetaData[] value();
        }
    }

    /**
     * Whether null fields are written in the serialized result.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface serializeNull {
        boolean value();
    }
}
