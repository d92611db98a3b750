package com.jaltenor.fabric.fips;

import java.util.List;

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

    public static List<FipsValidationStep> validate() {
        throw new UnsupportedOperationException("gap");
    }
}
