package com.jaltenor.fabric.debug.implementation;

import com.jaltenor.fabric.debug.ProbeType;

import java.util.Collection;
import java.util.Iterator;

/**
 * The node's debug sessions: their probes, the messages the probes produce and the paused
 * breakpoints that can be resumed or stepped.
 */
public class DebugCommands {

    /**
     * The subcommands of the DEBUG command.
     */
    public enum SupportedTypes {
        START(false), LIST(false), BREAK(true), DATA(true), PROBES(true), MSG(true), MSGS(true), REMOVE(true),
        BREAKPOINT(true), RESUME(true), STEPINTO(true), STEPOVER(true), CLOSE(false), CLOSE_ALL(false);

        /**
         * Whether the subcommand acts on the debug session held in the session scope.
         */
        public final boolean needTobeOnSession;

        SupportedTypes(boolean needTobeOnSession) {
            this.needTobeOnSession = needTobeOnSession;
        }
    }

    public static DebugCommands getInstance() {
        throw new UnsupportedOperationException("gap");
    }

    public void getNewDebugSession(String guid) {
        throw new UnsupportedOperationException("gap");
    }

    public Collection<String> getActiveSessions() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean isSessionOpen(String guid) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean close(String guid) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean closeAll() {
        throw new UnsupportedOperationException("gap");
    }

    public boolean addProbe(String guid, String id, String subId, ProbeType type) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * Rows of (Id, SubID, Type, session).
     */
    public Iterator<Object[]> listProbes(String guid) {
        throw new UnsupportedOperationException("gap");
    }

    public boolean releaseProbe(String guid, String id, String subId) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The next message, waiting up to the timeout; rows of (Data, Id, SubId, Type, PauseID).
     */
    public Iterator<Object[]> nextMessage(String guid, long timeoutMs) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The pending messages, waiting up to the timeout; rows of (Data, Id, SubId, Type, PauseID).
     */
    public Iterator<Object[]> nextMessages(String guid, long timeoutMs) {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * The paused breakpoints; rows of (PauseID, Id, SubId).
     */
    public Iterator<Object[]> listBreakPoint(String guid) {
        throw new UnsupportedOperationException("gap");
    }

    public long breakIdToLong(String pauseId, String guid) {
        throw new UnsupportedOperationException("gap");
    }

    public Iterator<Object[]> getAndResume(long breakKey, String guid) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    public Iterator<Object[]> getAndStepInto(long breakKey, String guid) throws Exception {
        throw new UnsupportedOperationException("gap");
    }

    public Iterator<Object[]> getAndStepOver(long breakKey, String guid) throws Exception {
        throw new UnsupportedOperationException("gap");
    }
}
