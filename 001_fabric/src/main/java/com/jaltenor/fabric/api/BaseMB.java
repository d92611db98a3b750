package com.jaltenor.fabric.api;

import com.jaltenor.fabric.api.context.AuditInfoForApi;
import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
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
    private static final String[] AUTH_COOKIES = {"jwt", "authType", "useLoginPage", "k2SsoInfo"};
    private final ThreadLocal<Call<C>> current = new ThreadLocal<>();

    /**
     * The API description tags the bean's endpoints are listed under.
     */
    protected abstract String[] tags();

    /**
     * Creates the context of one call.
     */
    protected abstract C newContext(ApiRequest request, ApiResponse response);

    /**
     * Whether the user may call this bean's endpoints. By default every authenticated user may;
     * beans that guard their data override it. It is called with null when the API description
     * is read without authentication.
     */
    public boolean authorize(AuthenticatedUser user) {
        return true;
    }

    /**
     * The bean name, used to group its endpoints: a non-empty name is the first segment of their
     * URLs. By default it is empty.
     */
    public String name() {
        return "";
    }

    /**
     * The context of the call running on this thread.
     */
    protected C context() {
        Call<C> call = current.get();
        if (call == null) {
            throw new IllegalStateException("No web API call runs on this thread");
        }
        return call.context();
    }

    /**
     * The endpoints of this bean, for {@link ApiServlet#register}.
     */
    public List<EndpointMethod> getEndpoints() {
        List<EndpointMethod> endpoints = new ArrayList<>();
        for (Method m : getClass().getMethods()) {
            if (m.isAnnotationPresent(Endpoint.webService.class)) {
                m.setAccessible(true);
                endpoints.add(new EndpointMethod(this, m));
            }
        }
        endpoints.sort(Comparator.comparing(e -> e.method().getName()));
        return endpoints;
    }

    /**
     * Expires the authentication cookies on the response.
     */
    protected void deleteCookies(HttpServletResponse response) {
        for (String name : AUTH_COOKIES) {
            CookieUtil.deleteCookie(response, name);
        }
    }

    /**
     * Writes the audit entry of a call.
     */
    protected void audit(ApiRequest request, String userName, AuditInfoForApi auditInfo, String error, Map<String, String> params) {
        Call<C> call = current.get();
        ApiServlet.audit(call == null ? request.unwrap().getPathInfo() : call.endpoint(), request, userName, auditInfo, error, params);
    }

    /**
     * Runs one call of the named endpoint with a fresh context on this thread; the context is
     * closed when the action ends.
     */
    void call(String endpoint, ApiRequest request, ApiResponse response, CallAction<C> action) throws Exception {
        C ctx = newContext(request, response);
        current.set(new Call<>(endpoint, ctx));
        try (ctx) {
            action.run(ctx);
        } finally {
            current.remove();
        }
    }

    /**
     * The work of one call, given its context.
     */
    @FunctionalInterface
    interface CallAction<C> {
        void run(C context) throws Exception;
    }

    private record Call<C>(String endpoint, C context) {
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
