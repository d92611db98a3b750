package com.jaltenor.cdbms.lut;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.cdbms.dynamicJDBC.DriversDefinition;
import com.jaltenor.cdbms.interfaces.FabricInterface;
import com.jaltenor.cdbms.interfaces.ai.LLMInterface;
import com.jaltenor.cdbms.interfaces.jobs.smtp.SmtpInterface;
import com.jaltenor.cdbms.shared.GlobalSettingsDao;
import com.jaltenor.cdbms.shared.GlobalSettingsDaoFactory;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.discovery.rules.CrawlerRules;
import com.jaltenor.fabric.boot.FabricServer;
import com.jaltenor.fabric.common.ClusterUtil;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.XMLUtil;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.internalDb.InternalDb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The interfaces of the deployed project and the environments they are defined for: loads them,
 * tracks the active environment and hands out the interface of a name in an environment.
 * The environments file (DEPLOY ENVIRONMENTS) is kept in the system DB:
 * <pre>{@code
 * <Environments>
 *   <Environment name="prod">
 *     <DbInterface name="crm"> <dbDriver>org.sqlite.JDBC</dbDriver> <dbConnString>jdbc:sqlite:${FABRIC_HOME}/crm.db</dbConnString>
 *       <dbUser>u</dbUser> <dbPasswordEncrypted>p</dbPasswordEncrypted> </DbInterface>
 *     <GenericInterface name="mail" type="SMTP"> <Property name="Password"><Value>p</Value></Property> </GenericInterface>
 *     <Global name="G" value="v"/>
 *   </Environment>
 * </Environments>
 * }</pre>
 * An element with enabled="false" (or active="false") is left out. "_dev" is the environment
 * active until another one is set; it defines no interfaces.
 */
public class InterfacesManager {

    public static final String DEV = "_dev";
    private static final String DISCOVERY_BASELINE = "/discovery/discovery-rules-baseline.json";
    private static final Type RULES_TYPE = new TypeToken<LinkedHashMap<String, Object>>() {
    }.getType();
    private static final InterfacesManager instance = new InterfacesManager();

    /** Environment name to its interfaces by name; null until loaded from the system DB. */
    private volatile Map<String, Map<String, FabricInterface>> environments;
    private volatile Map<String, Map<String, String>> globals = Map.of();
    private volatile String activeEnvironment;

    public static InterfacesManager getInstance() {
        return instance;
    }

    /** The interface name without the LU prefix it may carry ("lu.iface" gives "iface"). */
    public static String removeLuName(String interfaceName) {
        return interfaceName == null ? null : interfaceName.substring(interfaceName.indexOf('.') + 1);
    }

    /** The active environment: the one last set with SET_GLOBAL ENVIRONMENT, else "_dev". */
    public String getActiveEnvironment() {
        if (activeEnvironment == null) {
            String stored = GlobalSettingsDaoFactory.getDao().getSetting(GlobalSettingsDao.GlobalSettingName.ACTIVE_ENVIRONEMENT,
                    GlobalSettingsDao.GlobalSettingName.ACTIVE_ENVIRONEMENT.toString(), GlobalSettingsDao.GlobalSettingName.ACTIVE_ENVIRONEMENT.toString());
            activeEnvironment = Util.isEmpty(stored) ? DEV : stored;
        }
        return activeEnvironment;
    }

    /** Makes the environment active on this node; empty means "_dev". */
    public void setActiveEnvironment(String environment) {
        String env = Util.isEmpty(environment) ? DEV : environment;
        checkEnvironmentExists(env, true);
        activeEnvironment = env;
    }

    /** Fails, when throwIfMissing is set, if the environment is not deployed. */
    public boolean checkEnvironmentExists(String environment, boolean throwIfMissing) {
        boolean exists = DEV.equals(environment) || environments().containsKey(environment);
        if (!exists && throwIfMissing) {
            throw new IllegalArgumentException(String.format("Environment '%s' does not exist", environment));
        }
        return exists;
    }

    public Collection<String> getAllEnvironments() {
        Set<String> all = new TreeSet<>(environments().keySet());
        all.add(DEV);
        return all;
    }

    /** The environments a file defines (enabled ones). */
    public Set<String> getEnvironmentsFromFile(File file) {
        return Util.rte(() -> parse(Utils.readFileContent(file))).interfaces().keySet();
    }

    /** Stores the environments file (passwords already encrypted) as the cluster's environments. */
    public void saveEnvironmentsData(String user, String environmentsXml) {
        Util.rte(() -> parse(environmentsXml));
        InternalDb.instance.execute("INSERT OR REPLACE INTO " + ClusterUtil.getCdbmsKeyspace() + ".environments (id, xml, user, update_time) VALUES (1, ?, ?, ?)",
                List.of(environmentsXml, Util.def(user, ""), Time.now()));
    }

    /** Reads the stored environments again; the interfaces of the previous ones are closed. */
    public synchronized void reloadEnvironments() {
        Map<String, Map<String, FabricInterface>> old = environments;
        environments = null;
        environments();
        if (old != null) {
            old.values().forEach(m -> m.values().forEach(Util::safeClose));
        }
    }

    /** The globals the environment sets (name to value). */
    public Map<String, String> getEnvironmentGlobals(String environment) {
        environments();
        return globals.getOrDefault(environment, Map.of());
    }

    public boolean isExists(String interfaceName, String environment) {
        return getInterface(interfaceName, environment) != null;
    }

    /** The interface in the active environment, or null. */
    public FabricInterface getInterface(String interfaceName) {
        return getInterface(interfaceName, null);
    }

    /** The interface in the given environment (the active one when null), or null. */
    public FabricInterface getInterface(String interfaceName, String environment) {
        String env = Util.isEmpty(environment) ? getActiveEnvironment() : environment;
        Map<String, FabricInterface> m = environments().get(env);
        return m == null || interfaceName == null ? null : m.get(removeLuName(interfaceName));
    }

    /** The interface as its concrete type (a DbInterface for a database). */
    public FabricInterface getTypedInterface(String interfaceName, String environment) {
        return getInterface(interfaceName, environment);
    }

    /** The interfaces of every environment. */
    public Set<FabricInterface> getAllInterfaces() {
        Set<FabricInterface> all = new HashSet<>();
        environments().values().forEach(m -> all.addAll(m.values()));
        return all;
    }

    /** The dialect of the interface's driver in the active environment, or null for a non-database interface. */
    public DriversDefinition getInterfaceDriversDefinition(String interfaceName) {
        return getInterface(interfaceName) instanceof DbInterface db ? db.driver : null;
    }

    /** The discovery crawler rules: the merged rules, read by the catalog engine. */
    public CrawlerRules getDiscoveryRules() {
        return CrawlerRules.of(getMergedRules());
    }

    /**
     * The discovery rules in force: the product baseline with the saved rules (see
     * {@link #discoveryRulesFile()}) merged over it, a saved map key by key, any other saved value
     * replacing the baseline's.
     */
    public Map<String, Object> getMergedRules() {
        Map<String, Object> merged = getDiscoveryRulesProduct();
        File saved = discoveryRulesFile();
        if (saved.isFile()) {
            merge(merged, Json.get().fromJson(Util.rte(() -> Files.readString(saved.toPath())), RULES_TYPE));
        }
        return merged;
    }

    /** The product baseline of the discovery rules (resource {@value #DISCOVERY_BASELINE}). */
    public Map<String, Object> getDiscoveryRulesProduct() {
        try (InputStream in = InterfacesManager.class.getResourceAsStream(DISCOVERY_BASELINE)) {
            if (in == null) throw new IllegalStateException("The resource " + DISCOVERY_BASELINE + " is missing");
            return Json.get().fromJson(in, RULES_TYPE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file of the saved discovery rules: under the project's discovery folder in a run from a
     * project folder (system property projectDir), else under the data folder.
     */
    public static File discoveryRulesFile() {
        return Utils.projectDir().map(p -> Paths.get(p, "Implementation", "SharedObjects", "Interfaces", "Discovery"))
                .orElseGet(() -> Paths.get(Configurator.load(FabricServer.BootConfig.class).DATA_DIR, "discovery"))
                .resolve("discovery-rules.json").toFile();
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((k, v) -> {
            if (v instanceof Map && into.get(k) instanceof Map) {
                merge((Map<String, Object>) into.get(k), (Map<String, Object>) v);
            } else {
                into.put(k, v);
            }
        });
    }

    private Map<String, Map<String, FabricInterface>> environments() {
        Map<String, Map<String, FabricInterface>> envs = environments;
        if (envs == null) {
            synchronized (this) {
                if (environments == null) {
                    String xml = InternalDb.instance.execute("SELECT xml FROM " + ClusterUtil.getCdbmsKeyspace() + ".environments WHERE id = 1", List.of())
                            .first().map(r -> r.getString("xml")).orElse(null);
                    Environments parsed = xml == null ? new Environments(Map.of(), Map.of()) : Util.rte(() -> parse(xml));
                    globals = parsed.globals();
                    environments = parsed.interfaces();
                }
                envs = environments;
            }
        }
        return envs;
    }

    /** Environment name to its interfaces and to its globals. */
    private record Environments(Map<String, Map<String, FabricInterface>> interfaces, Map<String, Map<String, String>> globals) {
    }

    private static Environments parse(String xml) throws Exception {
        Element root;
        try (StringReader reader = new StringReader(xml)) {
            root = XMLUtil.documentBuilder().parse(new InputSource(reader)).getDocumentElement();
        }
        Map<String, Map<String, FabricInterface>> envs = new TreeMap<>();
        Map<String, Map<String, String>> envGlobals = new TreeMap<>();
        for (Element env : enabled(root, "Environment")) {
            String name = required(env, "name");
            if (envs.put(name, new TreeMap<>(String.CASE_INSENSITIVE_ORDER)) != null) {
                throw new IllegalArgumentException("Environment " + name + " is defined twice");
            }
            Map<String, String> g = new LinkedHashMap<>();
            for (Element e : enabled(env, "Global")) {
                g.put(required(e, "name"), e.getAttribute("value"));
            }
            envGlobals.put(name, g);
            for (Element e : enabled(env, null)) {
                if (!e.getTagName().equals("Global")) {
                    String iface = required(e, "name");
                    envs.get(name).put(iface, create(e, iface));
                }
            }
        }
        return new Environments(envs, envGlobals);
    }

    private static FabricInterface create(Element e, String name) {
        Map<String, String> props = new LinkedHashMap<>();
        for (Element p : enabled(e, null)) {
            NodeList values = p.getElementsByTagName("Value");
            props.put(p.hasAttribute("name") ? p.getAttribute("name") : p.getTagName(),
                    (values.getLength() > 0 ? values.item(0).getTextContent() : p.getTextContent()).trim());
        }
        if (e.getTagName().equals("DbInterface")) {
            return new DbInterface(name, props);
        }
        if (LLMInterface.TYPE.equalsIgnoreCase(e.getAttribute("type"))) {
            return new LLMInterface(name, props);
        }
        if (SmtpInterface.TYPE.equalsIgnoreCase(e.getAttribute("type"))) {
            return new SmtpInterface(name, props);
        }
        throw new IllegalArgumentException(String.format("Interface %s: %s interfaces are not supported", name,
                e.hasAttribute("type") ? e.getAttribute("type") : e.getTagName()));
    }

    /** The child elements (of that tag, or all when null) not marked enabled/active="false". */
    private static List<Element> enabled(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))
                    && !"false".equalsIgnoreCase(e.getAttribute("enabled")) && !"false".equalsIgnoreCase(e.getAttribute("active"))) {
                list.add(e);
            }
        }
        return list;
    }

    private static String required(Element e, String attribute) {
        String v = e.getAttribute(attribute).trim();
        if (v.isEmpty()) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> needs the attribute " + attribute);
        }
        return v;
    }
}
