/*
 * Tests interface connections in one of three modes, chosen from the flattened statement
 * parameters: an interface built on the fly from the parameters, a single interface named by
 * DbInterface or Interface, or all interfaces, optionally filtered by type and active state. Each
 * test runs on its own thread as a FutureTask, which returns the Throwable it caught, or null on
 * success. The caller waits up to the timeout and turns each outcome into a six-column row: name,
 * type, environment, active, passed, error message. In all-interfaces mode, every active test is
 * started before any wait begins, and all the waits share one deadline. The DEPLOY permission
 * check runs before any parameter is read.
 */
package com.jaltenor.fabric.session.command;

import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.InterfacesUtils;
import com.jaltenor.cdbms.lut.InterfacesList;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.parser.statement.prepared.CommandDefinition;
import com.jaltenor.fabric.parser.statement.prepared.StatementParams;
import com.jaltenor.fabric.parser.statement.prepared.StatementParamsFrame;
import com.jaltenor.fabric.session.FabricSession;
import com.jaltenor.fabric.session.command.core.FabricCommand;
import com.jaltenor.fabric.session.command.core.SimpleFabricCommand;
import com.jaltenor.fabric.session.command.result.FabricResult;
import com.jaltenor.fabric.session.security.PermissionVerifier;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class TestConnectionCommand extends SimpleFabricCommand<CommandDefinition.TEST_CONNECTION> {
    private static final Log log = Log.a(TestConnectionCommand.class);

    /**
     * Parallel to columnsTypes; every row builder below must produce six values in this same
     * order.
     */
    private static final String[] columnsNames = {"interface", "type", "environment", "active", "passed", "error_message"};
    private static final Type[] columnsTypes = {String.class, String.class, String.class, Boolean.class, Boolean.class, String.class};


    public TestConnectionCommand() {
        super(columnsNames, columnsTypes);
    }

    @Override
    protected Iterable<Object[]> simpleExecute(final FabricSession session, final StatementParams<CommandDefinition.TEST_CONNECTION> args) throws Exception {
        final List<StatementParamsFrame<CommandDefinition.TEST_CONNECTION>> params = args.params();
        // Runs before any interface is built or contacted, so the permission check comes ahead of
        // all connection attempts.
        PermissionVerifier.verifyUserPermissions(session, PermissionActions.DEPLOY, "", "");

        Map<String, String> m = FabricCommand.flatNameValue(params);
        // The value is in seconds. The next line turns 5 into 5000 ms, and any value of 0 or less
        // into Integer.MAX_VALUE ms (about 24.8 days), which makes the wait effectively unbounded.
        Long timeout = ParamConvertor.toInteger(m.get("timeout"));
        // timeout is given in seconds and used in milliseconds
        timeout = timeout <= 0 ? Integer.MAX_VALUE : timeout * 1000;

        // The on-the-fly check comes first, so it wins even when an Interface or DbInterface key
        // is also present; with neither, every interface is tested.
        if (InterfacesUtils.isInterfaceOnTheFly(m)) {
            //TEST ON THE FLY
            return testOnTheFlyInterface(m, timeout);
        } else if (m.containsKey("DbInterface") || m.containsKey("Interface")) {
            //INTERFACE NAME
            return testInterfaceByName(m, session, timeout);
        } else {
            //TEST ALL
            return testAllInterfaces(session, m, timeout);
        }
    }

    /**
     * The built interface is tested with closeAfterTest set to true, so the test thread closes it
     * when done. Its environment is reported as "Not relevant" and its active column as false.
     */
    private Iterable<Object[]> testOnTheFlyInterface(Map<String, String> m, long timeout) throws Exception {
        FabricInterface iface = InterfacesUtils.buildInterfaceOnTheFly(m);

        // When the parameters cannot produce an interface, a single failure row is returned and no
        // thread is started.
        if (iface == null) {
            return FabricResult.simple(columnsNames, columnsTypes, Collections.singleton(new Object[]{"Unknown", "Unknown", "Not relevant", false, false, "Failed to build interface"}));
        }

        String n = iface.getName();
        String typeName = iface.getInterfaceTypeName();
        List<Object[]> rows = new ArrayList<>(1);

        AsyncTestResult res = doTestInterface(iface, true);
        try {
            // get returns null on success or the Throwable that was caught. On timeout the row
            // says "Timed out"; the future is not cancelled, so the test thread may still finish
            // later.
            Throwable t = res.future.get(timeout, TimeUnit.MILLISECONDS);
            rows.add(row(n, typeName, "Not relevant", t, false));
            return rows;
        } catch (TimeoutException to) {
            rows.add(timedOutRow(n, typeName, "Not relevant", false));
            return rows;
        }
    }

    private Iterable<Object[]> testInterfaceByName(Map<String, String> m, FabricSession session, long timeout) throws Exception {
        String env = session.environment();
        // When both keys are given, DbInterface takes precedence.
        String ifaceName = m.containsKey("DbInterface") ? m.get("DbInterface") : m.get("Interface");

        Optional<InterfacesList.InterfaceDetails> details = InterfacesList.getInstance().getByName(ifaceName);

        // An unknown name gives one "does not exist" row rather than an exception.
        if (!details.isPresent()) {
            return notFound(ifaceName, env);
        }

        List<Object[]> rows = new ArrayList<>(1);

        // Only an interface that is active in the session's environment is contacted; an inactive
        // one gets an explanatory row without any connection attempt.
        if (details.get().isActive(env)) {
            // This interface comes from the manager, so it is tested with closeAfterTest set to
            // false and left open.
            FabricInterface iface = InterfacesManager.getInstance().getTypedInterface(ifaceName, env);
            AsyncTestResult res = doTestInterface(iface, false);
            try {
                Throwable t = res.future.get(timeout, TimeUnit.MILLISECONDS);
                rows.add(row(iface.getName(), iface.getInterfaceTypeName(), env, t, true));
                return rows;
            } catch (TimeoutException to) {
                rows.add(timedOutRow(iface.getName(), iface.getInterfaceTypeName(), env, true));
                return rows;
            }
        } else {
            rows.add(new Object[]{details.get().getName(), details.get().getInterfaceTypeName(), env, false,
                    false, "This interface is not active in this environment"});

            return rows;
        }
    }

    private Iterable<Object[]> testAllInterfaces(FabricSession session, Map<String, String> m, long timeout) throws Exception {
        String env = session.environment();
        String typeFilter = m.get("filter");
        // The flag has three states: null when the key is absent, which means no filtering;
        // otherwise the parameter converted to a boolean.
        Boolean activeFilter = m.containsKey("active") ? ParamConvertor.toBool(m.get("active")) : null;

        List<InterfacesList.InterfaceDetails> ifacesDetails;

        if (Util.isEmpty(typeFilter)) {
            ifacesDetails = InterfacesList.getInstance().getAllInterfaces();
        } else {
            // The filter is a comma-separated list: "a,b" becomes ["a", "b"]. Parts are not
            // trimmed, so "a, b" yields " b".
            ifacesDetails = InterfacesList.getInstance().getByFilters(Arrays.stream(typeFilter.split(",")).collect(Collectors.toList()));
        }

        if (activeFilter != null) {
            // Keeps only the interfaces whose active state in this environment equals the
            // requested flag.
            ifacesDetails = ifacesDetails.stream().filter(i -> i.isActive(env) == activeFilter).collect(Collectors.toList());
        }

        List<Object[]> rows = new ArrayList<>(ifacesDetails.size());

        List<AsyncTestResult> asyncResults = new ArrayList<>();

        // Every active test is started here, before any waiting, so the tests run concurrently.
        // Rows for inactive interfaces are added at once, so they come before all tested rows in
        // the output.
        ifacesDetails.stream().forEach(i -> {
            if (i.isActive(env)) {
                AsyncTestResult res = doTestInterface(InterfacesManager.getInstance().getInterface(i.getName(), env), false);
                asyncResults.add(res);
            } else {
                rows.add(
                        notActiveRow(i.getName(), i.getInterfaceTypeName(), env)
                );
            }
        });

        // One deadline covers all waits, so the total wait is bounded by the timeout rather than
        // multiplied by it. For example, with a 10000 ms timeout, if the first test takes 7 s, the
        // second gets at most 3 s.
        long deadLine = Time.now() + timeout;
        for (AsyncTestResult res : asyncResults) {
            final long timeLeft = deadLine - Time.now();

            // Once the deadline has passed, there is no further waiting: tests that already
            // finished report their real result through a get that returns immediately, and the
            // rest are reported as timed out.
            if (timeLeft <= 0) {
                if (!res.future.isDone()) {
                    rows.add(
                            timedOutRow(res.iface.getName(), res.iface.getInterfaceTypeName(), env, true));
                } else {
                    Throwable t = res.future.get();
                    rows.add(
                            row(res.iface.getName(), res.iface.getInterfaceTypeName(), env, t, true));
                }
                continue;
            }

            try {
                Throwable t = res.future.get(timeLeft, TimeUnit.MILLISECONDS);
                rows.add(
                        row(res.iface.getName(), res.iface.getInterfaceTypeName(), env, t, true));
            } catch (TimeoutException t) {
                rows.add(
                        timedOutRow(res.iface.getName(), res.iface.getInterfaceTypeName(), env, true));
            }
        }
        return rows;
    }

    /**
     * The enabled argument fills the active column; passed is always false for a timeout.
     */
    private static Object[] timedOutRow(String name, String typeName, String env, boolean enabled) {
        return new Object[]{name, typeName, env, enabled, false, "Timed out"};
    }

    private static Object[] notActiveRow(String name, String typeName, String env) {
        return new Object[]{name, typeName, env, false, false, "This interface is not active in this environment"};
    }

    private static Object[] row(String name, String typeName, String env, Throwable exception, boolean enabled) {
        // Passed is true exactly when no Throwable was returned. The message column is empty on
        // success; on failure, Util.def chooses between the exception's message and its toString.
        return new Object[]{name, typeName, env, enabled, exception == null, exception == null ? "" : Util.def(exception.getMessage(), exception.toString())};
    }

    private static Iterable<Object[]> notFound(String name, String env) {
        return FabricResult.simple(columnsNames, columnsTypes, Collections.singleton(new Object[]{
                name, "Unknown", env, false, false, "This interface does not exist in this environment"}));
    }

    /**
     * Util.thread receives the task and the future is returned at once; callers wait on it with
     * get.
     */
    private static FutureTask<Throwable> async(Callable<Throwable> callable) {
        FutureTask<Throwable> future = new FutureTask<>(callable);
        Util.thread(future);
        return future;
    }

    /**
     * The holder keeps the interface next to its future, so callers can label each row after the
     * wait.
     */
    private static AsyncTestResult doTestInterface(FabricInterface iface, boolean closeAfterTest) {
        AsyncTestResult res = new AsyncTestResult(iface);

        FutureTask<Throwable> f = async(() -> {
            Throwable exc = null;

            try {
                log.info("Start test connection for " + iface.getName());
                // The certificate is registered before any connection attempt.
                iface.registerCertificate(true);

                // Retrying happens only when the interface has a certificate. The count rises
                // before each attempt, and a certificate failure is retried while the count is at
                // most 3. That gives up to four attempts, with three one-second sleeps between
                // them: on the fourth failure the count is 4 and the exception is rethrown. A
                // failure not related to certificates is rethrown at once.
                if (!Util.isEmpty(iface.getCertificate())) {
                    // retry while the failure is certificate related
                    int executionsCount = 0;
                    int maxRetries = 3;
                    while (executionsCount <= maxRetries) {
                        executionsCount++;
                        try {
                            iface.testConnection();
                            break;
                        } catch (Throwable ex) {
                            if (isCertificateException(ex) && executionsCount <= maxRetries) {
                                Thread.sleep(1000);
                            } else {
                                throw ex;
                            }
                        }
                    }
                } else {
                    iface.testConnection();
                }
            } catch (Throwable ex) {
                // Every Throwable is logged and returned rather than thrown, so the future always
                // completes normally and callers tell success from failure by a null result.
                log.error(String.format("Test connection for interface %s failed", iface.getName()), ex);
                exc = ex;
            } finally {
                // Only on-the-fly interfaces are closed; managed interfaces stay open after the
                // test.
                if (closeAfterTest) {
                    Util.safeClose(iface);
                }
            }

            return exc;
        });

        res.future = f;
        return res;
    }

    /**
     * Walks the cause chain and returns true when any message contains "certificate", ignoring
     * case; causes with no message are skipped.
     */
    private static boolean isCertificateException(Throwable ex){
        Throwable cause = ex;
        do {
            if(cause == null){
                return false;
            }

            if(cause.getMessage() != null
                    && cause.getMessage().toLowerCase().contains("certificate")) {
                return true;
            }
            cause = cause.getCause();
        } while (cause != null);

        return false;
    }

    /**
     * The future is set by doTestInterface right after construction, before the holder is returned
     * to any caller.
     */
    private static class AsyncTestResult {
        FutureTask<Throwable> future = null;
        FabricInterface iface;

        AsyncTestResult(FabricInterface iface) {
            this.iface = iface;
        }
    }
}
