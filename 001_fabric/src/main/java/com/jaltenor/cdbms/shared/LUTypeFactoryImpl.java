package com.jaltenor.cdbms.shared;

import com.jaltenor.cdbms.dao.LUTypeInfoDao;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.lut.LuTypeNotFoundException;
import com.jaltenor.cdbms.lut.WebServiceManager;
import com.jaltenor.fabric.boot.FabricServer;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.ini.Configurator;
import com.jaltenor.fabric.studio.deploy.StudioDeployUtilManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * The registry of the LU types deployed on this node: loads a deployed LU type from the version
 * stored in the system DB (its jar and package are written to {@code <DATA_DIR>/lut/<lu>/<version>}),
 * looks types up by name and drops them. On first use it loads the last stored version of every
 * deployed LU (a restart).
 */
public class LUTypeFactoryImpl {

    private static final Log log = Log.a(LUTypeFactoryImpl.class);
    private static final LUTypeFactoryImpl INSTANCE = new LUTypeFactoryImpl();
    private static final String REF = "k2_ref";

    private final Map<String, LUType> types = new ConcurrentHashMap<>();
    private volatile boolean storedLoaded;
    private boolean storedLoading;

    private LUTypeFactoryImpl() {
    }

    public static LUTypeFactoryImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The deployed LU type; an unknown name throws LuTypeNotFoundException.
     */
    public LUType getTypeByName(String luName) {
        loadStored();
        LUType type = luName == null ? null : types.get(luName);
        if (type == null) {
            throw new LuTypeNotFoundException(luName);
        }
        return type;
    }

    private void loadStored() {
        if (!storedLoaded) {
            synchronized (this) {
                if (!storedLoaded && !storedLoading) {
                    storedLoading = true;
                    for (String luName : LUTypeInfoDao.instance.listLuTypes()) {
                        try {
                            // The web-service LU replays its stored versions (those still serving), oldest first.
                            for (int i = Utils.isWS(luName) ? LUTypeInfoDao.instance.listLutVersions(luName).size() - 1 : 0; i >= 0; i--) {
                                LUTypeInfoDao.LutypeInfoData stored = LUTypeInfoDao.instance.createLutypeObject(luName, i);
                                LUType type = createLUtype(luName, stored.version, Set.copyOf(stored.methods()));
                                LUType.deployGlobalsOnGlobalEnv(InterfacesManager.getInstance().getActiveEnvironment(), List.of(type));
                            }
                        } catch (Exception e) {
                            log.error("Failed to load the deployed LU type " + luName, e);
                        }
                    }
                    storedLoaded = true;
                }
            }
        }
    }

    /**
     * The reference (common area) LU type, when deployed.
     */
    public Optional<LUType> getRefType() {
        try {
            return Optional.of(getTypeByName(REF));
        } catch (LuTypeNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * The names of the deployed LU types, in name order.
     */
    public Collection<String> getTypesName() {
        loadStored();
        return new TreeSet<>(types.keySet());
    }

    /**
     * Loads the stored artifacts of an LU at a version and registers the type, with the MTables of
     * its package, in place of the previous one (whose files on this node are removed); null when
     * that version is not stored.
     */
    public synchronized LUType createLUtype(String luName, long version, Set<String> wsMethods) {
        LUTypeInfoDao.LutypeArtifacts artifacts = LUTypeInfoDao.instance.getArtifacts(luName, version);
        if (artifacts == null) {
            return null;
        }
        try {
            Path dir = artifactsDir(luName).resolve(String.valueOf(version));
            Files.createDirectories(dir);
            Path jar = Files.write(dir.resolve("ludb.jar"), artifacts.jar());
            Path zip = Files.write(dir.resolve("ludbXMLs.zip"), artifacts.zip());
            // A studio debug deploy stores "local" as the package and its bin folder as the jar.
            LUType type = Arrays.equals(artifacts.zip(), "local".getBytes(StandardCharsets.UTF_8))
                    ? LUType.create(StudioDeployUtilManager.instance.debugDeployJarBytes(luName, new String(artifacts.jar(), StandardCharsets.UTF_8)),
                    StudioDeployUtilManager.instance.originalXmlLocation(), luName, version)
                    : LUType.create(jar.toString(), zip.toString(), luName, version);
            if (type.isWs()) {
                WebServiceManager.deployed(type, wsMethods);
            }
            type.deployMtables(dir);
            type.versionTimestamp = artifacts.schemaChangeTime() > 0 ? artifacts.schemaChangeTime() : version;
            type.lastSyncTimestamp = artifacts.syncRequestTime();
            LUType old = types.put(luName, type);
            if (old != null && old.getVersion() != version) {
                cleanArtifacts(luName, old.getVersion());
            }
            log.info("LU type {} version {} loaded", luName, version);
            return type;
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("Failed to load LU type %s version %s: %s", luName, version, e.getMessage()), e);
        }
    }

    /**
     * Unregisters an LU type; returns it, or null when it was not deployed here.
     */
    public LUType drop(String luName) {
        if (Utils.isWS(luName)) {
            WebServiceManager.dropped();
        }
        return types.remove(luName);
    }

    /**
     * Removes this node's files of one version of an LU (all its versions when null).
     */
    public void cleanArtifacts(String luName, Long version) {
        Path dir = artifactsDir(luName);
        try {
            FileUtils.deleteDirectory((version == null ? dir : dir.resolve(String.valueOf(version))).toFile());
        } catch (IOException e) {
            log.warn("Failed to remove the files of LU type {} version {}", luName, version, e);
        }
    }

    private static Path artifactsDir(String luName) {
        return new File(Configurator.load(FabricServer.BootConfig.class).DATA_DIR, "lut").toPath().resolve(luName);
    }
}
