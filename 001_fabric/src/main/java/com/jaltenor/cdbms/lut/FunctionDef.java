package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.execution.Execution;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * An LU function: the Java method behind it, its declared outputs and its kind. The execution a
 * function runs in is kept per thread while it runs.
 */
public class FunctionDef {

    private static final ThreadLocal<Deque<Execution<?, ?>>> functionContext = ThreadLocal.withInitial(ArrayDeque::new);

    public Label name;
    public Label category;
    public Label language;
    public Label functionLevel;
    public String desc;
    public String scope;
    public FunctionTypes functionType;
    public FunctionParams outputParams = new FunctionParams();
    private Method method;

    /** Makes the execution the current one of the thread's functions. */
    public static void functionContextAdd(Execution<?, ?> execution) {
        functionContext.get().push(execution);
    }

    /** Restores the thread's previous function execution. */
    public static void functionContextRemove() {
        Deque<Execution<?, ?>> stack = functionContext.get();
        stack.poll();
        if (stack.isEmpty()) {
            functionContext.remove();
        }
    }

    public Label getName() {
        return name;
    }

    public Label getCategory() {
        return category;
    }

    public Label getLanguage() {
        return language;
    }

    public Label getFunctionLevel() {
        return functionLevel;
    }

    public String getDesc() {
        return desc;
    }

    public Method getMethod() {
        return method;
    }

    public FunctionTypes getFunctionTypeValue() {
        return functionType;
    }

    /** Calls the function with arguments matched to its parameters by name. */
    public Object invokeFromMap(Object target, Map<String, Object> args) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    /** A named attribute of a function (its name, category, language or level). */
    public static class Label {
        public final String value;

        public Label(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** The kinds of LU functions. */
    public enum FunctionTypes {
        WEBSERVICE
    }
}
