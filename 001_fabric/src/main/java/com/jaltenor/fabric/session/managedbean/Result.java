package com.jaltenor.fabric.session.managedbean;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A short result body of the authentication endpoints: a message and, optionally, the URL the
 * client should go to. The optional action runs when the result is returned, e.g. to set the
 * HTTP status.
 */
public class Result {
    private final String message;
    private final String url;
    private final transient Runnable onReturn;

    public Result(String message) {
        this(message, null, null);
    }

    public Result(String message, String url, Runnable onReturn) {
        this.message = message;
        this.url = url;
        this.onReturn = onReturn;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    @JsonIgnore
    public Runnable getOnReturn() {
        return onReturn;
    }
}
