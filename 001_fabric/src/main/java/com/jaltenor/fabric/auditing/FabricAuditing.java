/*
 * Builds an AuditBean for each audited event, passes it through a filter and persists it only when
 * the filter accepts it. The public constructor reads AuditConfig and creates the persistence and
 * filter implementations by fully qualified class name through reflection. The package-private
 * constructor takes both directly. Exceptions raised while building, filtering or persisting are
 * logged as a warning and not rethrown to the caller of audit.
 */
package com.jaltenor.fabric.auditing;

import com.jaltenor.fabric.auditing.filters.AuditingFilter;
import com.jaltenor.fabric.auditing.persistence.AuditBeanPersistence;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;

import java.util.Map;

public class FabricAuditing implements Auditing {
    private final AuditBeanPersistence bp;
    private final AuditingFilter filter;
    private final static Log LOGGER = Log.a(FabricAuditing.class);

    public FabricAuditing() {
        AuditConfig config =  Configurator.load(AuditConfig.class);
        bp = loadPersistenceStrategy(config.AUDIT_PERSISTENCE_STRATEGY);
        filter = loadAuditingFilter(config.AUDIT_FILTER_STRATEGY);
    }

    FabricAuditing(AuditBeanPersistence bp, AuditingFilter filter) {
        this.bp = bp;
        this.filter = filter;
    }

    @Override
    public void audit(String action, String username, String address, String protocol, String sessionId, String result, String query, Map<String, String> params) {
        // Declared outside the try block so that the warning can show the bean if the failure came
        // after building it, or UNKNOWN if building itself failed.
        AuditBean bean = null;
        try {
            bean = new AuditBean.Builder()
                    .setAction(action)
                    .setUsername(username)
                    .setAddress(address)
                    .setProtocol(protocol)
                    .setResult(result)
                    .setSessionId(sessionId)
                    .setQuery(query)
                    .setParams(params)
                    .build();
            if (filter.filter(bean)) {
                bp.persist(bean);
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to audit event: \n {} \n {}", bean == null ? "UNKNOWN" : bean.toString(), e);
        }
    }

    private AuditBeanPersistence loadPersistenceStrategy(String strategy) {
        return loadStrategy(strategy);
    }

    private AuditingFilter loadAuditingFilter(String strategy) {
        // When Util.isEmpty reports the setting empty, every bean is accepted.
        if (Util.isEmpty(strategy)) {
            return bean -> true;
        } else {
            return loadStrategy(strategy);
        }
    }

    /**
     * The cast is unchecked, so a class of the wrong type surfaces as a ClassCastException in the
     * calling method rather than inside this try block.
     */
    private <T> T loadStrategy(String strategy) {
        try {
            // Class.newInstance needs an accessible no-argument constructor on the named class.
            Class<?> clazz = Class.forName(strategy);
            return (T) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            // A missing class becomes IllegalArgumentException; any other failure, such as an
            // inaccessible constructor, is wrapped in RuntimeException.
            throw new IllegalArgumentException(String.format("Class %s is not found, Please use existing implementation", strategy));
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to load strategy implementation {%s}", strategy), e);
        }
    }

}
