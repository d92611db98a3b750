/*
 * send returns nothing, while sendSync returns a subscriber-style Record for the sent message.
 */
package com.jaltenor.fabric.common.io;

import java.util.Map;

public interface IoMessagePublisher extends AutoCloseable{

   void send(Object message, Map<String, Object> args)throws Exception;
    IoMessageSubscriber.Record sendSync(Object message, Map<String, Object> args) throws Exception;
}
