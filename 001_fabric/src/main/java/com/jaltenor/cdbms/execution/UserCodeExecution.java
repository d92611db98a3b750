package com.jaltenor.cdbms.execution;

import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.session.Session;

/**
 * Runs one LU user function (an event handler or a GETF function) as an execution.
 */
public class UserCodeExecution extends Execution<UserCodeExecution.UserCodeExecutionInput, Object> {

    public static UserCodeExecution create() {
        return new UserCodeExecution();
    }

    @Override
    protected Object process(UserCodeExecutionInput input) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    protected String description(UserCodeExecutionInput input) {
        throw new UnsupportedOperationException("gap");
    }

    /** The function to run and its arguments. */
    public static class UserCodeExecutionInput extends ExecutionInput {
        private final FunctionDef function;
        private final Object[] args;

        public UserCodeExecutionInput(Session session, LUType luType, FunctionDef function, Object[] args) {
            super(session, luType);
            this.function = function;
            this.args = args;
        }

        public FunctionDef function() {
            return function;
        }

        public Object[] args() {
            return args;
        }
    }
}
