/*
 * Sends an email through a named interface, looked up for the environment of the current Fabric
 * session when there is one. Attachments and recipients are gathered from the input. They are
 * passed, with the subject, body and HTML flag, to the interface's generic connection, which is
 * closed after sending.
 */
package com.jaltenor.fabric.session.broadway;

import com.jaltenor.broadway.model.Actor;
import com.jaltenor.broadway.model.Context;
import com.jaltenor.broadway.model.Data;
import com.jaltenor.cdbms.interfaces.ConnectionInterface;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;
import com.jaltenor.cdbms.interfaces.jobs.smtp.SmtpConnection;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.io.basic.IoJdbc;
import com.jaltenor.fabric.session.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.StreamSupport;

public class EmailActor implements Actor {

    @Override
    public void action(Data input, Data output, Context context) throws Exception {
        IoSession io = context.ioProvider().createSession("fabric");
        // A null IO session leaves the environment null for the interface lookup.
        String env = io != null ? ((IoJdbc) io.unwrap()).connection().unwrap(Session.class).environment() : null;
        send(
                input.string("interface"),
                input.string("subject"),
                input.string("body"),
                input.bool("isHtml"),
                attachments(input),
                recipients(input),
                env
        );
    }

    /**
     * Names and attachment buffers pair up in order and stop at the shorter list. Without
     * attachmentName, no attachments are sent even if buffers exist.
     */
    private ConnectionInterface.Attachment[] attachments(Data input) {
        Object o = input.object("attachmentName");
        if (o != null) {
            List<ConnectionInterface.Attachment> attachments = new ArrayList<>();
            Iterator<byte[]> i = input.iterableOf("attachment", ParamConvertor::toBuffer).iterator();
            for (String name : ParamConvertor.toIterableOf(o, ParamConvertor::toString)) {
                if (!i.hasNext()) break;
                attachments.add(new SmtpConnection.SimpleAttachment(name, i.next()));
            }
            return attachments.toArray(new ConnectionInterface.Attachment[0]);
        } else {
            return new ConnectionInterface.Attachment[0];
        }
    }

    /**
     * Each recipient is trimmed and blank entries are dropped.
     */
    private String[] recipients(Data input) {
        Iterable<String> rr = input.iterableOf("recipients", ParamConvertor::toString);
        return StreamSupport.stream(rr.spliterator(), false)
                .map(String::trim)
                .filter(s -> !Util.isEmpty(s))
                .toArray(String[]::new);
    }

    private void send(String iface, String subject, String body, boolean isHtml, ConnectionInterface.Attachment[] attachments, String[] recipients, String env) throws Exception {
        FabricInterface fabricInterface = InterfacesManager.getInstance().getInterface(iface, env);
        // Try-with-resources closes the connection even if sendEmail throws.
        try (GenericConnection connection = fabricInterface.getGenericConnection()) {
            connection.sendEmail(subject, body, isHtml, attachments, recipients);
        }
    }
}
