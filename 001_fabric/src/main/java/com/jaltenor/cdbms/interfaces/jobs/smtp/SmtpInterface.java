package com.jaltenor.cdbms.interfaces.jobs.smtp;

import com.jaltenor.cdbms.FabricEncryption.FabricEncryption;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.GenericConnection;
import com.jaltenor.cdbms.interfaces.GenericInterface;
import com.jaltenor.fabric.common.ParamConvertor;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import jakarta.mail.Session;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * An SMTP mail interface of an environment: the server (Host, Port), the sender (From), the login
 * (User, Password; the password kept encrypted by DEPLOY ENVIRONMENTS), implicit TLS (SSL=true)
 * or STARTTLS (StartTLS=true) and the connect/read timeout in seconds (Timeout, default 30):
 * <pre>{@code
 * <GenericInterface name="mail" type="SMTP"> <Property name="Host"><Value>smtp.example.com</Value></Property>
 *   <Property name="Port"><Value>587</Value></Property> <Property name="From"><Value>fabric@example.com</Value></Property> </GenericInterface>
 * }</pre>
 * The Email actor sends through {@link #getGenericConnection()}.
 */
public class SmtpInterface implements FabricInterface, GenericInterface {
    public static final String TYPE = "SMTP";

    private final String name;
    private final Map<String, String> props;

    public SmtpInterface(String name, Map<String, String> props) {
        this.name = name;
        this.props = props;
        if (Util.isEmpty(props.get("Host"))) {
            throw new IllegalArgumentException("Interface " + name + " needs a Host (the SMTP server)");
        }
    }

    /**
     * A mail session with this interface's server settings.
     */
    Session session() {
        boolean ssl = ParamConvertor.toBool(props.get("SSL"));
        String protocol = ssl ? "smtps" : "smtp";
        String timeout = String.valueOf((long) Time.SECOND * Integer.parseInt(Util.def(props.get("Timeout"), "30")));
        Properties p = new Properties();
        p.setProperty("mail.transport.protocol", protocol);
        p.setProperty("mail." + protocol + ".host", Util.dynamicString(props.get("Host")));
        p.setProperty("mail." + protocol + ".port", Util.def(props.get("Port"), ssl ? "465" : "25"));
        p.setProperty("mail." + protocol + ".auth", String.valueOf(!Util.isEmpty(props.get("User"))));
        p.setProperty("mail." + protocol + ".starttls.enable", String.valueOf(ParamConvertor.toBool(props.get("StartTLS"))));
        p.setProperty("mail." + protocol + ".starttls.required", String.valueOf(ParamConvertor.toBool(props.get("StartTLS"))));
        p.setProperty("mail." + protocol + ".connectiontimeout", timeout);
        p.setProperty("mail." + protocol + ".timeout", timeout);
        p.setProperty("mail." + protocol + ".writetimeout", timeout);
        if (!Util.isEmpty(props.get("From"))) {
            p.setProperty("mail.from", props.get("From"));
        }
        return Session.getInstance(p);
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
        throw new SQLException("Interface " + name + " is an SMTP interface, not a database");
    }

    @Override
    public GenericConnection getGenericConnection() {
        String password = props.get("Password");
        return new SmtpConnection(session(), props.get("User"), Util.isEmpty(password) ? password : FabricEncryption.decrypt(password),
                props.get("From"));
    }

    @Override
    public String getCertificate() {
        return "";
    }

    /** TLS uses the JVM's trust store; the environment gives no certificate. */
    @Override
    public void registerCertificate(boolean force) {
    }

    /** Connects (and logs in) to the server once. */
    @Override
    public void testConnection() throws Exception {
        try (SmtpConnection c = (SmtpConnection) getGenericConnection()) {
            c.transport();
        }
    }

    /** Nothing is held between connections. */
    @Override
    public void close() {
    }
}
