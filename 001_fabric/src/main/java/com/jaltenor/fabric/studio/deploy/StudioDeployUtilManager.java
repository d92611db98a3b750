package com.jaltenor.fabric.studio.deploy;

import com.google.gson.reflect.TypeToken;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.cdbms.lut.LUType;
import com.jaltenor.cdbms.shared.Utils;
import com.jaltenor.discovery.rules.CrawlerRules;
import com.jaltenor.fabric.common.Json;
import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Deploy support for the development studio: debug deploys from a local bin folder, and saving
 * the discovery rules edited in the studio.
 */
public class StudioDeployUtilManager {
    public static final StudioDeployUtilManager instance = new StudioDeployUtilManager();

    private static final String DEBUG_FOLDER = "debug-deploy";

    private final Map<String, LUType> coordinated = new ConcurrentHashMap<>();
    private final Map<String, Long> failedDeploys = new ConcurrentHashMap<>();

    /** A debug deploy names the jar "local" and runs with a project folder (system property projectDir). */
    public boolean isStudioDebugDeploy(String jarPath) {
        return "local".equalsIgnoreCase(jarPath) && Utils.projectDir().isPresent();
    }

    /** Records when the LU's last deploy failed. */
    public void updateTimesAfterDeployFail(String luName) {
        failedDeploys.put(luName, Time.now());
    }

    /** When the LU's last deploy failed, or null. */
    public Long lastDeployFailure(String luName) {
        return failedDeploys.get(luName);
    }

    /**
     * Copies the LU's compiled classes ({@code <projectDir>/<lu>/bin}) to a new debug deploy folder
     * ({@code <projectDir>/debug-deploy/<lu>/<time>}), so the studio may compile on while the deploy
     * runs from the copy.
     */
    public void createDebugDeployFolder(String luName) {
        Path bin = project().resolve(luName).resolve("bin");
        if (!Files.isDirectory(bin)) {
            throw new IllegalArgumentException("The LU " + luName + " has no compiled classes in " + bin);
        }
        Path target = debugFolder(luName).resolve(String.valueOf(Time.now()));
        Util.rte(() -> FileUtils.copyDirectory(bin.toFile(), target.toFile()));
    }

    /** The newest debug deploy folder of the LU. */
    public String currentDeployBinFolder(String luName) {
        return binFolders(luName).reduce((a, b) -> b)
                .orElseThrow(() -> new IllegalStateException("The LU " + luName + " has no debug deploy folder")).toString();
    }

    /** The classes of a debug deploy folder as the bytes of a jar. */
    public byte[] debugDeployJarBytes(String luName, String binFolder) {
        Path dir = Path.of(binFolder);
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("The debug deploy folder " + binFolder + " of LU " + luName + " does not exist");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes); Stream<Path> files = Files.walk(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                jar.putNextEntry(new JarEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, jar);
                jar.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * The location of the project XML a debug deploy reads: the LU package (project.xml, lu.xml
     * and the LU's other files) that the studio writes to {@code <projectDir>/debug-deploy/ludbXMLs.zip}.
     */
    public String originalXmlLocation() {
        return project().resolve(DEBUG_FOLDER).resolve("ludbXMLs.zip").toString();
    }

    /** Keeps the LU type the coordinator built in the last deploy of the LU. */
    public void setCoordinatedLutype(String luName, LUType luType) {
        coordinated.put(luName, luType);
    }

    public LUType getCoordinatedLutype(String luName) {
        return coordinated.get(luName);
    }

    /** Removes the LU's debug deploy folders but the newest. */
    public void deleteOldBinFolder(String luName) {
        List<Path> folders = binFolders(luName).toList();
        for (Path old : folders.subList(0, Math.max(0, folders.size() - 1))) {
            Util.rte(() -> FileUtils.deleteDirectory(old.toFile()));
        }
    }

    private static Path project() {
        return Path.of(Utils.projectDir().orElseThrow(() -> new IllegalStateException("No project folder is set (system property projectDir)")));
    }

    private static Path debugFolder(String luName) {
        return project().resolve(DEBUG_FOLDER).resolve(luName);
    }

    /** The LU's debug deploy folders, oldest first. */
    private static Stream<Path> binFolders(String luName) {
        File[] folders = debugFolder(luName).toFile().listFiles(f -> f.isDirectory() && f.getName().matches("\\d+"));
        return folders == null ? Stream.empty() : Stream.of(folders).sorted(Comparator.comparingLong(f -> Long.parseLong(f.getName()))).map(File::toPath);
    }

    /**
     * Saves the discovery rules, given as the studio's JSON text (an object in the rules format of
     * CrawlerRules), to InterfacesManager.discoveryRulesFile(); they are merged over the product
     * baseline when read. Text that is not such an object is refused (IllegalArgumentException).
     */
    public void saveDiscoveryRulesGui(String json) throws IOException {
        Map<String, Object> rules;
        try {
            rules = Json.get().fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() {
            }.getType());
            if (rules == null) throw new IllegalArgumentException("no JSON object given");
            CrawlerRules.of(rules);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid discovery rules: " + e.getMessage(), e);
        }
        File file = InterfacesManager.discoveryRulesFile();
        Files.createDirectories(file.toPath().getParent());
        Files.writeString(file.toPath(), Json.get(Json.Feature.NICE).toJson(rules));
    }
}
