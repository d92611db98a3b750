/*
 * Keeps the session fixed at construction: both delegate accessors throw, so subclasses can
 * neither read nor replace it. The forwarding methods read the field directly and keep working.
 */
package com.jaltenor.fabric.common.io;

public class IoSessionDelegate extends IoSessionDelegateT<IoSession> {

    public IoSessionDelegate(IoSession session) {
        super(session);
    }

    @Override
    protected IoSession delegate() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void delegate(IoSession session) {
        throw new UnsupportedOperationException();
    }

}
