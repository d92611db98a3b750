package com.jaltenor.cdbms.shared.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * A structured report of something that happened while running user logic, e.g. a rejected
 * record during sync: the level, the message id, the message, where it happened (LU, instance,
 * object, module), the stack trace and named details.
 */
public class LogEntry {

    /**
     * Severity of the entry.
     */
    public enum Level {
        INFO, WARN, ERROR
    }

    public String luType;
    public String luInstance;
    public String object;
    public String objectName;
    public String module;

    private final Level level;
    private final MsgId msgId;
    private final Throwable exception;
    private String message;
    private StackTraceElement[] stackTrace = new StackTraceElement[0];
    private List<ReportPair> details = new ArrayList<>();

    public LogEntry(String message, Level level, MsgId msgId) {
        this(message, level, msgId, null);
    }

    public LogEntry(Level level, MsgId msgId) {
        this(null, level, msgId, null);
    }

    /**
     * An ERROR entry for a failure; the message is the exception's message.
     */
    public LogEntry(Throwable exception) {
        this(exception.getMessage() != null ? exception.getMessage() : exception.toString(), Level.ERROR, MsgId.APPLICATION_ERROR, exception);
        this.stackTrace = exception.getStackTrace();
    }

    private LogEntry(String message, Level level, MsgId msgId, Throwable exception) {
        this.message = message;
        this.level = level;
        this.msgId = msgId;
        this.exception = exception;
    }

    public Level getLevel() {
        return level;
    }

    public MsgId getMsgId() {
        return msgId;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The exception the entry reports, or null.
     */
    public Throwable getException() {
        return exception;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace == null ? new StackTraceElement[0] : stackTrace;
    }

    public List<ReportPair> getDetails() {
        return details;
    }

    public void setDetailsMap(List<ReportPair> details) {
        this.details = details == null ? new ArrayList<>() : details;
    }

    /**
     * Without a message, uses the message id's text, followed by the LU and instance when known,
     * e.g. "The instance was not found in the source [CUSTOMER.17]".
     */
    public void setDefaultMessage() {
        if (message != null && !message.isEmpty()) return;
        StringBuilder sb = new StringBuilder(msgId.defaultMessage());
        if (luType != null) {
            sb.append(" [").append(luType);
            if (luInstance != null) sb.append('.').append(luInstance);
            sb.append(']');
        }
        message = sb.toString();
    }

    @Override
    public String toString() {
        return level + " " + msgId + ": " + message;
    }
}
