/*
 * Once per class, the test makes an RSA key and a self-signed certificate for an IdP, writes
 * OneLogin settings in strict mode naming that IdP, and builds the authenticator from the settings
 * path. Requests are proxies that answer only a few methods. Responses are XML text with times
 * around now, signed with OneLogin's Util.addSign and Base64-encoded. singleSignOn goes through
 * redirect, login and logout in that order, and logout reuses the props returned by the login.
 */
package com.jaltenor.fabric.authentication.providers;

import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.exceptions.AuthenticationException;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;
import jakarta.servlet.http.HttpServletRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SAML single sign-on against an identity provider the test plays itself (a key and certificate
 * made at run time): the login redirect to the IdP, a signed SAML response that logs the user in
 * with the roles of its attribute, the single logout redirect, and a tampered response that is
 * rejected.
 */
class SamlWebAuthenticatorTest {
    /**
     * The same URL serves as the SP's consumer URL in the settings, as the request URL the proxy
     * reports, and as Destination and Recipient in the response; strict mode checks that they
     * agree.
     */
    private static final String ACS = "http://127.0.0.1/api/authenticate";
    private static PrivateKey idpKey;
    private static X509Certificate idpCert;
    private static SamlWebAuthenticator saml;

    @BeforeAll
    static void idp() throws Exception {
        // CertAndKeyGen and X500Name come from JDK-internal sun.security packages, so compiling
        // and running need those packages exported.
        CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256WithRSA");
        gen.generate(2048);
        idpKey = gen.getPrivateKey();
        // A self-signed certificate valid for 3600 seconds.
        idpCert = gen.getSelfCertificate(new X500Name("CN=test-idp"), 3600);
        Path file = Files.createTempFile("saml", ".properties");
        Files.writeString(file, String.join("\n",
                "onelogin.saml2.strict=true",
                "onelogin.saml2.sp.entityid=http://127.0.0.1/sp",
                "onelogin.saml2.sp.assertion_consumer_service.url=" + ACS,
                "onelogin.saml2.idp.entityid=http://idp.test/",
                "onelogin.saml2.idp.single_sign_on_service.url=http://idp.test/sso",
                "onelogin.saml2.idp.single_logout_service.url=http://idp.test/slo",
                "onelogin.saml2.idp.x509cert=" + Base64.getEncoder().encodeToString(idpCert.getEncoded())));
        // file::toString gives the authenticator the path text of the settings file.
        saml = new SamlWebAuthenticator(file::toString);
    }

    /**
     * Every other method returns null, so calling one with a primitive return type through this
     * proxy would throw a NullPointerException.
     */
    private static HttpServletRequest request(Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(SamlWebAuthenticatorTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> params.get((String) args[0]);
                    case "getRequestURL" -> new StringBuffer(ACS);
                    case "getServerName" -> "127.0.0.1";
                    default -> null;
                });
    }

    /**
     * A SAML response of the IdP for alice with roles r1 and r2, signed with the IdP's key.
     */
    private static String response(boolean tamper) throws Exception {
        // A single Instant keeps all times consistent: IssueInstant is now, NotBefore is now minus
        // 60 s, and NotOnOrAfter is now plus 300 s. The placeholders are replaced as plain text,
        // so these words must not occur anywhere else in the XML.
        Instant now = Instant.now();
        String xml = ("<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_r1\" Version=\"2.0\" IssueInstant=\"NOW\" Destination=\"ACS\"><saml:Issuer>http://idp.test/</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_a1\" Version=\"2.0\" IssueInstant=\"NOW\"><saml:Issuer>http://idp.test/</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">alice</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"><saml:SubjectConfirmationData NotOnOrAfter=\"LATER\" Recipient=\"ACS\"/>"
                + "</saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\"BEFORE\" NotOnOrAfter=\"LATER\"><saml:AudienceRestriction>"
                + "<saml:Audience>http://127.0.0.1/sp</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"NOW\" SessionIndex=\"_s1\"><saml:AuthnContext><saml:AuthnContextClassRef>"
                + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement><saml:Attribute Name=\"roles\"><saml:AttributeValue>r1</saml:AttributeValue>"
                + "<saml:AttributeValue>r2</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>")
                .replace("NOW", now.toString()).replace("LATER", now.plusSeconds(300).toString())
                .replace("BEFORE", now.minusSeconds(60).toString()).replace("ACS", ACS);
        // Signs the parsed document with RSA-SHA256 using the IdP key and certificate, and returns
        // it as text.
        String signed = Util.addSign(Util.loadXML(xml), idpKey, idpCert, Constants.RSA_SHA256);
        if (tamper) {
            // Changed after signing, so the signature no longer matches the content.
            signed = signed.replace(">alice<", ">mallory<");
        }
        return Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void singleSignOn() throws Exception {
        // With no SAMLResponse parameter, the call answers with a redirect to the IdP and no user.
        WebAuthResponse redirect = saml.authenticate(request(Map.of()), null, Map.of("currLocation", "/app/"));
        assertTrue(redirect.getAuthUser().isEmpty());
        String url = redirect.getSsoInfo().orElseThrow().getSsoUrl();
        // RelayState carries currLocation URL-encoded: "/app/" becomes "%2Fapp%2F".
        assertTrue(url.startsWith("http://idp.test/sso?SAMLRequest=") && url.endsWith("&RelayState=%2Fapp%2F"), url);

        WebAuthResponse login = saml.authenticate(request(Map.of("SAMLResponse", response(false), "RelayState", "/app/")), null, Map.of());
        AuthenticatedUser user = login.getAuthUser().orElseThrow();
        assertEquals("alice", user.name());
        assertEquals(AuthenticatedUser.AuthnType.SSO, user.getAuthnType());
        // The roles come from the values of the roles attribute, r1 and r2, in document order.
        assertEquals("[r1, r2]", user.roles().toString());
        assertEquals("/app/", login.getSsoInfo().orElseThrow().getFabricAppUrl());
        // The SessionIndex of the AuthnStatement is kept in props, and logout is given those
        // props.
        assertEquals("_s1", login.getProps().get("sessionIndex"));

        WebAuthResponse logout = saml.logout(login.getProps(), request(Map.of()), null);
        assertTrue(logout.getSloInfo().orElseThrow().getUrl().startsWith("http://idp.test/slo?SAMLRequest="));
    }

    @Test
    void rules() throws Exception {
        // The changed NameID fails signature validation and throws AuthenticationException.
        assertThrows(AuthenticationException.class,
                () -> saml.authenticate(request(Map.of("SAMLResponse", response(true))), null, Map.of()));
        // the return URL stays on this server
        assertEquals("/", saml.authenticate(request(Map.of()), null, Map.of("currLocation", "http://evil.test/")).getSsoInfo().orElseThrow().getFabricAppUrl());
        // a logout message coming back from the IdP ends nothing more
        assertTrue(saml.logout(Map.of("nameId", "alice"), request(Map.of("SAMLResponse", "x")), null).getSloInfo().isEmpty());
    }
}
