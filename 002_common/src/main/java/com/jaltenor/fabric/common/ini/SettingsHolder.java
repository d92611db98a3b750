/*
 * Binds one Settings object's non-final, non-transient fields to sections and keys of a
 * ConfigModel through reflection. The constructor records every such field that starts non-null,
 * in name order, together with its default. setAll then loads model values into the fields and
 * offers defaults and descriptions back to the model. set applies later Change batches and calls
 * afterReload with the changed field names, and fieldsData and snapshot report current values with
 * encrypted ones masked. When the object is held weakly and has been collected, ref reports this
 * holder to lostReference and each of these operations does nothing.
 */
package com.jaltenor.fabric.common.ini;

import com.jaltenor.fabric.common.ini.Configurator.Change;

import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.jaltenor.fabric.common.Util.def;
import static com.jaltenor.fabric.common.Util.dynamicString;
import static com.jaltenor.fabric.common.Util.eq;
import static com.jaltenor.fabric.common.Util.parseEnum;
import static com.jaltenor.fabric.common.Util.rte;
import static com.jaltenor.fabric.common.ini.Configurator.log;
import static java.lang.String.format;

class SettingsHolder {


    /**
     * Either a weak reference's get or a lambda holding a strong reference, so only the weak form
     * can later yield null.
     */
    private final Supplier<Settings> reference;
    /**
     * Field name to default, in alphabetical order. Only fields listed here are ever loaded,
     * changed or reported, and a field whose initial value is null is left out even if it carries
     * a defaultValue annotation.
     */
    private final Map<String, Object> defaultValues;
    private final Consumer<SettingsHolder> lostReference;
    /**
     * When non-null, this is the section for every field, ahead of any section annotation and the
     * class-name fallback.
     */
    private final String sectionOverride;

    SettingsHolder(Settings settings, Consumer<SettingsHolder> lostReference, String sectionOverride, boolean weakReference) {
        this.sectionOverride = sectionOverride;
        this.reference = weakReference ? new WeakReference<>(settings)::get : () -> settings;

        // getFields lists subclass fields before superclass fields and the sort is stable, so a
        // hidden superclass field with the same name loses to the subclass one. That matches what
        // getField finds later.
        this.defaultValues =
                getFields(settings).stream().filter(SettingsHolder::isPropertyField)
                        .filter(f -> rte(() -> f.get(settings) != null))
                        .sorted(Comparator.comparing(Field::getName))
                        .collect(Collectors.toMap(Field::getName, f -> defaultValue(f, settings), (e1, e2) -> e1, LinkedHashMap::new));

        this.lostReference = lostReference;
    }

    /**
     * Walks from the runtime class up to, but not including, Settings, subclass first. It makes
     * each field accessible so private fields can be read and written.
     */
    private static List<Field> getFields(Settings settings) {
        Class<?> cls = settings.getClass();
        List<Field> fields = new ArrayList<>();
        while (cls != Settings.class && cls != null) {
            for (Field field: cls.getDeclaredFields()) {
                field.setAccessible(true);
                fields.add(field);
            }
            cls = cls.getSuperclass();
        }

        return fields;
    }

    /**
     * Searches from the runtime class upward and stops before Settings, so a subclass field wins
     * over a same-named superclass field. When nothing matches, the last lookup's exception is
     * rethrown. If the loop never runs, for example when the runtime class is Settings itself, a
     * fresh NoSuchFieldException is thrown.
     */
    private static Field getField(Settings settings, String name) throws NoSuchFieldException {
        Class<?> aClass = settings.getClass();
        NoSuchFieldException e = null;
        while (aClass != Settings.class && aClass != null) {
            try {
                Field f = aClass.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ee) {
                e = ee;
                aClass = aClass.getSuperclass();
            }
        }
        throw e != null ? e : new NoSuchFieldException(name);
    }

    /**
     * A defaultValue annotation wins over the field's initial value. For example, a field
     * initialised to 5 with an annotation value of 10 records the annotation's value, which
     * valueOf converts to the field type if it is text.
     */
    private Object defaultValue(Field f, Settings settings) {
        return rte(() -> {
            Settings.defaultValue dv = f.getAnnotation(Settings.defaultValue.class);
            return dv == null ? f.get(settings) : dv.value();
        });
    }

    /**
     * Final and transient fields are never treated as settings.
     */
    static boolean isPropertyField(Field f) {
        int m = f.getModifiers();
        return !(Modifier.isFinal(m) || Modifier.isTransient(m));
    }

    /**
     * Returns true if any model.set call reported a change. When the settings object is gone it
     * returns false without touching the model.
     */
    boolean setAll(ConfigModel model) {
        boolean change = false;
        Settings s = ref();
        if (s != null) {
            for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                change |= applyFirstTime(s, entry.getKey(), entry.getValue(), model);
            }
        }
        return change;
    }

    /**
     * The callback runs on every call that finds the object collected, so it can run more than
     * once for the same holder.
     */
    Settings ref() {
        Settings s = reference.get();
        if (s == null)
            lostReference.accept(this);
        return s;
    }

    /**
     * Reads the model's value for this field's section and key and stores it in the field, or the
     * default when the model has none. It then offers the default, the field and class
     * descriptions and the encrypted flag to the model. A hidden field, marked on the field or its
     * class, whose key is absent from the model is not written. A missing field is logged and
     * counts as no change.
     */
    private boolean applyFirstTime(Settings settings, String key, Object defaultValue, ConfigModel model) {
        try {
            Field f = getField(settings, key);
            String section = section(f, settings);
            String newValue = model.get(section, key);
            applyFirstTime(settings, key, newValue, defaultValue);
            boolean hidden = isAnnotation(f, Settings.hidden.class, settings) && newValue == null;
            return !hidden && model.set(section, key, String.valueOf(defaultValue), true, description(f), description(settings), f.isAnnotationPresent(Settings.encrypted.class));
        } catch (NoSuchFieldException e) {
            log.error(e);
            return false;
        }
    }

    /**
     * Conversion or assignment failures, such as "abc" for an int field, are logged with the key
     * and raw text and are not rethrown. Because the set never happened, the field keeps its prior
     * value.
     */
    private void applyFirstTime(Settings settings, String key, String newValue, Object defaultValue) {
        try {
            Field f = getField(settings, key);
            f.set(settings, valueOf(f.getType(), def(newValue, defaultValue)));
        } catch (Exception e) {
            log.error(format("Configurator failed setting %s: %s", key, newValue), e);
        }
    }

    /**
     * Class-level description passed to the model alongside each field's own description, or null
     * when the class has none.
     */
    private String description(Settings settings) {
        Settings.description description = settings.getClass().getAnnotation(Settings.description.class);
        return description != null ? description.value() : null;
    }


    private String description(Field f) {
        Settings.description description = f.getAnnotation(Settings.description.class);
        return description != null ? description.value() : null;
    }

    /**
     * Section order: the holder's override, then a section annotation on the field, then one on
     * the class, then the class's simple name in lower case. For example, ServerSettings becomes
     * "serversettings".
     */
    private String section(Field field, Settings settings) {
        if (sectionOverride != null) {
            return sectionOverride;
        }
        Settings.section sa = annotation(field, Settings.section.class, settings);
        return sa != null ? sa.value() : settings.getClass().getSimpleName().toLowerCase();
    }

    private String tryEnv(String s) { // expand repeatedly until stable, at most 10 rounds
        // changed counts consecutive rounds that altered the text. It drops to 0 and ends the loop
        // as soon as a round leaves the text unchanged, and at 10 rounds the latest result is
        // returned as is.
        int changed = 0;
        do {
            String ns = dynamicString(s);
            changed = eq(ns, s) ? 0 : changed + 1;
            s = ns;
        } while (changed < 10 && changed > 0);
        return s;
    }

    /**
     * Only String input is converted. The text is trimmed and expanded by tryEnv, then parsed for
     * int, long, boolean and enum types, and any other type gets the expanded text. Non-String
     * input, such as a recorded default taken from the field, is returned unchanged. Only "true",
     * in any case, gives true, so "yes" or "1" become false. A bad number throws
     * NumberFormatException to the caller.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object valueOf(Class type, Object input) {
        if(input instanceof String) {
            String value = ((String) input).trim();
            value = tryEnv(value);
            if (Integer.class.isAssignableFrom(type) || type == int.class) {
                return Integer.valueOf(value);
            } else if (Long.class.isAssignableFrom(type) || type == long.class) {
                return Long.valueOf(String.valueOf(value));
            } else if (Boolean.class == type || boolean.class == type) {
                return "true".equalsIgnoreCase(String.valueOf(value));
            }
            else if (Enum.class.isAssignableFrom(type)) {
                return parseEnum(type, value);
            }
            return value;
        }
        return input;
    }

    /**
     * Returns true if any encrypted value was written back to the model. afterReload runs once per
     * batch, and only when at least one field was updated. Its exceptions are logged, so they do
     * not escape after fields have already changed.
     */
    public boolean set(List<Change> changes, ConfigModel model) {
        boolean needWrite = false;
        Settings s = ref();
        Set<String> fieldsChanged = new HashSet<>();
        if (s != null) {
            for (Change change : changes) {
                needWrite |= setChange(s, change, model, fieldsChanged);
            }
            if (!fieldsChanged.isEmpty()) {
                try {
                    s.afterReload(fieldsChanged);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }

        return needWrite;
    }

    /**
     * The key is split on dots and only the first two parts are used, so "db.url" targets field
     * url in section db. A key without a dot fails on the index and is only logged. Keys naming
     * fields absent from defaultValues are ignored, and a field whose section resolves to "*"
     * matches any section.
     */
    private boolean setChange(Settings settings, Change change, ConfigModel model, Set<String> fieldsChanged) {
        boolean needWrite = false;
        try {
            String[] sectionKey = change.key.split("\\.");
            Object dv = defaultValues.get(sectionKey[1]);
            if (dv != null) {
                Field f = getField(settings, sectionKey[1]);
                final String mySection = section(f, settings);
                if (eq("*", mySection) ||
                        eq(sectionKey[0], mySection)) {
                    boolean encrypted = f.isAnnotationPresent(Settings.encrypted.class);
                    // An encrypted field with a non-null new value has it written back to the
                    // model with the encrypted flag. That write is what makes set report that a
                    // write is needed.
                    if (encrypted) {
                        needWrite = encryptOnChange(change, sectionKey, model);
                    }
                    Object current = f.get(settings);
                    // A removed value, where after is null, reverts the field to its recorded
                    // default.
                    Object newValue = valueOf(f.getType(), change.after == null ? dv : change.after);
                    // An update annotation set to false, on the field or its class, keeps the
                    // runtime value unchanged. The name is added before assignment, so if f.set
                    // throws, afterReload still receives it.
                    if (isUpdate(f, settings)) {
                        fieldsChanged.add(f.getName());
                        f.set(settings, newValue);
                        log.info(format("Configurator changed %s from %s to %s", change.key, noenc(encrypted, current), noenc(encrypted, newValue)));
                    } else {
                        log.warn(format("Configurator will not update %s from %s to %s at runtime", change.key, noenc(encrypted, current), noenc(encrypted, newValue)));
                    }
                    // reported is set whether or not the field was actually updated, once the
                    // section matched.
                    change.reported = true;
                }
            }
        } catch (Exception e) {
            log.error(format("Configurator failed changing %s from %s to %s", change.key, change.before, def(change.after, "[default value]")), e);
        }
        return needWrite;
    }

    private Object noenc(boolean encrypted, Object current) {
        return encrypted ? "*** ENCRYPTED ***" : current;
    }

    private boolean encryptOnChange(Change change, String[] sectionKey, ConfigModel model) {
        if (change.after != null) {
            model.set(sectionKey[0], sectionKey[1], change.after, false, null, null, true);
            return true;
        }
        return false;
    }

    /**
     * A field is updatable unless an update annotation on the field, or failing that on the class,
     * says false.
     */
    private boolean isUpdate(Field f, Settings settings) {
        Settings.update update = annotation(f, Settings.update.class, settings);
        return update == null || update.value();
    }

    private <T extends Annotation> boolean isAnnotation(Field f, Class<T> annotation, Settings settings) {
        return annotation(f, annotation, settings) != null;
    }

    /**
     * A field-level annotation takes precedence over the same annotation on the settings class.
     */
    private <T extends Annotation> T annotation(Field f, Class<T> annotation, Settings settings) {
        T t = f.getAnnotation(annotation);
        return t != null ? t : settings.getClass().getAnnotation(annotation);
    }

    /**
     * Fills fields with the live metadata of each setting, keyed "section.field". Encrypted values
     * are masked.
     */
    void fieldsData(final Map<String, FieldData> fields) {
        final Settings s = ref();
        if (s != null) {
            // The map is filled as the loop goes, so if a lookup throws, the entries already put
            // remain in it.
            rte(() -> {
                for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
                    final Field f = getField(s, entry.getKey());
                    final boolean encrypted = f.isAnnotationPresent(Settings.encrypted.class);
                    // For enum types the constants are joined with commas, for example "LOW,HIGH".
                    // For any other type getEnumConstants is null and so is typeValues.
                    final Object[] constants = f.getType().getEnumConstants();
                    final String typeValues = constants == null ? null : Stream.of(constants).map(String::valueOf).collect(Collectors.joining(","));
                    fields.put(section(f, s) + "." + entry.getKey(), new FieldData(encrypted ? "*****" : f.get(s), encrypted, isUpdate(f, s),
                            f.getType().getSimpleName(), typeValues, entry.getValue(), description(f), isAnnotation(f, Settings.hidden.class, s)));
                }
            });
        }
    }

    /**
     * Puts each field's current value as text under "section.field", with null as an empty string
     * and encrypted fields masked. Unlike fieldsData it carries no metadata.
     */
    void snapshot(final Map<String, String> ss) {
        final Settings s = ref();
        if (s != null) {
            rte(() -> {
                for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {

                    final Field f = getField(s, entry.getKey());
                    final String section = section(f, s);
                    final String value = f.isAnnotationPresent(Settings.encrypted.class) ? "*****" : def(f.get(s), "").toString();
                    ss.put(section + "." + entry.getKey(), value);

                }
            });
        }
    }
}
