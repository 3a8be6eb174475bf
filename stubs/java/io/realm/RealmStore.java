// Stand-in for the storage behind Realm's io.realm.Realm: the objects of each class kept in memory,
// keyed by their @PrimaryKey field, and saved as JSON to one file; the real library needs a Gradle
// bytecode transformer and Android native libraries.
package io.realm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All methods are synchronized on the store; Realm holds the same lock around a whole transaction.
 */
final class RealmStore {

    /**
     * The real library also names its default file default.realm, but stores its own binary format
     * there; this stub writes JSON under that name, so neither can read the other's file.
     */
    private static final String FILE_NAME = "default.realm";

    // Dates are kept as milliseconds, so nothing is lost in the file.
    private static final Gson GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(Date.class,
                    (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeHierarchyAdapter(Date.class,
                    (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private final File dir;
    private final File file;
    private Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new LinkedHashMap<>();

    RealmStore(File dir) {
        this.dir = dir;
        this.file = new File(dir, FILE_NAME);
        load();
    }

    File getDir() {
        return dir;
    }

    synchronized List<RealmObject> findAll(Class<?> clazz) {
        LinkedHashMap<Object, RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    synchronized void put(RealmObject object) {
        Object key = value(primaryKeyField(object.getClass()), object);
        tables.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(key, object);
    }

    synchronized void remove(RealmObject object) {
        LinkedHashMap<Object, RealmObject> table = tables.get(object.getClass());
        if (table != null) {
            table.values().remove(object);
        }
    }

    /** A copy of the tables (not of the objects), for undoing a failed transaction. */
    synchronized Map<Class<?>, LinkedHashMap<Object, RealmObject>> snapshot() {
        Map<Class<?>, LinkedHashMap<Object, RealmObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
            copy.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
        }
        return copy;
    }

    synchronized void restore(Map<Class<?>, LinkedHashMap<Object, RealmObject>> snapshot) {
        // Only table membership comes back; fields changed on stored objects during the
        // transaction keep their new values, unlike Realm, where cancelling a transaction also
        // undoes those field changes.
        tables = snapshot;
    }

    /** Writes every table to the file; a temporary file and a rename keep the old file on failure. */
    synchronized void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> entry : tables.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmObject object : entry.getValue().values()) {
                array.add(GSON.toJsonTree(object));
            }
            root.add(entry.getKey().getName(), array);
        }
        File temp = new File(dir, FILE_NAME + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + temp, e);
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("Cannot replace " + file);
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey(), true, RealmStore.class.getClassLoader());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    put((RealmObject) GSON.fromJson(element, clazz));
                }
            }
        } catch (IOException | RuntimeException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
        }
        // Real Realm accepts model classes without a @PrimaryKey field; this stub throws here for
        // any stored class that lacks one, because it keys each table by that field.
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
    }

    static Object readField(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return value(field, object);
                }
            }
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + object.getClass().getName());
    }

    private static Object value(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
