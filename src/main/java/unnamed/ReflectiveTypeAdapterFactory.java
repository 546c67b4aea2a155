package unnamed;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Type adapter factory that reflects over the fields of a class.
 */
public final class ReflectiveTypeAdapterFactory implements TypeAdapterFactory {
	private final ConstructorConstructor constructor;
	private final FieldNamingStrategy fieldNamingPolicy;
	private final Excluder excluder;

	public ReflectiveTypeAdapterFactory(ConstructorConstructor constructor,
			FieldNamingStrategy fieldNamingPolicy, Excluder excluder) {
		this.constructor = constructor;
		this.fieldNamingPolicy = fieldNamingPolicy;
		this.excluder = excluder;
	}

	private BoundField createBoundField(
			final JsonConverter context, final Field field, final String name,
			final TypeToken<?> fieldType, boolean serialize, boolean deserialize) {
		final boolean primitive = TypeUtils.isPrimitive(fieldType.getRawType());

		return new BoundField(name, serialize, deserialize) {
			final TypeAdapter<?> typeAdapter = context.getAdapter(fieldType);
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override void readField(JsonReader reader, Object target) throws IOException, IllegalAccessException {
				Object fieldValue = typeAdapter.read(reader);
				// A JSON null is not stored into a primitive field, so that field keeps its
				// current value; reference fields are set to null.
				if (fieldValue != null || !primitive) {
					field.set(target, fieldValue);
				}
			}
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override void writeField(JsonWriter writer, Object value) throws IOException, IllegalAccessException {
				Object fieldValue = field.get(value);
				TypeAdapterRuntimeTypeWrapper t =
					new TypeAdapterRuntimeTypeWrapper(context, typeAdapter, fieldType.getType());
				t.write(writer, fieldValue);
			}
		};
	}

	private String getFieldName(Field f) {
		SerializedName serializedName = f.getAnnotation(SerializedName.class);
		// An @SerializedName value takes precedence over the naming policy.
		return serializedName == null ? fieldNamingPolicy.translateName(f) : serializedName.value();
	}

	/**
	 * Collects fields from the class and then each superclass up to Object; subclass fields come
	 * first. Interfaces declare no instance fields, so they get an empty map.
	 */
	private Map<String, BoundField> getBoundFields(JsonConverter context, TypeToken<?> type, Class<?> raw) {
		Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
		if (raw.isInterface()) {
			return result;
		}

		Type declaredType = type.getType();
		while (raw != Object.class) {
			Field[] fields = raw.getDeclaredFields();
			for (Field field : fields) {
				boolean serialize = isIncluded(field, true);
				boolean deserialize = isIncluded(field, false);
				if (!serialize && !deserialize) {
					continue;
				}
				// Lets private fields be read and written.
				field.setAccessible(true);
				// Resolves type variables against the concrete type, so a field of type T in
				// Box<String> is bound as String.
				Type fieldType = GsonTypes.resolve(type.getType(), raw, field.getGenericType());
				BoundField boundField = createBoundField(context, field, getFieldName(field),
						TypeToken.get(fieldType), serialize, deserialize);
				// Two included fields with the same JSON name are an error. This includes a
				// subclass field that hides a superclass field of the same name.
				BoundField previous = result.put(boundField.name, boundField);
				if (previous != null) {
					throw new IllegalArgumentException(declaredType + " declares multiple JSON fields named "
							+ previous.name);
				}
			}
			// Moves to the superclass while keeping the generic arguments resolved.
			type = TypeToken.get(GsonTypes.resolve(type.getType(), raw, raw.getGenericSuperclass()));
			raw = type.getRawType();
		}
		return result;
	}

	public <T> TypeAdapter<T> create(JsonConverter context, TypeToken<T> type) {
		Class<? super T> raw = type.getRawType();

		// Primitive classes are not assignable to Object; returning null leaves them to another
		// factory.
		if (!Object.class.isAssignableFrom(raw)) {
			return null; // it's a primitive!
		}

		ObjectConstructor<T> constructor = this.constructor.get(type);
		return new Adapter<T>(constructor, getBoundFields(context, type, raw));
	}

	static abstract class BoundField {
		final String name;
		final boolean serialized;
		final boolean deserialized;

		protected BoundField(String name, boolean serialized, boolean deserialized) {
			this.name = name;
			this.serialized = serialized;
			this.deserialized = deserialized;
		}
		abstract void writeField(JsonWriter writer, Object value) throws IOException, IllegalAccessException;
		abstract void readField(JsonReader reader, Object target) throws IOException, IllegalAccessException;
	}

	public boolean isIncluded(Field f, boolean serializing) {
		if (excluder.excludeClass(f.getType(), serializing) || excluder.excludeField(f, serializing)) {
			return false;
		}
		return true;
	}

	public static final class Adapter<T> extends TypeAdapter<T> {
		private final ObjectConstructor<T> objectConstructor;
		private final Map<String, BoundField> boundFields;

		private Adapter(ObjectConstructor<T> objectConstructor, Map<String, BoundField> boundFields) {
			this.objectConstructor = objectConstructor;
			this.boundFields = boundFields;
		}

		@Override
		public void write(JsonWriter writer, T value) throws IOException {
			if (value == null) {
				writer.nullValue();
				return;
			}

			writer.beginObject();
			try {
				// Names are written in map order, subclass fields before superclass fields.
				for (BoundField boundField : boundFields.values()) {
					if (boundField.serialized) {
						writer.name(boundField.name);
						boundField.writeField(writer, value);
					}
				}
			} catch (IllegalAccessException e) {
				// Every bound field was made accessible, so access failures are not expected here.
				throw new AssertionError();
			}
			writer.endObject();
		}

		@Override
		public T read(JsonReader reader) throws IOException {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}

			// The instance is created before reading, so fields absent from the JSON keep their
			// constructed values.
			T instance = objectConstructor.construct();

			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					BoundField field = boundFields.get(name);
					// Unknown names, and fields excluded from deserialization, are skipped rather
					// than rejected.
					if (field == null || !field.deserialized) {
						reader.skipValue();
					} else {
						field.readField(reader, instance);
					}
				}
			} catch (IllegalStateException e) {
				// Structure mismatches that the reader reports as IllegalStateException are
				// rethrown as JsonIOException.
				throw new JsonIOException(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			reader.endObject();
			return instance;
		}
	}
}
