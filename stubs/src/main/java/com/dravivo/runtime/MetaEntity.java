/* Stands in for the application runtime, which is a host program that is not here: its in-memory core. */
package com.dravivo.runtime;

import com.dravivo.model.domainmodels.ModelEntity;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** An entity of the app model: its typed attributes and the entity it generalizes, if any. */
public class MetaEntity implements IMetaObject, ModelEntity {
    private final String name;
    private final MetaEntity generalization;
    private final Supplier<Object> source;
    final List<MetaAttribute> declared = new ArrayList<>();

    public MetaEntity(String name, MetaEntity generalization, Supplier<Object> source) {
        this.name = name;
        this.generalization = generalization;
        this.source = source;
    }

    @Override public String getName() { return name; }

    @Override public String getQualifiedName() { return name; }

    @Override public List<MetaAttribute> getAttributes() { return declared; }

    @Override public Object getSource() { return source.get(); }

    @Override public String getModelGUID() { return UUID.nameUUIDFromBytes(name.getBytes()).toString(); }

    @Override public boolean isSubClassOf(String entityName) {
        return name.equals(entityName) || (generalization != null && generalization.isSubClassOf(entityName));
    }

    @Override public List<MetaAttribute> getMetaPrimitives() {
        List<MetaAttribute> all = generalization == null ? new ArrayList<>() : generalization.getMetaPrimitives();
        all.addAll(declared);
        return all;
    }

    @Override public List<MetaAttribute> getNonVirtualDeclaredMetaPrimitives() { return declared; }

    @Override public List<MetaAttribute> getDataValidations() {
        return getMetaPrimitives().stream().filter(MetaAttribute::isRequired).collect(Collectors.toList());
    }

    MetaAttribute attribute(String attributeName) {
        return getMetaPrimitives().stream().filter(a -> a.getName().equals(attributeName)).findFirst().orElse(null);
    }

    @Override public String toString() { return name; }
}
