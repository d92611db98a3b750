/*
 * Decides whether CDC publishing may happen. A global mode of "OFF" blocks everything. Otherwise
 * the session scope can switch it on or off, and it is on by default. The per-LU check also
 * requires a non-empty LU name that is a CDC LU.
 */
package com.jaltenor.fabric.cdc;

import com.jaltenor.cdbms.utils.LuTypeUtils;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.Options;

/**
 * This class is a utility/helper class for CDC publishing.
 *
 */
public final class CdcUtil {
    private CdcUtil() {
        // prevent construction
    }

    static boolean isPublishOff() {
        // The comparison ignores case, so "off" and "Off" also disable publishing.
        return "OFF".equalsIgnoreCase(CdcConfig.INSTANCE.CDC_PUBLISH_MODE);
    }

    static boolean isPublishAllowed(final FabricSession session, final String luName) {
        final boolean globally = isPublishAllowed(session);
        if (globally && !Util.isEmpty(luName)) {
            return LuTypeUtils.isCdcLu(luName);
        }

        // Also false when publishing is allowed but no LU name was given.
        return false;
    }

    static boolean isPublishAllowed(final FabricSession session) {
        if (isPublishOff()) {
            return false;
        }

        // An explicit scope option overrides the default of true; a missing session or scope keeps
        // the default.
        if (session != null && session.scope() != null && session.scope().contains(Options.CDC_PUBLISH.name())) {
            return session.scope().bool(Options.CDC_PUBLISH.name());
        }

        return true;
    }
}
