package com.torneno.type.cdt.value;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Base of the package data types: the field values of one registered record type, read from a
 * record or map value and given back as a value of that type.
 */
public abstract class CdtValue {
    public static final String NAMESPACE = "urn:com:torneno:deploymentpackages:types";

    private final Type<Record> type;
    private final Map<String, Value> fields = new HashMap<>();

    CdtValue(QName qname) {
        this.type = Type.getType(qname);
    }

    /** Reads a record value, or a map or dictionary value with the same keys. */
    CdtValue(QName qname, Value value) {
        this(qname);
        // Storage that is neither a Record nor a Dictionary fails the cast with
        // ClassCastException.
        Object storage = Devariant.devariant(value).getValue();
        Map<String, Value> given = storage instanceof Record ? ((Record) storage).asMap() : ((Dictionary) storage).asMap();
        // Keys the type does not declare are kept here but dropped by toValue_Value.
        given.forEach((field, v) -> fields.put(field, Devariant.devariant(v)));
    }

    public Type<Record> type() {
        return type;
    }

    public Value<Record> toValue() {
        return type.valueOf(toValue_Value());
    }

    /** The record: every field of the type, unset ones as null values. */
    public Record toValue_Value() {
        // LinkedHashMap keeps the type's field order in the record.
        Map<String, Value> values = new LinkedHashMap<>();
        for (String field : type.getFieldNames()) {
            // Unset fields get the generic null value, not the typed null that set stores for a
            // null argument.
            values.put(field, fields.getOrDefault(field, Value.getNull()));
        }
        return new Record(type, values);
    }

    void set(String field, Type fieldType, Object storage) {
        // A null argument stores the field type's null, so get reports it like an unset field.
        fields.put(field, storage == null ? fieldType.nullValue() : fieldType.valueOf(storage));
    }

    /** The field's value, or null when unset or null. */
    Value get(String field) {
        Value v = fields.get(field);
        // Callers cannot tell an unset field from one set to null.
        return v == null || v.isNull() ? null : v;
    }

    String getString(String field) {
        Value v = get(field);
        return v == null ? null : v.toString();
    }

    Long getLong(String field) {
        Value v = get(field);
        return v == null ? null : v.longValue();
    }

    Boolean getBoolean(String field) {
        Value v = get(field);
        return v == null ? null : v.booleanValue();
    }

    Timestamp getTimestamp(String field) {
        Value v = get(field);
        return v == null ? null : Type.TIMESTAMP.castStorage(v, null);
    }

    static Integer toInt(Long n) {
        // Narrows with intValue, so values outside int range wrap. For example, 2147483648L
        // becomes -2147483648.
        return n == null ? null : n.intValue();
    }
}
