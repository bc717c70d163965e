/*
 * Fills one record of the PackageDocumentConstants type through setters only. Each setter wraps
 * its argument in the field's type, and a null argument is stored as that type's null value.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.PackageDocumentConstants;
import com.torneno.type.refs.DocumentRefImpl;

import java.sql.Timestamp;

/** A document of a package (a database script or the ICF). */
public class PackageDocument extends CdtValue {
    public PackageDocument() {
        super(PackageDocumentConstants.QNAME);
    }

    /**
     * The ref's Long id is narrowed to an int by toInt before it is stored as a document value.
     */
    public void setId(DocumentRefImpl id) { set("id", Type.DOCUMENT, toInt(id.getId())); }
    public void setName(String name) { set("name", Type.STRING, name); }
    public void setExtension(String extension) { set("extension", Type.STRING, extension); }
    /**
     * The size is stored as a double, so it keeps fractions.
     */
    public void setSizeAsFloat(double sizeAsFloat) { set("sizeAsFloat", Type.DOUBLE, sizeAsFloat); }
    public void setCreator(String creator) { set("creator", Type.STRING, creator); }
    public void setCreatedAt(Timestamp createdAt) { set("createdAt", Type.TIMESTAMP, createdAt); }
}
