/*
 * Serves a logout endpoint that needs no authentication. It reads the SSO info cookie, asks
 * AuthenticationServices to log the user out using the raw request and response, and then deletes
 * cookies. Finally it either returns the identity provider's logout URL or redirects to "/".
 * LogoutContext is a per-request context whose close releases nothing.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.ApiResponse;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.CookieUtil;
import com.jaltenor.fabric.api.StatusCode;
import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.providers.SloInfo;
import com.jaltenor.fabric.authentication.providers.WebAuthResponse;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Util;

import java.util.Collections;
import java.util.Map;

public class LogoutMB extends BaseMB<LogoutMB.LogoutContext> {

    private static final Result OK = new Result("OK");

    @Override
    protected String[] tags() {
        return new String[]{"fabric"};
    }

    @Override
    protected LogoutContext newContext(final ApiRequest request, final ApiResponse response) {
        return new LogoutContext(request, response);
    }

    static class LogoutContext extends Context.BaseContext {

        public LogoutContext(final ApiRequest request, final ApiResponse response) {
            super(request, response);
        }

        @Override
        public void close() throws Exception {
        }
    }

    @Endpoint.webService(path = "logout", requireAuthentication = false)
    public Result logout() {
        // ssoCookie() is evaluated here as an argument, before deleteCookies runs below.
        final WebAuthResponse webAuthResponse = AuthenticationServices.instance().logout(ssoCookie(), context().request().unwrap(), context().response().unwrap());

        final SloInfo sloInfo = webAuthResponse.getSloInfo().orElse(null);
        deleteCookies(context().response().unwrap());

        // A missing SloInfo or an empty URL falls through to the local redirect. Otherwise the
        // returned Result carries the URL together with a callback that sets status OK.
        if (sloInfo != null && !Util.isEmpty(sloInfo.getUrl())) {
            return new Result("Redirect to the idp logout endpoint", sloInfo.getUrl(), () -> context().response().setStatus(StatusCode.OK.code()));
        } else {
            Util.safeExecution(() -> context().response().unwrap().sendRedirect("/"));
        }

        // The shared OK result is still returned after the redirect has been sent.
        return OK;
    }

    /**
     * If the k2SsoInfo cookie is missing, or its JSON value is not a Map, this yields an empty
     * map.
     */
    private Map<String, String> ssoCookie() {
        return CookieUtil.getCookie(context().request().unwrap(), "k2SsoInfo")
                .map(Json.get()::fromJson)
                .filter(Map.class::isInstance)
                .map(Map.class::cast)
                .orElse(Collections.emptyMap());
    }

}
