/* Stands in for the application runtime, which is a host program that is not here: its in-memory core. */
package com.dravivo.runtime;

import com.dravivo.model.domainmodels.ModelAttribute;
import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import java.math.BigDecimal;
import java.util.Date;
import java.util.function.Supplier;

/** A typed attribute of an entity; a required one is also its own required-validation rule. */
public class MetaAttribute implements IMetaPrimitive, IDataValidation, ModelAttribute {
    private final String name;
    private final PrimitiveType type;
    private final String defaultValue;
    private final boolean required;
    private final IMetaObject parent;
    private final Supplier<Object> value;

    public MetaAttribute(String name, PrimitiveType type, String defaultValue, boolean required, IMetaObject parent, Supplier<Object> value) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.required = required;
        this.parent = parent;
        this.value = value;
    }

    @Override public Object getValue() { return value.get(); }

    @Override public String getName() { return name; }

    @Override public PrimitiveType getType() { return type; }

    @Override public String getDefaultValue() { return defaultValue; }

    @Override public IMetaObject getParent() { return parent; }

    @Override public ValidationType getValidationType() { return ValidationType.REQUIRED; }

    @Override public IMetaPrimitive getMetaPrimitive() { return this; }

    public boolean isRequired() { return required; }

    /** The Java type that values of this attribute have. */
    public Class<?> javaType() {
        switch (type) {
            case AutoNumber: case Long: return Long.class;
            case Integer: return Integer.class;
            case Boolean: return Boolean.class;
            case Decimal: return BigDecimal.class;
            case DateTime: return Date.class;
            case Binary: return byte[].class;
            default: return String.class;
        }
    }

    /** The value a new object starts with. */
    public Object initialValue() {
        if (defaultValue == null || defaultValue.isEmpty()) return type == PrimitiveType.Boolean ? Boolean.FALSE : null;
        switch (type) {
            case AutoNumber: case Long: return java.lang.Long.valueOf(defaultValue);
            case Integer: return java.lang.Integer.valueOf(defaultValue);
            case Boolean: return java.lang.Boolean.valueOf(defaultValue);
            case Decimal: return new BigDecimal(defaultValue);
            // A DateTime or Binary default is ignored in this stub, so such an attribute starts as
            // null.
            case DateTime: case Binary: return null;
            default: return defaultValue;
        }
    }
}
