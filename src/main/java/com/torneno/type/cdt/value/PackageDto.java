/*
 * Holds a package as the field values of the registered PackageDto record type. It is either built
 * empty and filled by setters, or read from an existing record or map value. Getters read through
 * CdtValue, so unset and null fields both come back as null, except the ICF status. Setters narrow
 * Long ids and versions to int and store booleans as 1 or 0 before wrapping them in the field's
 * type.
 */
package com.torneno.type.cdt.value;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.sql.Timestamp;

import javax.xml.namespace.QName;

/**
 * A package as a record value. Ids and the ICF status are integers, whose null is
 * Integer.MIN_VALUE.
 */
public class PackageDto extends CdtValue {
    /**
     * Registered when the class loads, so QNAME names a known type before either constructor looks
     * it up.
     */
    public static final QName QNAME = Type.registerRecordType(new QName(NAMESPACE, "PackageDto"),
            "id", "uuid", "name", "appUuid", "description", "projMgmtUrl", "createdBy", "createdTs", "lastModifiedBy",
            "lastModifiedTs", "dataSourceUuid", "version", "includeAppConfig", "icfDocumentId", "icfStatus").getQName();

    public PackageDto() {
        super(QNAME);
    }

    /**
     * Accepts a record value, or a map or dictionary value with the same keys. Keys that are not
     * fields of the type are held, but toValue_Value never writes them back.
     */
    public PackageDto(Value value) {
        super(QNAME, value);
    }

    public Long getId() { return getLong("id"); }
    /**
     * Long.intValue keeps only the low 32 bits, so an id of 2147483648 is stored as -2147483648.
     */
    public void setId(Long id) { set("id", Type.INTEGER, toInt(id)); }
    public String getUuid() { return getString("uuid"); }
    public void setUuid(String uuid) { set("uuid", Type.STRING, uuid); }
    public String getName() { return getString("name"); }
    public void setName(String name) { set("name", Type.STRING, name); }
    public String getAppUuid() { return getString("appUuid"); }
    public void setAppUuid(String appUuid) { set("appUuid", Type.STRING, appUuid); }
    public String getDescription() { return getString("description"); }
    public void setDescription(String description) { set("description", Type.STRING, description); }
    public String getProjMgmtUrl() { return getString("projMgmtUrl"); }
    public void setProjMgmtUrl(String projMgmtUrl) { set("projMgmtUrl", Type.STRING, projMgmtUrl); }
    public String getCreatedBy() { return getString("createdBy"); }
    public void setCreatedBy(String createdBy) { set("createdBy", Type.STRING, createdBy); }
    public Timestamp getCreatedTs() { return getTimestamp("createdTs"); }
    public void setCreatedTs(Timestamp createdTs) { set("createdTs", Type.TIMESTAMP, createdTs); }
    public String getLastModifiedBy() { return getString("lastModifiedBy"); }
    public void setLastModifiedBy(String lastModifiedBy) { set("lastModifiedBy", Type.STRING, lastModifiedBy); }
    public Timestamp getLastModifiedTs() { return getTimestamp("lastModifiedTs"); }
    public void setLastModifiedTs(Timestamp lastModifiedTs) { set("lastModifiedTs", Type.TIMESTAMP, lastModifiedTs); }
    public String getDataSourceUuid() { return getString("dataSourceUuid"); }
    public void setDataSourceUuid(String dataSourceUuid) { set("dataSourceUuid", Type.STRING, dataSourceUuid); }
    public Long getVersion() { return getLong("version"); }
    public void setVersion(Long version) { set("version", Type.INTEGER, toInt(version)); }
    public Boolean isIncludeAppConfig() { return getBoolean("includeAppConfig"); }
    /**
     * True is stored as 1 and false as 0, and null becomes the boolean type's null value.
     */
    public void setIncludeAppConfig(Boolean includeAppConfig) {
        set("includeAppConfig", Type.BOOLEAN, includeAppConfig == null ? null : includeAppConfig ? 1 : 0);
    }
    public Long getIcfDocumentId() { return getLong("icfDocumentId"); }
    public void setIcfDocumentId(Long icfDocumentId) { set("icfDocumentId", Type.DOCUMENT, toInt(icfDocumentId)); }

    /** The ICF status index, Integer.MIN_VALUE when unset. */
    public int getIcfStatus() {
        // An unset or null field gives null here, which maps to Integer.MIN_VALUE. A stored value
        // is narrowed to int.
        Long status = getLong("icfStatus");
        return status == null ? Integer.MIN_VALUE : status.intValue();
    }
    /**
     * Because the parameter is a primitive int, passing back Integer.MIN_VALUE stores that number
     * rather than a null value.
     */
    public void setIcfStatus(int icfStatus) { set("icfStatus", Type.INTEGER, icfStatus); }
}
