/*
 * Forwards session creation and unwrap to a wrapped provider. When built without one, it refuses
 * every createSession call.
 */
package com.jaltenor.fabric.common.io;

import java.util.Map;
import java.util.Objects;

public class IoProviderDelegate implements IoProvider {

    /**
     * Null only with the no-argument constructor. The inherited close does nothing and does not
     * reach this provider.
     */
    private final IoProvider provider;

    public IoProviderDelegate(IoProvider provider) {
        this.provider = provider;
    }

    public IoProviderDelegate() {
        provider = null;
    }

    /**
     * The missing-provider message shows "<empty>" for an empty identifier and "<null>" for null,
     * so it never ends blank.
     */
    private IoProvider provider(String identifier) {
        if (provider == null) {
            if ("".equals(identifier))
                identifier = "<empty>";
            if (identifier == null)
                identifier = "<null>";
            throw new UnsupportedOperationException("Unsupported IO interface " + identifier);
        }
        return provider;
    }

    @Override
    public IoSession createSession(String identifier, Map<String, Object> params) throws Exception {
        return provider(identifier).createSession(identifier, params);
    }

    /**
     * Returns this delegate when it already matches the class. Otherwise it asks the wrapped
     * provider, and requireNonNull throws NullPointerException when none was given.
     */
    @Override
    public <T extends IoProvider> T unwrap(Class<T> clz) {
        Objects.requireNonNull(clz);
        if (clz.isInstance(this)) {
            return clz.cast(this);
        }
        return Objects.requireNonNull(provider).unwrap(clz);
    }
}
