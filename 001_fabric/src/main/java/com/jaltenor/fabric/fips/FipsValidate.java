package com.jaltenor.fabric.fips;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Checks whether the running JVM and its security providers meet FIPS requirements, one result
 * per check.
 */
public class FipsValidate {

    private FipsValidate() {
    }

    /**
     * Whether a check passed.
     */
    public enum State {
        PASSED,
        FAILED
    }

    /**
     * The outcome of one check: its name, a result text and the state.
     */
    public static class FipsValidationStep {
        private final String check;
        private final String result;
        private final State state;

        public FipsValidationStep(String check, String result, State state) {
            this.check = check;
            this.result = result;
            this.state = state;
        }

        public String getCheck() {
            return check;
        }

        public String getResult() {
            return result;
        }

        public State getState() {
            return state;
        }
    }

    /**
     * Three checks: a FIPS security provider is installed, the approved algorithms the server
     * uses (SHA-256, HmacSHA256, AES/GCM) are available, and a non-approved one (MD5) is refused.
     */
    public static List<FipsValidationStep> validate() {
        List<FipsValidationStep> steps = new ArrayList<>();
        List<String> providers = Arrays.stream(Security.getProviders()).map(Provider::getName).toList();
        Optional<String> fips = providers.stream().filter(n -> n.toUpperCase().contains("FIPS")).findFirst();
        steps.add(new FipsValidationStep("FIPS provider", fips.orElse("none of " + providers), fips.isPresent() ? State.PASSED : State.FAILED));

        List<String> missing = new ArrayList<>();
        if (!available(() -> MessageDigest.getInstance("SHA-256"))) missing.add("SHA-256");
        if (!available(() -> Mac.getInstance("HmacSHA256"))) missing.add("HmacSHA256");
        if (!available(() -> Cipher.getInstance("AES/GCM/NoPadding"))) missing.add("AES/GCM/NoPadding");
        steps.add(new FipsValidationStep("Approved algorithms", missing.isEmpty() ? "available" : "missing " + missing,
                missing.isEmpty() ? State.PASSED : State.FAILED));

        boolean md5 = available(() -> MessageDigest.getInstance("MD5"));
        steps.add(new FipsValidationStep("Non-approved algorithms", md5 ? "MD5 is available" : "MD5 is refused",
                md5 ? State.FAILED : State.PASSED));
        return steps;
    }

    private interface Lookup {
        Object get() throws GeneralSecurityException;
    }

    private static boolean available(Lookup lookup) {
        try {
            return lookup.get() != null;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
