package net.sysaza.utilities.data;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sysaza.utilities.exceptions.NwRuntimeException;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Maps documents onto {@link NwDataEnabled} classes by reflection over their {@link NwDataField} fields
 * (the class's own and its superclasses').
 */
public final class NwDataUtils {

    /**
     * Static helpers only; never instantiated.
     */
    private NwDataUtils() {
    }

    /** The {@link NwDataField#type()} of every annotated field of {@code clazz}, by document key. */
    public static @NonNull Map<String, NwDataFieldType> getFieldsTypeMap(final @NonNull Class<?> clazz) {
        // Fields come superclass first, so a subclass field that reuses a superclass key
        // overwrites that key's type here.
        Map<String, NwDataFieldType> types = new HashMap<>();
        for (Field field : dataFields(clazz)) {
            NwDataField ann = field.getAnnotation(NwDataField.class);
            types.put(ann.key(), ann.type());
        }
        return Collections.unmodifiableMap(types);
    }

    /**
     * A new instance of {@code clazz} (through its no-argument constructor) whose annotated fields hold the values
     * of {@code doc}; then its {@link NwDataPostDeserialization} methods run. Keys absent from the document leave
     * the field's default. An abstract class is read into the subclass its {@link NwDataImplementationClassSupplier}
     * method names for the document.
     *
     * @throws NwSysDataUtilsException when the class is not {@link NwDataEnabled}, a required key is missing or a value does
     *                     not fit its field
     */
    public static <T> @NonNull T documentToObject(final @NonNull Class<T> clazz, final @NonNull Document doc)
            throws NwSysDataUtilsException {
        // The subclass chosen below is checked again on recursion, so it must carry NwDataEnabled
        // too.
        if (!clazz.isAnnotationPresent(NwDataEnabled.class)) {
            throw new NwSysDataUtilsException(clazz.getName() + " is not NwDataEnabled");
        }
        // Only the abstract class's own declared methods are searched, and the first annotated one
        // is used. With none, instantiation below fails and reports "Cannot instantiate".
        if (Modifier.isAbstract(clazz.getModifiers())) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.isAnnotationPresent(NwDataImplementationClassSupplier.class)) {
                    try {
                        // The supplier must be static and return a subclass of clazz, else
                        // clazz.cast throws. An exception from the supplier arrives wrapped in
                        // InvocationTargetException and is reported below.
                        return clazz.cast(documentToObject((Class<?>) method.invoke(null, doc), doc));
                    } catch (ReflectiveOperationException ex) {
                        throw new NwSysDataUtilsException("No implementation class of " + clazz.getSimpleName(), ex);
                    }
                }
            }
        }
        final T obj;
        try {
            // setAccessible lets a private no-argument constructor be used. A class without one
            // fails with NoSuchMethodException.
            Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            obj = ctor.newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new NwSysDataUtilsException("Cannot instantiate " + clazz.getName(), ex);
        }
        for (Field field : dataFields(clazz)) {
            NwDataField ann = field.getAnnotation(NwDataField.class);
            // An absent key and an explicit null look the same here: both fail a required field
            // and otherwise keep the constructor's value.
            Object value = doc.get(ann.key());
            if (value == null) {
                if (ann.required()) {
                    throw new NwSysDataUtilsException("Missing value for " + ann.key() + " of " + clazz.getSimpleName());
                }
                continue;
            }
            try {
                field.set(obj, convert(value, field.getType(), field.getGenericType(), ann.key()));
            } catch (IllegalAccessException ex) {
                throw new NwSysDataUtilsException("Cannot set " + ann.key() + " of " + clazz.getSimpleName(), ex);
            }
        }
        // Hooks run after every field is set, superclass hooks first. The order within one class
        // follows getDeclaredMethods, which is unspecified.
        for (Class<?> c : hierarchy(clazz)) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(NwDataPostDeserialization.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(obj);
                    } catch (ReflectiveOperationException ex) {
                        throw new NwSysDataUtilsException("Post deserialization of " + clazz.getSimpleName() + " failed", ex);
                    }
                }
            }
        }
        return obj;
    }

    /**
     * {@link #documentToObject(Class, Document)} of the JSON text {@code json}.
     *
     * @throws NwSysDataUtilsException when the text is not a JSON object or does not fit the class
     */
    public static <T> @NonNull T documentToObject(final @NonNull Class<T> clazz, final @NonNull String json)
            throws NwSysDataUtilsException {
        final Document doc;
        try {
            // Relaxed JSON such as single-quoted strings is accepted. Any parse failure is a
            // RuntimeException, reported as checked.
            doc = Document.parse(json);
        } catch (RuntimeException ex) {
            throw new NwSysDataUtilsException("Not a JSON object for " + clazz.getSimpleName(), ex);
        }
        return documentToObject(clazz, doc);
    }

    /** {@link #documentToObject(Class, Document)} with its failure unchecked (an {@link NwRuntimeException}). */
    public static <T> @NonNull T documentToObjectUnchecked(final @NonNull Class<T> clazz, final @NonNull Document doc) {
        try {
            return documentToObject(clazz, doc);
        } catch (NwSysDataUtilsException ex) {
            throw new NwRuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * The document of an {@link NwDataEnabled} object: each annotated field (superclass fields too) under its key;
     * nested NwDataEnabled objects and lists of them as documents, enums as their names; null values are left out.
     */
    public static @NonNull Document objectToDocument(final @NonNull Object obj) throws NwSysDataUtilsException {
        Document doc = new Document();
        for (Field field : dataFields(obj.getClass())) {
            try {
                // toValue returns null only for null, so null fields are left out. Reading the
                // document back leaves such fields at their defaults.
                Object value = toValue(field.get(obj));
                if (value != null) {
                    doc.put(field.getAnnotation(NwDataField.class).key(), value);
                }
            } catch (IllegalAccessException ex) {
                throw new NwSysDataUtilsException("Cannot read " + field.getName(), ex);
            }
        }
        return doc;
    }

    /** {@link #objectToDocument(Object)} with its failure unchecked (an {@link NwRuntimeException}). */
    public static @NonNull Document objectToDocumentUnchecked(final @NonNull Object obj) {
        try {
            return objectToDocument(obj);
        } catch (NwSysDataUtilsException ex) {
            throw new NwRuntimeException(ex.getMessage(), ex);
        }
    }

    private static Object toValue(final Object value) throws NwSysDataUtilsException {
        // Tested before the List case, so a data-enabled class that is also a List is written as a
        // document.
        if (value != null && value.getClass().isAnnotationPresent(NwDataEnabled.class)) {
            return objectToDocument(value);
        }
        // Lists are copied element by element, keeping null elements. Other collections, arrays
        // and maps are stored as they are.
        if (value instanceof List<?> values) {
            List<Object> list = new ArrayList<>();
            for (Object elem : values) {
                list.add(toValue(elem));
            }
            return list;
        }
        // Enums are stored by name() and read back with Enum.valueOf, so renaming a constant
        // breaks stored documents.
        return value instanceof Enum<?> e ? e.name() : value;
    }

    /** The value converted to the field type {@code type} (generic form {@code generic}). */
    private static @Nullable Object convert(final Object value, final Class<?> type, final Type generic,
                                            final String key) throws NwSysDataUtilsException {
        // Document values are boxed, so a primitive field is matched through its wrapper, e.g. an
        // Integer for an int.
        if (type.isPrimitive() ? wrapper(type).isInstance(value) : type.isInstance(value)) {
            // Elements are converted only when the element type is a plain class, e.g. List<Sub>
            // turns each Document into a Sub. Wildcard or nested generic elements pass unchanged.
            if (value instanceof List && generic instanceof ParameterizedType) {
                Type elemType = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (elemType instanceof Class) {
                    List<Object> list = new ArrayList<>();
                    for (Object elem : (List<?>) value) {
                        list.add(elem == null ? null : convert(elem, (Class<?>) elemType, elemType, key));
                    }
                    return list;
                }
            }
            return value;
        }
        if (value instanceof Document && type.isAnnotationPresent(NwDataEnabled.class)) {
            return documentToObject(type, (Document) value);
        }
        // Any value becomes its toString(): 5 gives "5", 5.0 gives "5.0".
        if (type == String.class) {
            return value.toString();
        }
        try {
            // The name must match a constant exactly, case included. An unknown name throws
            // IllegalArgumentException, reported as an invalid value.
            if (type.isEnum()) {
                return enumValue(type, value.toString());
            }
            Class<?> target = type.isPrimitive() ? wrapper(type) : type;
            if (target == Boolean.class) {
                // Anything but "true" in any case gives false: 1 and "yes" both read as false.
                return Boolean.parseBoolean(value.toString());
            }
            if (Number.class.isAssignableFrom(target)) {
                // Text is parsed as a double, and a NumberFormatException is an
                // IllegalArgumentException. Narrowing truncates or wraps: 5.9 gives 5, and
                // 3000000000L into an int gives -1294967296. Float, Short and BigDecimal targets
                // fall through to the throw below.
                Number num = value instanceof Number ? (Number) value : Double.valueOf(value.toString());
                if (target == Integer.class) {
                    return num.intValue();
                } else if (target == Long.class) {
                    return num.longValue();
                } else if (target == Double.class) {
                    return num.doubleValue();
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new NwSysDataUtilsException("Invalid value for " + key + ": " + value, ex);
        }
        throw new NwSysDataUtilsException("Value of " + key + " does not fit " + type.getSimpleName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(final Class<?> type, final String name) {
        // The raw cast satisfies Enum.valueOf's bound; the caller has already checked isEnum.
        return Enum.valueOf((Class<Enum>) type, name);
    }

    /**
     * Only these four primitives are mapped. A short, float, byte or char field returns itself
     * here, matches nothing in convert and always fails when the document has a value.
     */
    private static Class<?> wrapper(final Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        } else if (primitive == long.class) {
            return Long.class;
        } else if (primitive == double.class) {
            return Double.class;
        } else if (primitive == boolean.class) {
            return Boolean.class;
        }
        return primitive;
    }

    /** The annotated, non-static fields of {@code clazz} and its superclasses, made accessible. */
    private static List<Field> dataFields(final Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy(clazz)) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields are skipped even when annotated. setAccessible lets private fields
                // be read and written.
                if (field.isAnnotationPresent(NwDataField.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** {@code clazz} and its superclasses, the topmost first. */
    private static List<Class<?>> hierarchy(final Class<?> clazz) {
        List<Class<?>> classes = new ArrayList<>();
        // Inserting at the front gives topmost first: for C extends B extends A the list is [A, B,
        // C]. Object is left out.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        return classes;
    }
}
