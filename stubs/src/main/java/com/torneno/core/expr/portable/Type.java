/*
 * Stand-in for the platform's type system: a registry of types by id, QName and QName string,
 * with list types, record types and casts between compatible storage.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.namespace.QName;

public final class Type<T> {
    public static final String SYS_NS = "http://www.torneno.com/ae/types/2009";
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private static final Map<Long, Type<?>> BY_ID = new ConcurrentHashMap<>();
    private static final Map<QName, Type<?>> BY_QNAME = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(10_000);

    public static final Type<Object> NULL = scalar(0L, SYS_NS, "Null", Object.class);
    public static final Type<Integer> INTEGER = scalar(1L, XSD_NS, "int", Integer.class);
    public static final Type<Double> DOUBLE = scalar(2L, XSD_NS, "double", Double.class);
    public static final Type<String> STRING = scalar(3L, XSD_NS, "string", String.class);
    public static final Type<Integer> BOOLEAN = scalar(4L, XSD_NS, "boolean", Integer.class);
    public static final Type<Timestamp> TIMESTAMP = scalar(9L, XSD_NS, "dateTime", Timestamp.class);
    public static final Type<Type> TYPE = scalar(6L, SYS_NS, "Type", Type.class);
    public static final Type<Object> VARIANT = scalar(7L, SYS_NS, "Variant", Object.class);
    public static final Type<Dictionary> DICTIONARY = scalar(8L, SYS_NS, "Dictionary", Dictionary.class);
    public static final Type<ImmutableDictionary> MAP = scalar(10L, SYS_NS, "Map", ImmutableDictionary.class);
    public static final Type<Integer> CONTENT_CONSTANT = scalar(11L, SYS_NS, "ContentConstant", Integer.class);
    public static final Type<Integer> CONNECTED_SYSTEM = scalar(12L, SYS_NS, "ConnectedSystem", Integer.class);
    public static final Type<Integer> OUTBOUND_INTEGRATION = scalar(13L, SYS_NS, "OutboundIntegration", Integer.class);
    public static final Type<Integer> APPLICATION = scalar(14L, SYS_NS, "Application", Integer.class);
    public static final Type<Integer> DATATYPE = scalar(15L, SYS_NS, "DataType", Integer.class);
    public static final Type<Integer> PROCESS_MODEL = scalar(16L, SYS_NS, "ProcessModel", Integer.class);
    public static final Type<Integer> USER = scalar(17L, SYS_NS, "User", Integer.class);
    public static final Type<Integer> GROUP = scalar(18L, SYS_NS, "Group", Integer.class);
    public static final Type<Integer> FOLDER = scalar(19L, SYS_NS, "Folder", Integer.class);
    public static final Type<Integer> DOCUMENT = scalar(20L, SYS_NS, "Document", Integer.class);
    public static final Type<Integer> RULE = scalar(21L, SYS_NS, "Rule", Integer.class);
    public static final Type<Integer> INTERFACE = scalar(22L, SYS_NS, "Interface", Integer.class);
    public static final Type<Integer> RECORD_TYPE = scalar(23L, SYS_NS, "RecordType", Integer.class);
    public static final Type<Integer> SITE = scalar(24L, SYS_NS, "Site", Integer.class);

    public static final Type<Integer[]> LIST_OF_INTEGER = INTEGER.listOf();
    public static final Type<String[]> LIST_OF_STRING = STRING.listOf();
    public static final Type<Variant[]> LIST_OF_VARIANT = VARIANT.listOf();
    public static final Type<Variant[]> LIST = LIST_OF_VARIANT;
    public static final Type<Dictionary[]> LIST_OF_DICTIONARY = DICTIONARY.listOf();
    public static final Type<ImmutableDictionary[]> LIST_OF_MAP = MAP.listOf();

    private final Long id;
    private final QName qname;
    private final Class<T> storage;
    private final Type<?> elementType;
    private final String[] fieldNames;
    private Type<?> listType;

    private Type(Long id, QName qname, Class<T> storage, Type<?> elementType, String[] fieldNames) {
        this.id = id;
        this.qname = qname;
        this.storage = storage;
        this.elementType = elementType;
        this.fieldNames = fieldNames;
        BY_ID.put(id, this);
        BY_QNAME.put(qname, this);
    }

    private static <S> Type<S> scalar(long id, String ns, String name, Class<S> storage) {
        return new Type<>(id, new QName(ns, name), storage, null, null);
    }

    /** Registers a record type with its field names, or returns the one already registered. */
    public static synchronized Type<Record> registerRecordType(QName qname, String... fieldNames) {
        Type<?> existing = BY_QNAME.get(qname);
        if (existing != null) {
            return (Type<Record>) existing;
        }
        return new Type<>(NEXT_ID.getAndIncrement(), qname, Record.class, null, fieldNames);
    }

    /** Registers a type of design object (or another scalar type) under an id and QName. */
    public static synchronized Type<Object> registerType(long id, QName qname) {
        Type<?> existing = BY_ID.get(id);
        return existing != null ? (Type<Object>) existing : new Type<>(id, qname, Object.class, null, null);
    }

    public static Type getType(Long id) {
        return id == null ? null : BY_ID.get(id);
    }

    public static Type getType(QName qname) {
        return BY_QNAME.get(qname);
    }

    public static Type getType(String qnameString) {
        return qnameString == null ? null : BY_QNAME.get(QName.valueOf(qnameString));
    }

    public synchronized <L> Type<L> listOf() {
        if (elementType != null) {
            return (Type<L>) this;
        }
        if (listType == null) {
            Class<?> arrayClass = Array.newInstance(storage == Object.class && this == VARIANT ? Variant.class : storage, 0).getClass();
            long listId = id < 10_000 ? id + 100 : NEXT_ID.getAndIncrement();
            listType = new Type<>(listId, new QName(qname.getNamespaceURI(), "List of " + qname.getLocalPart()), arrayClass, this, null);
        }
        return (Type<L>) listType;
    }

    public boolean isListType() {
        return elementType != null;
    }

    public Type<?> getElementType() {
        return elementType;
    }

    public boolean isRecordType() {
        return fieldNames != null;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    public Long getTypeId() {
        return id;
    }

    public QName getQName() {
        return qname;
    }

    public String getQNameAsString() {
        return qname.toString();
    }

    public Class<T> getStorage() {
        return storage;
    }

    public Value<T> valueOf(T value) {
        if (elementType != null && value instanceof Object[] && !storage.isInstance(value)) {
            Object[] items = (Object[]) value;
            value = (T) Arrays.copyOf(items, items.length, (Class) storage);
        }
        return new Value<>(this, value);
    }

    public Value<T> nullValue() {
        return new Value<>(this, this == INTEGER ? (T) Integer.valueOf(Integer.MIN_VALUE) : null);
    }

    /** Casts a value to this type, unwrapping variants and converting between compatible storage. */
    public Value<T> cast(Value value, Object session) {
        if (value == null) {
            return nullValue();
        }
        Value v = value instanceof Variant || value.getType() == VARIANT ? com.torneno.core.expr.fn.ref.Devariant.devariant(value) : value;
        if (v.getType() == this) {
            return new Value<>(this, (T) v.getValue());
        }
        Object storageValue = v.getValue();
        if (storageValue == null) {
            return nullValue();
        }
        if (elementType != null) {
            Object[] items = storageValue instanceof Object[] ? (Object[]) storageValue : new Object[] {storageValue};
            Object[] out = (Object[]) Array.newInstance(storage.getComponentType(), items.length);
            for (int i = 0; i < items.length; i++) {
                Value item = items[i] instanceof Value ? (Value) items[i] : v.getType().isListType()
                        ? new Value(v.getType().getElementType(), items[i]) : new Value(v.getType(), items[i]);
                out[i] = elementType.cast(item, session).getValue();
            }
            return new Value<>(this, (T) out);
        }
        return new Value<>(this, (T) convert(storageValue));
    }

    /** Casts a value to this type and returns its storage. */
    public T castStorage(Value value, Object context) {
        return cast(value, context).getValue();
    }

    private Object convert(Object from) {
        if (storage.isInstance(from) && this != BOOLEAN) {
            return from;
        }
        if (this == STRING) {
            return from instanceof Timestamp ? from.toString() : String.valueOf(from);
        }
        if (this == INTEGER || this == BOOLEAN) {
            if (from instanceof Boolean) {
                return ((Boolean) from) ? 1 : 0;
            }
            if (from instanceof Number) {
                int n = ((Number) from).intValue();
                return this == BOOLEAN && n != Integer.MIN_VALUE ? (n != 0 ? 1 : 0) : n;
            }
            if (from instanceof String) {
                String s = ((String) from).trim();
                return this == BOOLEAN ? (Boolean.parseBoolean(s) ? 1 : 0) : Integer.valueOf(s);
            }
        }
        if (this == DOUBLE && from instanceof Number) {
            return ((Number) from).doubleValue();
        }
        if (this == TIMESTAMP && from instanceof Number) {
            return new Timestamp(((Number) from).longValue());
        }
        if (this == MAP && from instanceof Dictionary) {
            return ImmutableDictionary.of(((Dictionary) from).asMap());
        }
        if (this == MAP && from instanceof Record) {
            return ImmutableDictionary.of(((Record) from).asMap());
        }
        if (storage == Record.class && from instanceof Dictionary) {
            return new Record(this, ((Dictionary) from).asMap());
        }
        if (storage == Object.class) {
            return from;
        }
        throw new ClassCastException("Cannot cast " + from.getClass().getSimpleName() + " to " + qname.getLocalPart());
    }

    /** Registered types, for the host's own lookups. */
    public static List<Type<?>> getTypes() {
        return List.copyOf(BY_ID.values());
    }

    @Override
    public String toString() {
        return qname.getLocalPart();
    }
}
