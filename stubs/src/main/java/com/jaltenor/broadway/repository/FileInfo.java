// Stand-in for the host flow engine (Broadway), written for this repo.
package com.jaltenor.broadway.repository;

/**
 * A file (flow or actor definition) listed by a repository: its name, its resource path and its
 * category (the extension without the dot: "flow", "actor").
 */
public class FileInfo {
    private final String name;
    private final String path;
    private final String category;

    public FileInfo(String name, String path, String category) {
        this.name = name;
        this.path = path;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return path;
    }
}
