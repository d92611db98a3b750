/*
 * Base for endpoints that send chat messages to an LLM engine and either stream the raw reply to
 * the response or return it as one string. Access is checked against the LLM-invoke and
 * all-permission actions.
 */
package com.jaltenor.fabric.session.managedbean;

import com.jaltenor.fabric.api.ApiResponse;
import com.jaltenor.fabric.authentication.AuthenticatedUser;
import com.jaltenor.fabric.authentication.PermissionActions;
import com.jaltenor.fabric.authorization.AuthorizationServices;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.llm.LLM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class BaseLLMMB extends BaseFabricSessionMB {

    private static final int DRAIN_BUFFER_SIZE = 4096;

    protected String[] tags() {
        return new String[]{"llm"};
    }

    /**
     * With stream true the reply is written as text/plain and null is returned, since the body is
     * already sent; otherwise the whole reply is read into a String.
     */
    String invoke(String engine, List<LLM.Message> messages, boolean stream) throws Exception {
        InputStream s = LLM.stream(engine, messages);
        if (stream) {
            ApiResponse response = this.context().response();
            response.setContentType("text/plain");
            flush(s, response.outputStream());
            return null;
        } else {
            return Util.toString(s);
        }
    }

    /**
     * Copies in 4096-byte chunks and flushes after each one so the client sees partial output. The
     * input is closed even on error; the output stays open.
     */
    static void flush(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buff = new byte[DRAIN_BUFFER_SIZE];
            int r;
            while ((r = in.read(buff)) > 0) {
                out.write(buff, 0, r);
                out.flush();
            }
        } finally {
            Util.safeClose(in);
        }
    }

    public boolean authorize(AuthenticatedUser user) {
        // Checks the user against the two actions from actions() through the default authorizer.
        return AuthorizationServices.instance().defaultAuth().authorize(user, actions(), null, "");
    }

    String[] actions() {
        return new String[]{PermissionActions.LLM_INVOKE.toString(), PermissionActions.ALL.toString()};
    }
}
