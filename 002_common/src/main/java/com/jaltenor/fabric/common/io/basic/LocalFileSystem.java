package com.jaltenor.fabric.common.io.basic;

import com.jaltenor.fabric.common.Util;
import com.jaltenor.fabric.common.io.IoCommand;
import com.jaltenor.fabric.common.io.IoSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalFileSystem extends AbstractFileSystem {

    private final String root;

    public LocalFileSystem(String url) {
        root = url.substring("file://".length());
    }

    private Path path(String path) {
        Objects.requireNonNull(path, "Path not supplied");
        // Both paths are made absolute and normalized before comparing. Path.startsWith compares
        // whole name elements, so with root /data the path "../etc" resolves to /etc and is
        // rejected, and /data2 would not pass as inside /data.
        Path base = Paths.get(root).toAbsolutePath().normalize();
        Path resolved = Paths.get(root, path).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path is outside of the file system root: " + path);
        }
        return resolved;
    }

    @Override
    protected IoCommand.Result ls(String path, String pattern, boolean showDirectories) throws IOException {

        FileSystem fs = FileSystems.getDefault();
        PathMatcher filter = fs.getPathMatcher("glob:**/" + pattern);

        // Rows are collected before the try block ends, because closing the listing stream
        // releases the directory handle it reads from.
        try (Stream<Path> list = Files.list(path(path))) {
            List<Object[]> files = list
                    .filter(f -> showDirectories || !Files.isDirectory(f))
                    .filter(filter::matches)
                    .map(this::fileRow)
                    .collect(Collectors.toList());
            return new IoSimpleResultSet(LS_LABELS, LS_TYPES, files);
        }
    }

    private Object[] fileRow(Path f) {
        // Reading attributes throws IOException, which a stream map function cannot throw
        // directly, so the read is passed to Util.rte. Directories report size 0.
        return Util.rte(() -> {
            BasicFileAttributes attr = Files.readAttributes(f, BasicFileAttributes.class);
            boolean d = attr.isDirectory();
            return new Object[]{
                    f.getFileName().toString(),
                    d ? 0L : attr.size(),
                    toMillis(attr.creationTime()),
                    toMillis(attr.lastModifiedTime()),
                    toMillis(attr.lastAccessTime()),
                    d};
        });
    }

    private long toMillis(FileTime creationTime) {
        return creationTime == null ? 0L : creationTime.toMillis();
    }

    @Override
    protected IoCommand.Result rm(String path) throws IOException {
        // Files.delete throws if the path is missing, so a normal return means one entry was
        // removed.
        Files.delete(path(path));
        return IoSimpleResultSet.ONE_ROW_AFFECTED;
    }

    @Override
    protected IoCommand.Result mv(String from, String to) throws IOException {
        Files.move(path(from), path(to), StandardCopyOption.REPLACE_EXISTING);
        return IoSimpleResultSet.ONE_ROW_AFFECTED;
    }

    @Override
    protected IoCommand.Result cp(String from, String to) throws IOException {
        Files.copy(path(from), path(to), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        return IoSimpleResultSet.ONE_ROW_AFFECTED;
    }

    @Override
    protected IoCommand.Result md(String path) throws IOException {
        try {
            Files.createDirectory(path(path));
            return IoSimpleResultSet.ONE_ROW_AFFECTED;
        } catch (FileAlreadyExistsException e) {
            return IoSimpleResultSet.ZERO_ROWS_AFFECTED;
        }
    }

    @Override
    public IoSession.IoSessionCompartment compartment() {
        return IoSession.IoSessionCompartment.SHARED;
    }

    @Override
    public InputStream inputStream(String path) throws Exception {
        return new FileInputStream(path(path).toFile());
    }

    @Override
    public OutputStream outputStream(String path, boolean append) throws Exception {
        return new FileOutputStream(path(path).toFile(), append);
    }

    @Override
    public String productName() {
        return "local fs";
    }
}
