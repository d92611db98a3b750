package com.jaltenor.cdbms.execution;

import com.jaltenor.cdbms.lut.FunctionDef;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.session.Session;

/**
 * Runs one LU user function (an event handler or a GETF function) as an execution.
 */
public class UserCodeExecution extends Execution<UserCodeExecution.UserCodeExecutionInput, Object> {

    public static UserCodeExecution create() {
        return new UserCodeExecution();
    }

    /**
     * Calls the function with the arguments converted to its parameter types (null stays null),
     * as the current function execution of the thread; the task ends with the call, so one
     * execution can run several functions in turn.
     */
    @Override
    protected Object process(UserCodeExecutionInput input) throws Exception {
        try {
            Class<?>[] types = input.function().getMethod().getParameterTypes();
            Object[] given = input.args() == null ? new Object[0] : input.args();
            if (given.length != types.length) {
                throw new IllegalArgumentException(String.format("Function %s takes %d arguments, %d given",
                        input.function().getName(), types.length, given.length));
            }
            Object[] args = new Object[given.length];
            for (int i = 0; i < given.length; i++) {
                args[i] = given[i] == null || types[i].isInstance(given[i]) ? given[i] : ParamConvertor.toObject(given[i], types[i]);
            }
            return input.function().invoke(this, args);
        } finally {
            context().end();
        }
    }

    @Override
    protected String description(UserCodeExecutionInput input) {
        return String.format("%s.%s", input.luType().luName, input.function().getName());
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
