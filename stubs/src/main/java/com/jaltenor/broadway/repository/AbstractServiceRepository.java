// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * A repository of flow and actor definition files that a service contributes to the engine: the
 * resources named by resourceList(), under path() on the classpath of the repository's class.
 * Services register their repositories in META-INF/services under this class's name.
 */
public abstract class AbstractServiceRepository {
    private static final String OTHER = "other";

    protected abstract String path();

    protected abstract String[] resourceList();

    /**
     * The registered repositories, found through the thread's context class loader.
     */
    public static List<AbstractServiceRepository> all() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<AbstractServiceRepository> list = new ArrayList<>();
        ServiceLoader.load(AbstractServiceRepository.class, loader != null ? loader : AbstractServiceRepository.class.getClassLoader()).forEach(list::add);
        return list;
    }

    /**
     * The text of a listed file, if the repository lists it and its resource exists.
     */
    public Optional<String> read(String name) {
        if (!Arrays.asList(resourceList()).contains(name)) return Optional.empty();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(path() + name)) {
            return in == null ? Optional.empty() : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The repository's files whose resource exists, by category (the extension: "flow", "actor");
     * a null or empty category lists every category. includeOther also lists files of no known
     * category, under "other".
     */
    public Map<String, List<FileInfo>> getFilesList(String category, boolean includeOther) {
        Map<String, List<FileInfo>> files = new LinkedHashMap<>();
        for (String name : resourceList()) {
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1);
            String cat = ext.equals("flow") || ext.equals("actor") ? ext : OTHER;
            boolean wanted = cat.equals(OTHER) ? includeOther : category == null || category.isEmpty() || category.equals(cat);
            if (!wanted || getClass().getClassLoader().getResource(path() + name) == null) continue;
            List<FileInfo> list = files.computeIfAbsent(cat, k -> new ArrayList<>());
            if (list.stream().noneMatch(f -> f.getName().equals(name))) list.add(new FileInfo(name, path() + name, cat));
        }
        return files;
    }
}
