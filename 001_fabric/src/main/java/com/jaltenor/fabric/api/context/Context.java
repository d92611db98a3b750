package com.jaltenor.fabric.api.context;

import com.jaltenor.fabric.api.ApiResponse;
import com.jaltenor.fabric.api.request.ApiRequest;

/**
 * The per-call context of a managed bean: created for each web API call and closed after it.
 */
public interface Context extends AutoCloseable {
    ApiRequest request();

    ApiResponse response();

    /**
     * The session details for the call's audit entry; null when the context holds no session.
     */
    default AuditInfoForApi auditInfo() {
        return null;
    }

    /**
     * Holds the request and response; subclasses decide what close releases.
     */
    abstract class BaseContext implements Context {
        private final ApiRequest request;
        private final ApiResponse response;

        protected BaseContext(ApiRequest request, ApiResponse response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public ApiRequest request() {
            return request;
        }

        @Override
        public ApiResponse response() {
            return response;
        }
    }

    /**
     * A context that holds nothing to release.
     */
    class SimpleContext extends BaseContext {
        public SimpleContext(ApiRequest request, ApiResponse response) {
            super(request, response);
        }

        @Override
        public void close() {
        }
    }
}
