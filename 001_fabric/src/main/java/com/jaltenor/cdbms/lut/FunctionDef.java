package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.execution.Execution;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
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
    /** The class in the LU's jar and the name of its static method behind the function. */
    public final String className;
    public final String methodName;
    private Method method;

    public FunctionDef(String name, String className, String methodName, FunctionTypes type, String category) {
        this.name = new Label(name);
        this.className = className;
        this.methodName = methodName;
        this.functionType = type;
        this.category = new Label(category);
        this.language = new Label("Java");
        this.functionLevel = new Label("LU");
    }

    /** Finds the function's public static method in the LU's classes; fails when it is missing or ambiguous. */
    public void resolve(ClassLoader classes) throws ReflectiveOperationException {
        List<Method> found = Arrays.stream(Class.forName(className, true, classes).getMethods())
                .filter(m -> m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())).toList();
        if (found.size() != 1) {
            throw new NoSuchMethodException(String.format("Function %s: %s public static methods named %s in %s", name, found.size(), methodName, className));
        }
        method = found.get(0);
    }

    /** Calls the function with its arguments in order, as the current function of the execution (if any). */
    public Object invoke(Execution<?, ?> execution, Object[] args) throws Exception {
        if (execution != null) {
            functionContextAdd(execution);
        }
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        } finally {
            if (execution != null) {
                functionContextRemove();
            }
        }
    }

    /** Makes the execution the current one of the thread's functions. */
    public static void functionContextAdd(Execution<?, ?> execution) {
        functionContext.get().push(execution);
    }

    /** The execution of the function or actor running on this thread, or null. */
    public static Execution<?, ?> currentExecution() {
        Deque<Execution<?, ?>> stack = functionContext.get();
        Execution<?, ?> current = stack.peek();
        if (current == null) {
            functionContext.remove();
        }
        return current;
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

    /** Calls the function with arguments matched to its parameters by name (the jar is compiled with -parameters); a missing one is null. */
    public Object invokeFromMap(Object target, Map<String, Object> args) throws Exception {
        Parameter[] params = method.getParameters();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = args.get(params[i].getName());
        }
        try {
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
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
        /** Called from code, flows and triggers. */
        REGULAR,
        /** Also registered as an SQL function on the LU's micro-DBs. */
        DB_FUNCTION,
        WEBSERVICE
    }
}
