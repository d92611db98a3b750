package com.jaltenor.fabric.api;

import com.jaltenor.fabric.api.context.AuditInfoForApi;
import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Base of the managed beans: a bean's public methods annotated with
 * {@link com.jaltenor.fabric.api.endpoint.Endpoint.webService} are its web API endpoints. Each call
 * runs with its own context, created by {@link #newContext} and closed after the call.
 *
 * @param <C> the per-call context type
 */
public abstract class BaseMB<C extends Context> {

    /**
     * The API description tags the bean's endpoints are listed under.
     */
    protected abstract String[] tags();

    /**
     * Creates the context of one call.
     */
    protected abstract C newContext(ApiRequest request, ApiResponse response);

    /**
     * Whether the user may call this bean's endpoints.
     */
    public boolean authorize(AuthenticatedUser user) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The bean name, used to group its endpoints.
     */
    public String name() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The context of the call running on this thread.
     */
    protected C context() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The endpoints of this bean, for {@link ApiServlet#register}.
     */
    public List<EndpointMethod> getEndpoints() {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Expires the authentication cookies on the response.
     */
    protected void deleteCookies(HttpServletResponse response) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Writes the audit entry of a call.
     */
    protected void audit(ApiRequest request, String userName, AuditInfoForApi auditInfo, String error, Map<String, String> params) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * One endpoint: the bean and its annotated method.
     */
    public record EndpointMethod(BaseMB<?> bean, Method method) {
    }

    /**
     * A bean whose calls need no context beyond the request and response.
     */
    public abstract static class SimpleMb extends BaseMB<Context.SimpleContext> {
        @Override
        protected Context.SimpleContext newContext(ApiRequest request, ApiResponse response) {
            return new Context.SimpleContext(request, response);
        }
    }
}
