/*
 * Creates and checks compact HS256 session tokens. sign base64url-encodes a fixed header and the
 * JSON claims, joins them with a dot, and appends the HMAC of that text. verify splits the token,
 * checks the header's alg, and recomputes the HMAC over the first two parts exactly as received.
 * It then decodes the claims and checks exp. AuthenticationServices calls sign from createJwt and
 * verify from byJwt, both with SecurityDao's jwt key.
 */
package com.jaltenor.fabric.authentication;

import com.jaltenor.fabric.authentication.exceptions.FabricJwtException;
import com.jaltenor.fabric.authentication.exceptions.InvalidJWTException;
import com.jaltenor.fabric.common.Json;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

/**
 * Session tokens: compact JWTs signed with HMAC-SHA256 (HS256), with the claims as a JSON object.
 */
final class Jwt {

    /**
     * Encoded once when the class loads. verify checks only the alg entry, so any header whose alg
     * is HS256 is accepted.
     */
    private static final String HEADER = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));

    private Jwt() {
    }

    /**
     * The signed token of the claims.
     */
    static String sign(Map<String, Object> claims, byte[] key) {
        String body = HEADER + "." + encode(Json.get().toJson(claims).getBytes(StandardCharsets.UTF_8));
        return body + "." + encode(hmac(body, key));
    }

    /**
     * The claims of a token signed with the key whose "exp" (seconds since the epoch) has not
     * passed; throws {@link InvalidJWTException} otherwise.
     */
    static Map<String, Object> verify(String jwt, byte[] key) {
        // The -1 limit keeps trailing empty parts. So "a.b." splits into three parts with an empty
        // signature, which then fails the HMAC comparison instead of the count check.
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (parts.length != 3) throw new InvalidJWTException("Malformed session token");
        Map<String, Object> claims;
        try {
            Map<String, Object> header = Json.get().fromJson(decode(parts[0]), Map.class);
            if (header == null || !"HS256".equals(header.get("alg"))) throw new InvalidJWTException("Unsupported session token");
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            // MessageDigest.isEqual compares the signature bytes in constant time.
            if (!MessageDigest.isEqual(signature, hmac(parts[0] + "." + parts[1], key))) {
                throw new InvalidJWTException("Invalid session token signature");
            }
            claims = Json.get().fromJson(decode(parts[1]), Map.class);
        } catch (InvalidJWTException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new InvalidJWTException("Malformed session token");
        }
        // exp is in seconds and is scaled to milliseconds before the comparison, so a token whose
        // exp equals the current time is already expired. A missing or non-numeric exp is reported
        // as expired too.
        if (claims == null || !(claims.get("exp") instanceof Number exp) || exp.longValue() * 1000 <= System.currentTimeMillis()) {
            throw new InvalidJWTException("Session token expired");
        }
        return claims;
    }

    private static byte[] hmac(String data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // US_ASCII is enough here because the signed text contains only base64url characters
            // and the dot.
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new FabricJwtException("Cannot sign the session token", e);
        }
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }
}
