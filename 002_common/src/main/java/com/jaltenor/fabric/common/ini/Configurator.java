/*
 * Binds one INI file to Settings objects through a process-wide singleton. start builds the
 * instance, parses the file into a ConfigModel and returns reload as a Runnable. load and hook
 * wrap each Settings in a SettingsHolder that fills its fields from the model, and defaults
 * written back trigger a save. reload reparses into a fresh model, compares before and after
 * snapshots into Change records, drops keys that carry an override, and hands the rest to every
 * holder. Overrides live in a static map with its own lock and reach holders through the same
 * Change path.
 */
package com.jaltenor.fabric.common.ini;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.dynamicString;
import static com.jaltenor.fabric.common.Util.eq;
import static com.jaltenor.fabric.common.Util.rte;
import static com.jaltenor.fabric.common.Util.safeExecution;
import static com.jaltenor.fabric.common.ini.SettingsHolder.isPropertyField;

public class Configurator {
    /**
     * Null until start and after stop; the static load then builds beans with environment
     * expansion only.
     */
    private static Configurator instance = null;

    static final Log log = Log.a(Configurator.class);

    private ConfigModel model = new ConfigModel();

    /**
     * Keyed by holderKey; each holder is given settingsHolders.values()::remove as its removal
     * callback, which is why loops below iterate over copies.
     */
    private final Map<String, SettingsHolder> settingsHolders = new HashMap<>();
    private final File file;
    /**
     * Only used to give each weakly held object its own key.
     */
    private long seqKey = 0;

    /**
     * Cluster-wide overrides, keyed "section.key". They win over the file until removed.
     */
    private static final Map<String, String> overrides = new HashMap<>();


    Configurator(File file) throws IOException {
        this(file,false);
    }

    Configurator(File file,boolean jmx) throws IOException {
        this.file = file;
        // The file is loaded before the JMX views register: "file" shows the model, "memory" shows
        // the fields held by the hooked objects.
        load();
        if (jmx) {
            JmxPublisher.register("file",this::fileSnapshot);
            JmxPublisher.register("memory",this::settingSnapshot);
        }
    }

    private synchronized Map<String, String> settingSnapshot() {
        Map<String,String> ss = new HashMap<>();

        for (SettingsHolder sh: new ArrayList<>(settingsHolders.values())) {
            sh.snapshot(ss);
        }
        return ss;
    }

    private synchronized Map<String, String> fileSnapshot() {
        return model.niceSnapshot();
    }


    /**
     * reload logs every change whose reported flag is still false after all holders have seen it.
     */
    static class Change {
        final String key;
        final String before;
        final String after;
        boolean reported= false;

        Change(String key, String before, String after) {
            this.key = key;
            this.before = before;
            this.after = after;
        }

        public String toString() {
            return String.format("Change{key='%s', before='%s', after='%s'}", key, before, after);
        }
    }

    /**
     * Swaps in a fresh model before reparsing and keeps the previous one, so compare can tell
     * which keys were encrypted before; needWrite is a one-element array used as an out-parameter.
     */
    List<Change> loadAndDelta(boolean[] needWrite) throws IOException {
        Map<String, String> start = model.snapshot();
        ConfigModel pm = model;
        model = new ConfigModel();

        load();

        return compare(start,model.snapshot(),pm,needWrite);
    }

    /**
     * Order matters: compute the delta, then let overrides win by removing their keys, then apply
     * the rest, then save. sh.set is evaluated before the "||" so every holder runs even after one
     * has asked for a write.
     */
    synchronized void reload() {
        rte( () -> {
            boolean[] needWrite = {false};
            List<Change> changes = loadAndDelta(needWrite);
            synchronized (overrides) {
                changes.removeIf(change -> overrides.containsKey(change.key));
            }

            for (SettingsHolder sh : new ArrayList<>(settingsHolders.values())) {
                needWrite[0] = sh.set(changes, model) || needWrite[0];
            }

            for (Change change: changes) {
                if (!change.reported) {
                    log.info("Change in {} has no active subscribers", change.key);
                }
            }

            if (needWrite[0]) {
                save();
            }
        });
    }

    /**
     * Destroys start: matched keys are removed and the leftovers are deletions. Example: start
     * {a.x=1, a.y=2}, end {a.x=1, a.z=3} gives a.z null→3 and a.y 2→null. An unchanged key that
     * was encrypted before, for example one whose cipher text was replaced by the same plain text,
     * is encrypted again, and a save is requested for every such key.
     */
    private List<Change> compare(Map<String, String> start, Map<String, String> end, ConfigModel previousModel, boolean[] needSave) {
        List<Change> changes = new ArrayList<>();

        end.forEach( (k, nv) -> {
            String ov = start.remove(k);
            if (!eq(ov,nv))
                changes.add(new Change(k,ov,nv));
            else {
                if (previousModel.isEncrypted(k)) {
                    model.assureEncrypted(k);
                    needSave[0] = true;
                }
            }
        });

        start.forEach( (k,ov) -> { changes.add(new Change(k,ov,null)); });

        return changes;
    }

    /**
     * Blank lines are counted and emitted only ahead of the next non-blank line, so a run of N
     * blanks becomes N empty lines and trailing blanks are dropped; a missing file leaves the
     * model empty.
     */
    private synchronized void load() throws IOException {
        if (file.exists()) {
            int[] emptyLines = {0};
            try (Stream<String> stream = Files.lines(Paths.get(file.getAbsolutePath()))) {
                stream
                        .forEach(line -> {
                            line = line.trim();
                            if (line.isEmpty())
                                emptyLines[0]++;
                            else {
                                for (int i = 0; i < emptyLines[0]; i++)
                                    model.set("");
                                emptyLines[0] = 0;
                                model.set(line);
                            }
                        });
            }
        }
    }

    /**
     * Static, so only the first failed write in the process is logged.
     */
    private static boolean warnOnce = true;
    private synchronized void save() {
        try {
            // Writes a sibling temp file and moves it atomically so readers never see a partial
            // file. Bytes are UTF-8, matching how load reads them.
            Path temp = Paths.get(file.getAbsolutePath() + ".__write_tmp");
            Path dest = Paths.get(file.getAbsolutePath());
            Files.write(temp, model.toString().getBytes(StandardCharsets.UTF_8));
            move(temp, dest);
        } catch (Exception e) {
            if (warnOnce) {
                log.warn("Cannot write config.ini file", e);
                warnOnce = false;
            }
        }
    }

    /**
     * On failure the temp file is deleted and the exception is rethrown to save, which logs it.
     */
    private void move(Path temp, Path dest) throws IOException {
        try {
            Files.move(temp, dest,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            safeExecution(()->Files.delete(temp));
            throw ex;
        }
    }

    /**
     * A no-op before start; otherwise the object is hooked with a weak reference.
     */
    public static void hook(Settings settings)  {
        if (instance != null)
            instance.hookObject(settings,null,true);
    }

    synchronized void hookObject(Settings settings)  {
        hookObject(settings,null, true);
    }

    /**
     * Returns the existing instance for the same class and section when its holder still yields
     * one; otherwise builds a new instance, and setAccessible lets the no-arg constructor be
     * non-public.
     */
    synchronized <T extends Settings> T createAndHookObject(Class<T> settingsClass,String sectionOverride) {
        SettingsHolder sh = settingsHolders.get(holderKey(settingsClass,sectionOverride,false));
        T t = null;
        if (sh != null)
            t = (T) sh.ref();
        if (t == null) {
            t = rte(() -> {
                Constructor<T> ctor = settingsClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ctor.newInstance();
            });
            hookObject(t, sectionOverride,false);
        }

        return t;
    }

    /**
     * The holder is filled from the file, saving if it asks for a write, and then current
     * overrides are applied as changes from an empty previous map, so each overridden key moves
     * from its file value to its override. afterFirstLoad runs last.
     */
    synchronized void hookObject(Settings settings, String sectionOverride,boolean weakReference)  {
        SettingsHolder sh = new SettingsHolder(settings,settingsHolders.values()::remove, sectionOverride,weakReference);
        settingsHolders.put(holderKey(settings.getClass(), sectionOverride, weakReference), sh);
        if (sh.setAll(model))
            save();
        sh.set(overrideChanges(new HashMap<>(), currentOverrides()), model);

        settings.afterFirstLoad();
    }

    private String holderKey(Class<? extends Settings> cls, String sectionOverride, boolean weakReference) {
        // For example, class a.b.Db with no section annotation gives "a.b.Db|db"; a weak reference
        // instead gets "0", "1" and so on.
        if (weakReference)
            return "" + (seqKey++);

        String section = def(sectionOverride,section(cls));
        return cls.getCanonicalName() + "|" + section;
    }

    private String section(Class<? extends Settings> cls) {
        Settings.section sa = cls.getAnnotation(Settings.section.class);
        return sa != null ? sa.value() : cls.getSimpleName().toLowerCase();
    }

    int cleanup() {
        // Calls ref() on every holder, then reports the holder count.
        new ArrayList<>(settingsHolders.values()).forEach(SettingsHolder::ref);

        return settingsHolders.size();
    }

    int hooked() {
        return settingsHolders.size();
    }

    public static <T extends Settings> T load(Class<T> settingsClass) {
        return load(settingsClass,null);
    }

    public static <T extends Settings> T load(Class<T> settingsClass,String sectionOverride) {
        // Without an instance the bean is not hooked: it gets only environment expansion of its
        // String property fields and is never updated later.
        return instance == null ?
                rte(() -> justEnv(settingsClass.getConstructor().newInstance())) :
                instance.createAndHookObject(settingsClass,sectionOverride);
    }

    private static <T extends Settings> T justEnv(T bean) throws IllegalAccessException {
        // getFields returns public fields only, inherited ones included.
        for (Field f: bean.getClass().getFields()) {
            if (isPropertyField(f)) {
                if (f.getType() == String.class) {
                    String s = (String) f.get(bean);
                    if (s != null)
                        f.set(bean, dynamicString(s));
                }
            }
        }

        return bean;
    }



    /**
     * Every hooked setting by "section.key", sorted. Empty before start().
     */
    public static Map<String, FieldData> settingsSnapshot() {
        Map<String, FieldData> fields = new TreeMap<>();
        if (instance != null) {
            instance.fieldsData(fields);
        }
        return fields;
    }

    private synchronized void fieldsData(Map<String, FieldData> fields) {
        for (SettingsHolder sh : new ArrayList<>(settingsHolders.values())) {
            sh.fieldsData(fields);
        }
    }

    /**
     * A copy of the overrides, each with the default of the setting it overrides.
     */
    public static Map<String, OverrideValue> overridesSnapshot() {
        Map<String, FieldData> fields = settingsSnapshot();
        Map<String, OverrideValue> snapshot = new HashMap<>();
        currentOverrides().forEach((k, v) -> {
            FieldData fd = fields.get(k);
            snapshot.put(k, new OverrideValue(v, fd == null ? null : fd.defaultValue()));
        });
        return snapshot;
    }

    /**
     * Replaces the whole set of overrides. A key that gains, changes or loses an override is applied
     * to the hooked settings like a reload; a removed override goes back to the file's value or
     * the default.
     */
    public static void setOverrides(Map<String, ?> newOverrides) {
        Map<String, String> next = new HashMap<>();
        // A null value stays a null entry, so that key's change targets null instead of falling
        // back to the file.
        newOverrides.forEach((k, v) -> next.put(k, v == null ? null : String.valueOf(v)));
        Map<String, String> previous = currentOverrides();
        synchronized (overrides) {
            overrides.clear();
            overrides.putAll(next);
        }
        if (instance != null) {
            instance.applyOverrides(previous, next);
        }
    }

    private static Map<String, String> currentOverrides() {
        synchronized (overrides) {
            return new HashMap<>(overrides);
        }
    }

    /**
     * Unlike reload, nothing is saved and the holders' write requests are ignored.
     */
    private synchronized void applyOverrides(Map<String, String> previous, Map<String, String> next) {
        List<Change> changes = overrideChanges(previous, next);
        for (SettingsHolder sh : new ArrayList<>(settingsHolders.values())) {
            sh.set(changes, model);
        }
    }

    /**
     * The changes from one set of overrides to another, each key's value falling back to the file.
     */
    private List<Change> overrideChanges(Map<String, String> previous, Map<String, String> next) {
        Map<String, String> file = model.snapshot();
        Set<String> keys = new HashSet<>(previous.keySet());
        keys.addAll(next.keySet());
        List<Change> changes = new ArrayList<>();
        for (String k : keys) {
            // Example: file db.port=5, previous {}, next {db.port=9} gives 5→9; removing it later
            // gives 9→5.
            String before = previous.containsKey(k) ? previous.get(k) : file.get(k);
            String after = next.containsKey(k) ? next.get(k) : file.get(k);
            if (!eq(before, after)) {
                changes.add(new Change(k, before, after));
            }
        }
        return changes;
    }

    @Override
    public String toString() {
        return model.toString();
    }


    public static Runnable start(String path) throws IOException {
        return start(path,false);
    }

    public static Runnable start(String path,boolean jmx) throws IOException {
        // A second start keeps the first instance and returns a no-op. The returned reload can
        // serve as a file-change callback, such as for FileChangeMonitor.registerFile.
        if (instance != null)
            return ()->{};

        File f = new File(path);
        if (!f.exists())
            log.info("Creating new configuration file at " + f.getAbsolutePath());

        instance = new Configurator(f,jmx);
        return instance::reload;
    }

    public static void stop()  {
        // Only clears the singleton; the static overrides remain.
        instance = null;
    }

    public static boolean isSectionExists(String sectionName) {
        return instance != null && instance.model.isSectionExists(sectionName) ;
    }

    public static String query(String sectionName,String key) {
        // Requires start to have run, since instance is dereferenced without a check.
        return instance.model.get(sectionName,key);
    }


}
