/* Stands in for the application runtime, which is a host program that is not here: its in-memory core. */
package com.dravivo.runtime;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** An object with typed attribute values; a value of another type than its attribute's is refused. */
public class InMemoryObject implements IDravivoObject {
    private final long id;
    private final MetaEntity meta;
    private final Date created = new Date();
    private final Map<String, Object> values = new LinkedHashMap<>();

    InMemoryObject(long id, MetaEntity meta) {
        this.id = id;
        this.meta = meta;
        for (MetaAttribute attribute : meta.getMetaPrimitives()) {
            values.put(attribute.getName(), attribute.getType() == MetaAttribute.PrimitiveType.AutoNumber ? (Object) id : attribute.initialValue());
        }
    }

    @Override public long getId() { return id; }

    @Override public MetaEntity getMetaObject() { return meta; }

    /** Null for a member the entity does not have. */
    @Override @SuppressWarnings("unchecked")
    public synchronized <T> T getValue(IContext context, String member) { return (T) values.get(member); }

    @Override public synchronized void setValue(IContext context, String member, Object value) {
        MetaAttribute attribute = meta.attribute(member);
        if (attribute == null) throw new IllegalArgumentException("Entity " + meta.getName() + " has no member " + member);
        if ("".equals(value) && attribute.javaType() != String.class) value = null;
        if (value != null && !attribute.javaType().isInstance(value)) {
            throw new IllegalArgumentException("Member " + meta.getName() + "." + member + " takes " + attribute.getType() + ", not " + value.getClass().getSimpleName());
        }
        values.put(member, value);
    }

    @Override public Date getCreatedDate(IContext context) { return created; }

    @Override public synchronized String toString() { return meta.getName() + "#" + id + values; }
}
