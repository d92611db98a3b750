package com.jaltenor.cdbms.interfaces.ai;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;
import com.jaltenor.cdbms.interfaces.GenericInterface;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoSession;
import com.jaltenor.fabric.common.llm.LLM;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * An LLM interface of an environment: a chat-completion HTTP endpoint (property Url, where
 * ${NAME} takes a system property or environment variable), the model it is asked for (Model)
 * and the API key sent as a bearer token (Password, kept encrypted by DEPLOY ENVIRONMENTS):
 * <pre>{@code
 * <GenericInterface name="chat" type="LLM"> <Property name="Url"><Value>http://127.0.0.1:3290/v1/chat/completions</Value></Property> </GenericInterface>
 * }</pre>
 * Sessions to it are opened as {@code llm://<name>} through {@link FabricLLMInterfaceProvider}.
 */
public class LLMInterface implements FabricInterface, GenericInterface {
    public static final String TYPE = "LLM";

    private final String name;
    private final String url;
    private final String model;
    private final String password;

    public LLMInterface(String name, Map<String, String> props) {
        this.name = name;
        this.url = props.get("Url");
        if (Util.isEmpty(url)) {
            throw new IllegalArgumentException("Interface " + name + " needs a Url (a chat-completion endpoint)");
        }
        this.model = props.get("Model");
        this.password = props.get("Password");
    }

    /** A session to the endpoint: read({"messages": [...]}) gives the reply text. */
    public IoSession openSession() {
        return new FabricLLMInterfaceProvider.LLMSession(endpoint());
    }

    /** The endpoint sessions of this interface call. */
    FabricLLMInterfaceProvider.Endpoint endpoint() {
        String key = Util.isEmpty(password) ? null : FabricEncryption.decrypt(password);
        return new FabricLLMInterfaceProvider.Endpoint(Util.dynamicString(url), model, key,
                FabricLLMInterfaceProvider.settings().TIMEOUT_SEC);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInterfaceTypeName() {
        return TYPE;
    }

    @Override
    public Connection getDbConnection() throws SQLException {
        throw new SQLException("Interface " + name + " is an LLM interface: open " + LLM.PREFIX + name);
    }

    @Override
    public GenericConnection getGenericConnection() {
        throw new UnsupportedOperationException("Interface " + name + " is an LLM interface: open " + LLM.PREFIX + name);
    }

    @Override
    public String getCertificate() {
        return "";
    }

    /** The endpoint is reached with the JVM's trust store; the environment gives no certificate. */
    @Override
    public void registerCertificate(boolean force) {
    }

    /** Sends a one-line conversation and reads the whole reply. */
    @Override
    public void testConnection() throws Exception {
        try (IoSession session = openSession();
             InputStream in = session.read(Map.of("messages", List.of(new LLM.Message(LLM.Role.user, "ping"))))) {
            in.readAllBytes();
        }
    }

    /** Nothing is held between sessions. */
    @Override
    public void close() {
    }
}
