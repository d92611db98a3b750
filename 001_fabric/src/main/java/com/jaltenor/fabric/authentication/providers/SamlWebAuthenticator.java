package com.jaltenor.fabric.authentication.providers;

import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.AuthenticationServices;
import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.common.ini.Settings;
import com.onelogin.saml2.authn.AuthnRequest;
import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

/**
 * SAML 2.0 single sign-on for the web API, as a service provider of the identity provider that
 * the SAML settings file names (the onelogin.saml2.* properties: the SP's entity id and assertion
 * consumer URL, which is this server's /api/authenticate, the IdP's entity id, login and logout
 * URLs and certificate, signing options). A login request without a SAML response gets the IdP's
 * login URL with an AuthnRequest (HTTP-Redirect binding, signed when the settings ask for it); the
 * IdP posts the SAML response back, and a valid one logs in the user of its NameID with the roles
 * of the roles attribute. The NameID and session index are kept in the client's cookie for the
 * single logout. An API token logs in as with the server's authenticator.
 */
class SamlWebAuthenticator implements WebAuthenticatorTypes.WebAuthenticator {
    private static final Log log = Log.a(SamlWebAuthenticator.class);
    static final String AUTHENTICATOR = "saml";

    /**
     * The SAML settings of the server.
     */
    @Settings.section("saml")
    public static class SamlConfig extends Settings {
        @Settings.description("The SAML settings file (onelogin.saml2.* properties) used when [fabric] WEB_AUTHENTICATION_PROTOCOL=SAML")
        public String SAML_PROPERTIES_FILE = "${FABRIC_CONF}/saml.properties";

        @Settings.description("The assertion attribute that holds the user's roles")
        public String ROLES_ATTRIBUTE = "roles";

        public SamlConfig() {
        }
    }

    private final Supplier<String> settingsFile;

    SamlWebAuthenticator() {
        this(() -> config().SAML_PROPERTIES_FILE);
    }

    /**
     * @param settingsFile the path of the SAML settings file (${NAME} takes a system property or
     *                     environment variable)
     */
    SamlWebAuthenticator(Supplier<String> settingsFile) {
        this.settingsFile = settingsFile;
    }

    private static SamlConfig config() {
        return Configurator.load(SamlConfig.class);
    }

    /**
     * The SAML settings, read from the settings file each time so a changed file takes effect.
     */
    Saml2Settings settings() throws Exception {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(Util.dynamicString(settingsFile.get())))) {
            p.load(in);
        }
        Saml2Settings settings = new SettingsBuilder().fromProperties(p).build();
        List<String> errors = settings.checkSettings();
        if (!errors.isEmpty()) {
            throw new IllegalStateException("Invalid SAML settings: " + String.join(", ", errors));
        }
        return settings;
    }

    @Override
    public WebAuthResponse authenticate(HttpServletRequest request, HttpServletResponse response, Map<String, String> params) {
        if (!Util.isEmpty(params.get("apikey"))) {
            return new WebAuthResponse(AuthenticationServices.instance().byApikey(params.get("apikey")), null, null, null);
        }
        return Util.rte(() -> {
            Saml2Settings settings = settings();
            String samlResponse = request.getParameter("SAMLResponse");
            if (Util.isEmpty(samlResponse)) {
                AuthnRequest authn = new AuthnRequest(settings);
                String url = redirectUrl(settings, settings.getIdpSingleSignOnServiceUrl(), authn.getEncodedAuthnRequest(),
                        params.get("currLocation"), settings.getAuthnRequestsSigned());
                return new WebAuthResponse(null, new SsoInfo(url, appUrl(request, params.get("currLocation"))), null, null);
            }
            SamlResponse saml = new SamlResponse(settings, new HttpRequest(request.getRequestURL().toString(),
                    Map.of("SAMLResponse", List.of(samlResponse)), request.getQueryString()));
            if (!saml.isValid()) {
                log.warn("Rejected SAML response: {}", saml.getError());
                throw new AuthenticationException("Invalid SAML response: " + saml.getError());
            }
            Set<String> roles = new LinkedHashSet<>(saml.getAttributes().getOrDefault(config().ROLES_ATTRIBUTE, List.of()));
            AuthenticatedUser user = new AuthenticatedUser(saml.getNameId(), AUTHENTICATOR, AuthenticatedUser.AuthnType.SSO, roles, false);
            Map<String, String> props = new LinkedHashMap<>();
            props.put("nameId", saml.getNameId());
            props.put("nameIdFormat", saml.getNameIdFormat());
            props.put("sessionIndex", saml.getSessionIndex());
            return new WebAuthResponse(user, new SsoInfo(settings.getIdpSingleSignOnServiceUrl().toString(),
                    appUrl(request, request.getParameter("RelayState"))), null, props);
        });
    }

    /**
     * Sends the user to the IdP's logout URL with a LogoutRequest for the user's SSO session; a
     * logout message coming back from the IdP, or an IdP without a logout URL, ends nothing more.
     */
    @Override
    public WebAuthResponse logout(Map<String, String> ssoInfo, HttpServletRequest request, HttpServletResponse response) {
        if (request.getParameter("SAMLResponse") != null || request.getParameter("SAMLRequest") != null || Util.isEmpty(ssoInfo.get("nameId"))) {
            return WebAuthResponse.empty();
        }
        return Util.rte(() -> {
            Saml2Settings settings = settings();
            if (settings.getIdpSingleLogoutServiceUrl() == null) {
                return WebAuthResponse.empty();
            }
            LogoutRequest logout = new LogoutRequest(settings, null, ssoInfo.get("nameId"), ssoInfo.get("sessionIndex"), ssoInfo.get("nameIdFormat"));
            String url = redirectUrl(settings, settings.getIdpSingleLogoutServiceUrl(), logout.getEncodedLogoutRequest(), null,
                    settings.getLogoutRequestSigned());
            return new WebAuthResponse(null, null, new SloInfo(url), null);
        });
    }

    /**
     * The HTTP-Redirect binding URL carrying the encoded request, the relay state and, when signed,
     * the signature over them with the SP's key.
     */
    static String redirectUrl(Saml2Settings settings, URL target, String encodedRequest, String relayState, boolean signed) throws Exception {
        StringBuilder query = new StringBuilder("SAMLRequest=").append(encode(encodedRequest));
        if (!Util.isEmpty(relayState)) {
            query.append("&RelayState=").append(encode(relayState));
        }
        if (signed) {
            query.append("&SigAlg=").append(encode(settings.getSignatureAlgorithm()));
            byte[] signature = com.onelogin.saml2.util.Util.sign(query.toString(), settings.getSPkey(), settings.getSignatureAlgorithm());
            query.append("&Signature=").append(encode(com.onelogin.saml2.util.Util.base64encoder(signature)));
        }
        String url = target.toString();
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * The application URL to return to: the given one when it is a path or on this server's host,
     * else the root, so the login cannot send the user elsewhere.
     */
    static String appUrl(HttpServletRequest request, String location) {
        if (Util.isEmpty(location)) {
            return "/";
        }
        try {
            URI uri = URI.create(location);
            if (uri.getHost() == null ? location.startsWith("/") && !location.startsWith("//") : uri.getHost().equalsIgnoreCase(request.getServerName())) {
                return location;
            }
        } catch (IllegalArgumentException e) {
            log.debug("Not a URL: {}", location);
        }
        return "/";
    }
}
