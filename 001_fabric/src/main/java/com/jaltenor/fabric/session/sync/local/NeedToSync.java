/*
 * Decides whether a sync candidate must be synced, using rules in a fixed order. The static check
 * delegates to one shared instance. The candidate supplies the facts and may query the database
 * for them.
 */
package com.jaltenor.fabric.session.sync.local;

import com.jaltenor.cdbms.lut.SyncProperties;
import com.jaltenor.cdbms.sync.SyncMode;

import java.sql.SQLException;

public class NeedToSync {

    NeedToSync() {
        // singleton
    }

    private static final NeedToSync instance = new NeedToSync();

    static public boolean check(Candidate candidate) throws InterruptedException, ReflectiveOperationException, SQLException {
        return instance.test(candidate);
    }

    public boolean test(Candidate candidate) throws ReflectiveOperationException, InterruptedException, SQLException {

        if (candidate.syncMethod() == SyncProperties.SyncMethod.DecisionFunction) {
            // Under DecisionFunction the function's answer is final, so even FORCE mode and schema
            // changes are not consulted.
            return candidate.execDecisionFunction();
        }

        if (candidate.syncMode() == SyncMode.FORCE)
            return true;

        // Because of short-circuit evaluation, the candidate's interval check is called only when
        // the method is TimeInterval. Otherwise the decision falls through to the schema-change
        // test.
        if (isTimeIntervalPassed(candidate))
            return true;

        return candidate.isSchemaChanged();
    }

    private boolean isTimeIntervalPassed(Candidate candidate) throws SQLException {
        return candidate.syncMethod() == SyncProperties.SyncMethod.TimeInterval
                && candidate.isTimeIntervalPassed();
    }

    interface Candidate {
        SyncProperties.SyncMethod syncMethod();

        boolean execDecisionFunction() throws InterruptedException, ReflectiveOperationException;

        SyncMode syncMode();

        boolean isTimeIntervalPassed() throws SQLException;

        boolean isSchemaChanged() throws SQLException;
    }
}
