/*
 * Exposes the unauthenticated POST authenticate web service, which logs a browser in or out and
 * maintains its session cookies. A logout request deletes the cookies. An existing jwt cookie is
 * validated and, unless queryOnly is set, reissued. Otherwise AuthenticationServices authenticates
 * the request from the API key, username, password and current location, and returns a user, SSO
 * info or nothing. Errors map to 401 or 500, and cookies are cleared for rejected tokens and most
 * other failures.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.ApiResponse;
import com.jaltenor.fabric.api.ApiServletException;
import com.jaltenor.fabric.api.BaseMB;
import com.jaltenor.fabric.api.CookieUtil;
import com.jaltenor.fabric.api.StatusCode;
import com.jaltenor.fabric.api.context.Context;
import com.jaltenor.fabric.api.endpoint.Endpoint;
import com.jaltenor.fabric.api.request.ApiRequest;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.jaltenor.fabric.authentication.exceptions.ExternalAuthenticationException;
import com.jaltenor.fabric.authentication.exceptions.FabricJwtException;
import com.jaltenor.fabric.authentication.exceptions.InvalidJWTException;
import com.jaltenor.fabric.authentication.exceptions.NoCredentialsException;
import com.jaltenor.fabric.authentication.providers.SsoInfo;
import com.jaltenor.fabric.authentication.providers.WebAuthResponse;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Optional;

public class AuthenticationMB extends BaseMB<AuthenticationMB.AuthContext> {

    /**
     * The single Result instance returned for every successful outcome.
     */
    private static final Result OK = new Result("OK");

    /**
     * Adds nothing to the base context; close is empty because there is no per-request resource to
     * release.
     */
    static class AuthContext extends Context.BaseContext {

        AuthContext(ApiRequest request, ApiResponse response) {
            super(request, response);
        }

        @Override
        public void close() throws Exception {

        }
    }

    protected final static Log logger = Log.a(AuthenticationMB.class);

    private void createCookies(String jwt, AuthenticatedUser au, WebAuthResponse authResponse) {
        // Every cookie except k2SsoInfo shares this expiry, which comes from the service's token
        // lifetime for this user.
        Date expiry = AuthenticationServices.instance().jwtExpire(au);
        CookieUtil.addCookie(
                CookieUtil.builder("jwt", jwt).expiry(expiry).httpOnly(true), context());

        if (au.getAuthnType().isExternal()) {
            CookieUtil.addCookie(
                    CookieUtil.builder("authType", "external").expiry(expiry).httpOnly(false), context());
        }
        if (au.getAuthnType().isUseCredentials()) {
            CookieUtil.addCookie(
                    CookieUtil.builder("useLoginPage", String.valueOf(true)).expiry(expiry).httpOnly(false), context());
        }
        // Only set when an SSO login produced the response, and unlike the others it is given no
        // expiry. It stores the response's props serialized as JSON.
        if (authResponse.getSsoInfo().isPresent()) {
            CookieUtil.addCookie(
                    CookieUtil.builder("k2SsoInfo", Json.get().toJson(authResponse.getProps())).httpOnly(false), context());
        }
    }

    @Endpoint.webService(path = "authenticate", verb = Endpoint.MethodType.POST, produce = {Endpoint.Produce.XML, Endpoint.Produce.JSON, Endpoint.Produce.CSV}, requireAuthentication = false)
    public Result authenticate(
            @Endpoint.param(name = "apikey", description = "apikey for fabric") String apikey,
      @Endpoint.param(name = "username", description = "username credentials to user name") String username,
      @Endpoint.param(name = "password", description = "password credentials to user name") String password,
      @Endpoint.param(name = "logout", description = "logout") String logout,
      @Endpoint.param(name = "currLocation", description = "Current url location") String currLocation,
      @Endpoint.param(name = "queryOnly", description = "Check if authenticated without extending the jwt") boolean queryOnly) {
      try {
          // Logout is checked before any token or credential handling, so it needs neither.
          if(Util.eq(logout, "true")) {
              deleteCookies(context().response().unwrap());
              return OK;
          }

          String cookieJwt = context().request().cookieJwt();
          // A present cookie takes priority over any submitted credentials. A bad token surfacing
          // as FabricJwtException or InvalidJWTException lands in the handler that clears cookies.
          if (!Util.isEmpty(cookieJwt)) {
              AuthenticatedUser au = AuthenticationServices.instance().byJwt(cookieJwt);
              // queryOnly lets a client check login state without extending the token. Otherwise a
              // fresh jwt is minted and the cookies rewritten; the empty response means no SSO
              // cookie is added.
              if (!queryOnly) {
                  createCookies(AuthenticationServices.instance().createJwt(au), au, WebAuthResponse.empty());
              }
              return OK;
          }
          WebAuthResponse response = AuthenticationServices.instance().
                  byWebRequest(context().request().unwrap(), context().response().unwrap(), Util.map(
                          "apikey", apikey,
                          "username", username,
                          "password", password,
                          "currLocation", currLocation));

          final Optional<AuthenticatedUser> auOpt = response.getAuthUser();
          final Optional<SsoInfo> siOpt = response.getSsoInfo();

          if (auOpt.isPresent()) {
              AuthenticatedUser au = auOpt.get();
              String jwt;
              // The API-key overload returns an Optional, and an empty one becomes a null jwt
              // before createCookies runs.
              if (apikey != null) {
                  jwt = AuthenticationServices.instance().createJwt(au, apikey).orElse(null);
              } else {
                  jwt = AuthenticationServices.instance().createJwt(au);
              }
              createCookies(jwt, au, response);
              // Runs after the cookies are written, so an SSO login redirects to the app URL with
              // the new token already set.
              response.getSsoInfo().ifPresent(o -> Util.rte(() -> context().response().unwrap().sendRedirect(o.getFabricAppUrl())));
              return OK;
          } else if (siOpt.isPresent()) {
              // No user but SSO info means the identity provider must be visited first. The Result
              // carries the SSO URL and a callback that sets the status to 401.
              return new Result("Redirecting to idp login endpoint", siOpt.get().getSsoUrl(), () -> context().response().setStatus(StatusCode.UNAUTHORIZED.code()));
          } else {
              throw new NoCredentialsException();
          }
      } catch (NoCredentialsException e) {
            context().response().setStatus(StatusCode.UNAUTHORIZED.code());
            return null;
      } catch (FabricJwtException | InvalidJWTException e) {
          deleteCookies(context().response().unwrap());
          return new Result("Invalid JWT", "/", () -> context().response().setStatus(StatusCode.UNAUTHORIZED.code()));
      } catch (Exception e) {
          logger.error(e);
          audit(context().request(), username, null, e.getMessage(), Util.map());
          // An AuthenticationException keeps its own status code when it is non-zero, falls back
          // to 401, and leaves the cookies in place.
          if (e instanceof final AuthenticationException ae) {
              throw new ApiServletException("Authentication Failed", ae.code() !=0 ? ae.code() : StatusCode.UNAUTHORIZED.code());
          } else if(e instanceof ExternalAuthenticationException) {
              Util.rte(() -> context().response().unwrap().sendRedirect(File.separator+ Paths.get("static", "authError.html")));
          }
          deleteCookies(context().response().unwrap());
          throw new ApiServletException("Authentication Failed", StatusCode.INTERNAL_SERVER_ERROR.code());
      }
    }

    @Override
    protected String[] tags() {
        return new String[]{"fabric"};
    }

    /**
     * Supplies the AuthContext type this bean is parameterized with, one per request and response
     * pair.
     */
    @Override
    protected AuthContext newContext(ApiRequest request, ApiResponse response) {
        return new AuthContext(request, response);
    }
}
