/*
 * Combines every IO capability into one session type. close and abort do nothing by default,
 * sessions default to NOT_SHARED, productName to "UNKNOWN", and unwrap casts this session
 * unchecked.
 */
package com.jaltenor.fabric.common.io;

public interface IoSession extends AutoCloseable, IoCommand, IoTransaction, IoStream, IoMessageBroker, IoMetadataProvider, IoAny {

    @Override
    default void close() throws Exception {
        // noop
    }

    default void abort() throws Exception {
         // noop
    }

    default IoSessionCompartment compartment(){
        return IoSessionCompartment.NOT_SHARED;
    }
    default <T extends IoSession> T unwrap(){
        return (T) this;
    }

    default String productName(){ return "UNKNOWN";};

    enum IoSessionCompartment{
        NOT_SHARED,
        SHARED_PER_THREAD ,
        SHARED
    }
}
