/*
 * Persists a PIOConfig as JSON through FileStore under one of two names: PIOState.bin for the
 * current state and PIOInitialState.bin for a saved initial copy. Every load and save here locks
 * on the ConfigStore class, so these calls do not interleave across threads. Gson is built per
 * call with InterfaceAdapter registered for PhotoSource and AnalyticsTracker, so values of those
 * types are written with their concrete class name and restored as that class. Failures are
 * swallowed: a load returns null and a save returns false.
 */
package unnamed;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import print.io.PIOConfig;
import print.io.analytics.AnalyticsTracker;
import print.io.photosource.PhotoSource;

public class ConfigStore {
    private static Gson createGson() {
        return new GsonBuilder().registerTypeAdapter(PhotoSource.class, new InterfaceAdapter()).
                registerTypeAdapter(AnalyticsTracker.class, new InterfaceAdapter()).create();
    }

    public static String toJson(PIOConfig config) {
        return createGson().toJson(config);
    }

    public static PIOConfig loadConfig(Context context) {
        return loadConfig(context, false);
    }

    /**
     * A null context, a missing file or any parse failure yields null.
     */
    public static PIOConfig loadConfig(Context context, boolean initial) {
        PIOConfig config = null;
        if (null != context) {
            synchronized (ConfigStore.class) {
                String filename = initial ? "PIOInitialState.bin" : "PIOState.bin";
                try {
                    String input = FileStore.readFile(context, filename);
                    if (input != null) {
                        config = createGson().fromJson(input, PIOConfig.class);
                    }
                } catch (Exception e) {
                    // on failure no config is returned
                }
            }
        }
        return config;
    }

    public static boolean saveConfig(Context context, PIOConfig config) {
        return saveConfig(context, config, false);
    }

    public static boolean saveConfig(Context context, PIOConfig config, boolean initial) {
        boolean result = false;
        if (null != context) {
            synchronized (ConfigStore.class) {
                try {
                    String output = toJson(config);
                    // An initial save writes the same JSON to both files. The returned result
                    // reflects only the write to PIOState.bin.
                    if (initial) {
                        FileStore.writeFile(context, "PIOInitialState.bin", output);
                    }
                    result = FileStore.writeFile(context, "PIOState.bin", output);
                } catch (Exception e) {
                    // on failure false is returned
                }
            }
        }
        return result;
    }

    /**
     * Wraps each value as an object with a "type" member holding its concrete class name and a
     * "data" member holding its serialized fields, and unwraps that shape on reading.
     */
    static class InterfaceAdapter<T>
            implements JsonSerializer<T>, JsonDeserializer<T> {
        private InterfaceAdapter() {
        }

        private static JsonElement getMember(JsonObject json, String memberName) {
            JsonElement member = json.get(memberName);
            if (member == null) {
                throw new JsonParseException("no '" + memberName + "' member found in what was expected to be an interface wrapper");
            }
            return member;
        }

        private static Type toType(JsonElement typeName) {
            try {
                return Class.forName(typeName.getAsString());
            } catch (ClassNotFoundException cnfe) {
                throw new JsonParseException(cnfe);
            }
        }

        @Override
        public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject wrapper = new JsonObject();
            wrapper.addProperty("type", src.getClass().getName());
            // context.serialize(src) goes by the runtime class rather than the registered
            // interface type, so the concrete fields are written instead of another wrapper.
            wrapper.add("data", context.serialize(src));
            return wrapper;
        }

        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext deserializer) throws JsonParseException {
            // The cast throws ClassCastException if the element is not a JSON object, and
            // getMember throws JsonParseException if "type" or "data" is missing.
            JsonObject wrapper = (JsonObject) json;
            JsonElement typeName = getMember(wrapper, "type");
            JsonElement data = getMember(wrapper, "data");
            // Class.forName loads the recorded class name. An unknown class becomes a
            // JsonParseException, which the catch in loadConfig turns into a null config.
            Type actualType = toType(typeName);
            return deserializer.deserialize(data, actualType);
        }
    }
}
