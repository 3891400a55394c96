/*
 * A fluent builder for parser attributes. The self-type B lets subclass builders chain calls such
 * as dataType(...).required(). AttributeImpl copies the collected settings when it is built. A
 * missing type becomes String, and a missing transformer becomes the PrimitiveTransformers entry
 * for the resolved type. validate rejects a default value whose class cannot be assigned to the
 * attribute's type.
 */
package oracle.dbtools.raptor.newscriptrunner.util.parser;

import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ChainedTransformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;

public abstract class AttributeBuilder<B extends AttributeBuilder<B>> {

    private Class<?> type;
    private boolean required;
    private Transformer<String, ?> transformer;
    private Object defaultValue;

    public B dataType(Class<?> type) {
        this.type = type;
        return (B)this;
    }

    public B transformer(Transformer<String,?>... transformer) {
        // A single transformer is used directly. Any other count, including none, is wrapped in a
        // ChainedTransformer.
        if (transformer.length == 1)
            this.transformer = transformer[0];
        else
            this.transformer = new ChainedTransformer<>(transformer);
        return (B)this;
    }

    public B required() {
        this.required = true;
        return (B)this;
    }

    public B defaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return (B)this;
    }


    protected AttributeBuilder() {
    }

    protected void validate(AttributeImpl<?> attribute) {
        // This checks against the resolved type, so an attribute with no dataType and an Integer
        // default fails, because Integer is not assignable to String.
        if (attribute.defaultValue != null && !attribute.type.isAssignableFrom(attribute.defaultValue.getClass())) {
            throw new IllegalArgumentException("type of defaultValue is inconsistent with the type of attribute with name " + attribute.getName());
        }
    }


    protected abstract static class AttributeImpl<T> implements Attribute<T> {

        private final Class<T> type;
        private final boolean required;
        private final Transformer<String, T> transformer;
        private final T defaultValue;

        @SuppressWarnings("unchecked")
        protected AttributeImpl(AttributeBuilder<?> builder) {
            // The defaulted type is assigned first because the transformer lookup below depends on
            // it.
            this.type = builder.type != null ? (Class<T>)builder.type : (Class<T>)String.class;
            this.required = builder.required;
            if(builder.transformer == null) {
                this.transformer = PrimitiveTransformers.get(type);
            }
            else {
                this.transformer = (Transformer<String, T>)builder.transformer;
            }
            this.defaultValue = (T)builder.defaultValue;
        }

        @Override
        public Class<T> getDataType() {
            return type;
        }

        @Override
        public Transformer<String, T> getTransformer() {
            return transformer;
        }

        @Override
        public boolean isRequired() {
            return required;
        }

        @Override
        public T getDefaultValue() {
            return defaultValue;
        }
    }

}
