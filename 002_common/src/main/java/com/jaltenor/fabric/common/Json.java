/*
 * Builds and caches one Gson configuration per combination of Feature flags and wraps it with
 * string, reader, writer and stream helpers. get folds the requested features into a bit key and
 * creates the instance on first use through the private constructor. That constructor runs each
 * feature's yes or no action on a GsonBuilder, then adds the adapters that every instance shares:
 * one for Iterables that are not Collections and one for java.sql.Array. Feature-specific adapters
 * cover NaN and infinite numbers and java.util.Date values.
 */
package com.jaltenor.fabric.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

public class Json {
    /**
     * A no-op action for a Feature side that leaves the builder unchanged.
     */
    private static final Consumer<GsonBuilder> NA = b -> { };
    private final Gson gson;

    /**
     * Each feature holds the builder change applied when it is requested (yes) and the one applied
     * when it is not (no). Leaving a feature out can therefore still change Gson's defaults, as
     * HTML_ESCAPE, ONLY_DOUBLES and LOCAL_DATE do.
     */
    public enum Feature {
        SERIALIZE_NULLS(GsonBuilder::serializeNulls, NA),
        HTML_ESCAPE(NA, GsonBuilder::disableHtmlEscaping),
        NICE(GsonBuilder::setPrettyPrinting, NA),
        LENIENT(GsonBuilder::setLenient, NA),
        /**
         * When requested, numbers read into a Number-typed field become Double. When not
         * requested, both Number fields and untyped values use LONG_OR_DOUBLE, so 3 reads as a
         * Long and 3.5 as a Double.
         */
        ONLY_DOUBLES(b -> b.setNumberToNumberStrategy(ToNumberPolicy.DOUBLE), b -> {
            b.setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
            b.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE);
        }),
        SUPPORT_DOUBLE_NAN(b -> b.registerTypeHierarchyAdapter(Double.class, new NaNAndInfiniteNumberSerializer()).registerTypeHierarchyAdapter(Float.class, new NaNAndInfiniteNumberSerializer()), NA),
        /**
         * The Date adapters are registered only when LOCAL_DATE is not requested.
         */
        LOCAL_DATE(NA, b -> b.registerTypeHierarchyAdapter(java.util.Date.class, new DateSerializer()).registerTypeHierarchyAdapter(java.util.Date.class, new DateDeserializer()));

        private final int bit;
        private final Consumer<GsonBuilder> yes;
        private final Consumer<GsonBuilder> no;

        Feature(Consumer<GsonBuilder> yes, Consumer<GsonBuilder> no) {
            this.yes = yes;
            this.no = no;
            // Each feature gets a distinct power of two starting at 2: SERIALIZE_NULLS is 2,
            // HTML_ESCAPE is 4, and LOCAL_DATE, the seventh, is 128.
            this.bit = 1 << (ordinal() + 1);
        }
    }

    /**
     * Shared across threads. computeIfAbsent builds at most one Json per key, so repeated get
     * calls with the same features return the same instance.
     */
    private static final Map<Integer, Json> jsons = new ConcurrentHashMap<>();

    // load Time eagerly
    static {
        Time.now();
    }

    public static Json get(Feature... features) {
        // For example, get(NICE, LENIENT) gives 8 + 16 = 24, and get() with no features gives 0,
        // the configuration with every no action applied.
        int key = 0;
        for (Feature f : features) {
            key += f.bit;
        }
        return jsons.computeIfAbsent(key, Json::new);
    }

    private Json(int key) {
        GsonBuilder builder = new GsonBuilder();
        // Every feature is visited, not just the requested ones, so each configuration is fully
        // determined by its key.
        for (Feature f : Feature.values()) {
            boolean active = (key & f.bit) != 0;
            (active ? f.yes : f.no).accept(builder);
        }

        builder.registerTypeAdapterFactory(IterableTypeAdapterFactory.FACTORY);
        builder.registerTypeHierarchyAdapter(java.sql.Array.class, new SqlArraySerializer());

        gson = builder.create();
    }

    public <T> T fromJson(String json) {
        // Parses into Gson's generic values: maps, lists, strings, numbers and booleans. The
        // return type is an unchecked cast, so a mismatch shows up as a ClassCastException where
        // the result is used.
        return (T) gson.fromJson(json, Object.class);
    }

    public <T> T fromJson(String json, Type typeOfT) {
        return gson.fromJson(json, typeOfT);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public <T> T fromJson(Reader reader, Type typeOfT) {
        return gson.fromJson(reader, typeOfT);
    }

    public <T> T fromJson(InputStream inputStream, Type typeOfT) {
        // Decodes bytes with the platform default charset, and the reader is not closed here.
        return fromJson(new InputStreamReader(inputStream), typeOfT);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public void toJson(Object object, Writer writer) throws IOException {
        // Passing Object.class lets Gson pick the adapter from the value's runtime class.
        toJson(object, Object.class, writer);
    }

    public void toJson(Object object, Type typeOfSrc, Writer writer) throws IOException {
        JsonWriter wr = gson.newJsonWriter(writer);
        gson.toJson(object, typeOfSrc, wr);
        // Flushes so that buffered output reaches the writer; neither the JsonWriter nor the
        // target writer is closed.
        wr.flush();
    }

    public void toJson(Object object, OutputStream outputStream) throws IOException {
        toJson(object, Object.class, outputStream);
    }

    public void toJson(Object object, Type typeOfSrc, OutputStream outputStream) throws IOException {
        // The OutputStreamWriter uses the platform default charset and buffers its output, so the
        // flush below is needed for the bytes to reach outputStream.
        JsonWriter js = gson.newJsonWriter(new OutputStreamWriter(outputStream));
        gson.toJson(object, typeOfSrc, js);
        js.flush();
    }

    public Gson gson() {
        return gson;
    }

    private static class NaNAndInfiniteNumberSerializer implements JsonSerializer<Number> {
        @Override
        public JsonElement serialize(Number n, Type type, JsonSerializationContext jsonSerializationContext) {
            // NaN and infinities become JSON null instead of a number. Finite values, Float
            // included, are written through doubleValue.
            return Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue()) ? null : new JsonPrimitive(n.doubleValue());
        }
    }

    public static class DateSerializer implements JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext jsonSerializationContext) {
            String f;
            // java.sql date and time types keep their own toString form; any other Date is
            // formatted by Time.SIMPLE_UTC_FORMAT from its epoch milliseconds.
            if (date instanceof java.sql.Time || date instanceof java.sql.Date || date instanceof Timestamp)
                f = date.toString();
            else
                f = Time.SIMPLE_UTC_FORMAT.apply(date.getTime());
            return new JsonPrimitive(f);
        }
    }

    public static class DateDeserializer implements JsonDeserializer<Date> {
        /**
         * Seconds, milliseconds and zone offset are optional, and parsing uses Time.UTC. The
         * result is always a plain java.util.Date, whatever subtype was requested.
         */
        private static final ToLongFunction<String> parser = Time.parser("yyyy-MM-dd HH:mm[:ss[.SSS[Z]]]", Time.UTC);

        @Override
        public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            return new Date(parser.applyAsLong(jsonElement.getAsString()));
        }
    }

    private static class SqlArraySerializer implements JsonSerializer<java.sql.Array> {
        @Override
        public JsonElement serialize(java.sql.Array arr, Type type, JsonSerializationContext jsonSerializationContext) {
            // Each element goes through the serialization context, so the instance's registered
            // adapters, such as the NaN or Date ones, apply to array elements too.
            JsonArray j = new JsonArray();
            // getArray returns an Object, which selects the reflective constructor, so any array
            // type returned by getArray can be iterated.
            AnIterable.from(new ArrayIterator<>(Util.rte(() -> arr.getArray()))).forEach(o -> j.add(jsonSerializationContext.serialize(o)));
            return j;
        }
    }

    static final class IterableTypeAdapterFactory implements TypeAdapterFactory {
        public static final TypeAdapterFactory FACTORY = new IterableTypeAdapterFactory();

        private IterableTypeAdapterFactory() {}

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Returning null tells Gson that this factory does not apply. Collections are left to
            // Gson's built-in adapters, and non-Iterables to other adapters.
            if (!Iterable.class.isAssignableFrom(typeToken.getRawType()) ||
                    Collection.class.isAssignableFrom(typeToken.getRawType())) {
                return null;
            }
            // The element adapter comes from the same Gson, so feature-specific and custom
            // adapters are used for each element.
            Type elementType = getTypeParameter0(typeToken.getType());
            TypeAdapter<?> elementTypeAdapter = gson.getAdapter(TypeToken.get(elementType));
            TypeAdapter<Iterable<Object>> iterableTypeAdapter = IterableTypeAdapter.get((TypeAdapter<Object>) elementTypeAdapter);
            return (TypeAdapter<T>) iterableTypeAdapter;
        }

        private static Type getTypeParameter0(Type type) {
            // For a raw class, the first type argument of its first directly implemented
            // parameterized interface is used, so a class implementing Iterable<String> yields
            // String. Interfaces of superclasses are not searched.
            if (type instanceof Class) {
                Type[] interfaces = ((Class<?>) type).getGenericInterfaces();
                for (Type i : interfaces) {
                    if (i instanceof ParameterizedType)
                        return ((ParameterizedType) i).getActualTypeArguments()[0];
                }
            }

            if (!(type instanceof ParameterizedType)) {
                // A raw type with no parameterized interface falls back to Object, so elements are
                // written by their runtime type.
                return Object.class;
            }
            return ((ParameterizedType) type).getActualTypeArguments()[0];
        }

        private static final class IterableTypeAdapter<E> extends TypeAdapter<Iterable<E>> {
            private final TypeAdapter<E> elementTypeAdapter;

            private IterableTypeAdapter(TypeAdapter<E> elementTypeAdapter) {
                this.elementTypeAdapter = elementTypeAdapter;
            }

            private static <E> TypeAdapter<Iterable<E>> get(TypeAdapter<E> elementTypeAdapter) {
                // nullSafe makes a null Iterable write JSON null, and makes JSON null read back as
                // null.
                return new IterableTypeAdapter<E>(elementTypeAdapter).nullSafe();
            }

            @Override
            public void write(JsonWriter jsonWriter, Iterable<E> elements) throws IOException {
                jsonWriter.beginArray();
                // Elements are pulled one by one from the Iterable's iterator, so an Iterable that
                // can be traversed only once is used up here.
                for (E e : elements) {
                    elementTypeAdapter.write(jsonWriter, e);
                }
                jsonWriter.endArray();
            }

            @Override
            public Iterable<E> read(JsonReader jsonReader) throws IOException {
                jsonReader.beginArray();
                // Reading always builds an ArrayList, whatever Iterable type was declared, so the
                // result is a list and not an instance of that type.
                Collection<E> elements = new ArrayList<>();
                while (jsonReader.hasNext()) {
                    E e = elementTypeAdapter.read(jsonReader);
                    elements.add(e);
                }
                jsonReader.endArray();
                return elements;
            }
        }
    }
}
