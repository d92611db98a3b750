/*
 * Holds the mutable progress figures of one plugin run: name, description, duration, total,
 * progress, found count, index and active flag. A constructor checks name and description and
 * stores the values. Setters then update the counters and descriptions, and accessor methods read
 * them back. toString renders all eight values as a labelled multi-line block. Fields are
 * package-private, so code in this package can also read or write them directly.
 */
package com.jaltenor.fabric.session.managedbean.catalog;

public class PluginStatus {
    String name;
    long duration;
    long total;
    long progress;
    String description;
    long found;
    long pluginIndex;
    boolean isActive;


    /**
     * Starts every counter (duration, total, progress, found) at zero, for a status created before
     * any work is counted.
     */
    public PluginStatus(String name, String description, boolean isActive, long pluginIndex){
        this(name,0,0,0,description,0,pluginIndex,isActive);
    }
    public PluginStatus(String name, long duration, long total, long progress,
                        String description, long found,long pluginIndex,boolean isActive
                                 ) {
        // A null or empty name, or a null description, throws IllegalArgumentException; an empty
        // description is accepted.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        if (description == null) {
            throw new IllegalArgumentException("Description cannot be null");
        }

        this.name = name;
        this.duration = duration;
        this.total = total;
        this.progress = progress;
        this.description = description;
        this.found = found;
        this.pluginIndex=pluginIndex;
        this.isActive=isActive;
    }

    @Override
    public String toString() {
        // Each value goes on its own line after a fixed heading, and %b prints the active flag as
        // true or false.
        return String.format("ObjectMonitor Details:\nName: %s\nDescription: %s\nDuration: %d\nTotal: %d\nProgress: %d\nFound: %d\nPluginIndex: %d\nActive: %b",
                name, description, duration, total, progress, found,pluginIndex,isActive);
    }


    public String name() {
        return name;
    }
    public void setTotal(long total) {
        this.total = total;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDescription(String description) {
        this.description=description;
    }

    public void setFound(long found) {
        this.found=found;
    }

    public long duration() {
        return duration;
    }

    public long total() {
        return total;
    }

    public long progress() {
        return progress;
    }

    public String description() {
        return description;
    }

    public long found() {
        return found;
    }

    public long pluginIndex() {
        return pluginIndex;
    }

    public boolean isActive() {
        return isActive;
    }
}
