/*
 * Process-wide registry of IoProviders on top of BasicIoProvider. createSession asks the
 * registered providers from the most recently added to the first and returns the first non-null
 * session; if all decline, the basic provider creates it.
 */
package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.io.IoProvider;
import com.jaltenor.fabric.common.io.IoSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IoProviderService extends BasicIoProvider {
    private final List<IoProvider> ioProviders = new ArrayList<>();
    private static final IoProviderService instance = new IoProviderService();

    static public IoProviderService instance() {
        return instance;
    }

    synchronized public void add(IoProvider ioProvider) {
        ioProviders.add(ioProvider);
    }

    synchronized private IoProvider at(int i) {
        return ioProviders.get(i);
    }

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        // Later additions take priority, and a provider declines by returning null.
        int i = ioProviders.size();
        while (i-->0) {
            IoSession ios = at(i).createSession(identifier, params);
            if (ios!=null) {
                return ios;
            }
        }
        return super.createSession(identifier, params);
    }
}
