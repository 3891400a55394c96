/*
 * Holds immutable metadata for a callable database object: its set of arguments, an optional inner
 * call name, and a name-to-alias map computed once from the arguments at construction. Argument
 * wraps a generic member and adds a binding mode and a defaulted flag. Its nested Builder passes
 * name, type and aliasing on to the wrapped member's builder. The metadata Builder collects
 * arguments into a set, and build hands the whole builder to the constructor, which reads the
 * arguments and objectCall and derives the aliases. modify on either type returns a builder
 * prefilled from the current values, so a changed copy can be built without touching the original.
 */
package oracle.dbtools.rest.resource.objects.jdbc;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataType;

/**
 * Callable specific resource metadata. Right now only based on ProgMetadata.
 * Callables are standalone procedures or functions or packages
 */
public class JDBCCallableGeneratorMetadata extends JDBCObjectGeneratorMetadata {
 
    /**
     * Equality and hash rest on the name alone, so two arguments with the same name but different
     * types or modes are equal, and a Set of them holds at most one.
     */
    public static class Argument implements JDBCObjectGeneratorMember {
        public static class Builder implements JDBCObjectGeneratorMember.Builder {
            /**
             * Stays null until an access method is called; build passes it on unchanged.
             */
            private BindingMode bindingMode;
            private final JDBCObjectGeneratorMember.Builder member;
            /**
             * Defaults to false when defaulted is never called.
             */
            private boolean defaulted;
                
            /**
             * Private, so builders come only from Argument.builder() or modify(), each of which
             * supplies the member builder to delegate to.
             */
            private Builder(JDBCObjectGeneratorMember.Builder member) {
                super();
                this.member = member;
            }
            
            public Builder access(BindingMode bindingMode) {
                this.bindingMode = bindingMode;
                return this;
            }
            
            /**
             * Stores the parameter direction in its binding-mode form; direction() converts it
             * back through ParameterAccess.value.
             */
            public Builder access(ParameterAccess access) {
                this.bindingMode = access.asBindingMode();
                return this;
            }

            @Override
            public Builder aliasing(String aliasing) {
                member.aliasing(aliasing);
                return this;
            }

            @Override
            public Argument build() {
                return new Argument(member.build(), bindingMode, defaulted);
            }

            @Override
            public Builder name(String name) {
                member.name(name);
                return this;
            }


            @Override
            public Builder type(Class<?> type) {
                member.type(type);
                return this;
            }
            
            @Override
            public Builder type(DataType datatype) {
                member.type(datatype);
                return this;
            }
            
            /**
             * Takes a boxed Boolean and unboxes it into the primitive field, so passing null
             * throws NullPointerException.
             */
            public Builder defaulted(Boolean defaulted) {
                this.defaulted = defaulted;
                return this;
            }

        }

        private final JDBCObjectGeneratorMember member;
        private final BindingMode bindingMode;
        private final boolean defaulted;

        Argument(JDBCObjectGeneratorMember member, BindingMode bindingMode, boolean defaulted) {
            this.member = member;
            this.bindingMode = bindingMode;
            this.defaulted = defaulted;
        }
        
        @Override
        public String aliasing() {
            return member.aliasing();
        }
        
        public BindingMode bindingMode() {
            return bindingMode;
        }
        
        @Override
        public DataType datatype() {
            return member.datatype();
        }

        public ParameterAccess direction() {
            return ParameterAccess.value(bindingMode());
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            Argument other = (Argument) obj;
            // Two null names count as equal, and no field other than the name is compared.
            if (name() == null) {
                if (other.name() != null) return false;
            } else if (!name().equals(other.name())) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Only the name is hashed, to match equals; a null name gives 31 * 1 + 0 = 31.
            result = prime * result + ((name() == null) ? 0 : name().hashCode());
            return result;
        }

        @Override
        public final Builder modify() {
            // Starts from the wrapped member's own builder and copies the mode and defaulted flag,
            // so building it unchanged gives an argument equal to this one.
            return new Argument.Builder(member.modify()).access(bindingMode).defaulted(defaulted);
        }

        @Override
        public String name() {
            return member.name();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Argument [name=");
            builder.append(name());
            builder.append(", aliasing=");
            builder.append(aliasing());
            builder.append(", type=");
            builder.append(type());
            builder.append(", defaulted=");
            builder.append(defaulted());
            builder.append("]");
            return builder.toString();
        }
        
        /**
         * Unlike toString(), this prints the alias the given provider assigns to this argument
         * instead of the member's aliasing string.
         */
        public String toString(AliasProvider context) {
            StringBuilder builder = new StringBuilder();
            builder.append("Argument [name=");
            builder.append(name());
            builder.append(", alias=");
            builder.append(context.getAlias(this));
            builder.append(", type=");
            builder.append(type());
            builder.append(", defaulted=");
            builder.append(defaulted());
            builder.append("]");
            return builder.toString();
        }


        @Override
        public Class<?> type() {
            return member.type();
        }

        public boolean defaulted() {
            return this.defaulted;
        }

        public static Builder builder() {
            return new Builder(JDBCObjectGeneratorMemberImpl.builder());
        }
    }

    /**
     * The self-typed parameter T lets chained setters return the concrete builder type; each
     * setter casts this to T without a check.
     */
    public static class Builder<T extends Builder<T>> extends JDBCObjectGeneratorMetadata.Builder<T> {
        private final ImmutableSet.Builder<Argument> arguments = Immutables.sets().builder();
        private String objectCall;

        protected Builder() {
            super();
            // A fresh builder starts with object type PROCEDURE, which a later objectType call can
            // replace.
            super.objectType(JDBCObjectType.PROCEDURE);
            this.objectCall = null;
        }

        protected Builder(JDBCObjectGeneratorMetadata metadata) {
            super(metadata);
            super.objectType(JDBCObjectType.PROCEDURE);
            this.objectCall = null;
        }

        /**
         * Copies the arguments and objectCall; unlike the other two constructors, it does not
         * reset the object type to PROCEDURE.
         */
        protected Builder(JDBCCallableGeneratorMetadata metadata) {
            super(metadata);
            this.arguments.add(metadata.arguments());
            this.objectCall = metadata.objectCall();
        }

        public T argument(Argument argument) {
            this.arguments.add(argument);
            return (T) this;
        }
        
        public T arguments(Iterable<Argument> arguments) {
            this.arguments.add(arguments);
            return (T) this;
        }
        
        @Override
        public JDBCCallableGeneratorMetadata build() {
            return new JDBCCallableGeneratorMetadata(this);
        }
        
        public T objectCall(String objectCall) {
            this.objectCall = objectCall;
            return (T) this;
        }
    }
 
    /**
     * Built from the builder's collected arguments; members() and getAlias both read this set.
     */
    private final Set<Argument> arguments;
	private final String objectCall;
	/**
	 * Maps argument names to generated aliases; getAlias uses it for arguments that belong to this
	 * metadata.
	 */
	private final Map<String,String> argumentAliasing;
    
    JDBCCallableGeneratorMetadata(Builder<? extends Builder<?>> builder) {
        super(builder);
        this.arguments = builder.arguments.build();
        this.objectCall = builder.objectCall;
        // Aliases are generated once from the final argument set, so the map stays in step with
        // arguments for the object's lifetime.
        this.argumentAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, arguments);
    }

    public Set<Argument> arguments() {
        return this.arguments;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // objectCall and the alias map take no part in equality or the hash, so metadata differing
        // only in the call name compare equal.
        if (!super.equals(obj)) {
            return false;
        }
        JDBCCallableGeneratorMetadata other = (JDBCCallableGeneratorMetadata) obj;
        if (arguments == null) {
            if (other.arguments != null) {
                return false;
            }
        } else if (!arguments.equals(other.arguments)) {
            return false;
        }
        return true;
    }

    @Override
    public String getAlias(Aliasable aliasable) {
        // Only an argument found in this set, matched by name through Argument.equals, is looked
        // up in the argument alias map. Anything else, including an argument from other metadata,
        // is passed to the superclass.
        if (aliasable instanceof Argument) {
            Argument col = (Argument)aliasable;
            if ( arguments.contains(col) ) {
                return AliasingGenerator.getAlias(argumentAliasing, col.name());
            }
        }
        return super.getAlias(aliasable);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((arguments == null) ? 0 : arguments.hashCode());
        result = prime * result + super.hashCode();
        return result;
    }

    @Override
    public Iterable<? extends Argument> members() {
        return arguments();
    }
 
    @Override
    public Builder<?> modify() {
        // The returned builder is seeded with this metadata's arguments and objectCall, so
        // building it unchanged gives equal metadata.
        return builderCallable(this);
    }

    /**
	 * @return the objectCall
	 */
	public String objectCall() {
		return objectCall;
	}

	@Override
    protected StringBuilder toStringDebug(StringBuilder sb) {
        // Appends the argument list and a closing bracket to the text the superclass writes.
        return super.toStringDebug(sb)
                .append(", arguments=")
                    .append(argsToString(arguments.iterator()))
            .append("]");
    }

    /**
     * Renders each argument with toString(this), so its aliases come from this metadata. For
     * example, two arguments A and B give "[Argument [name=A, alias=..., ...], Argument [name=B,
     * ...]]", and an empty iterator gives "[]".
     */
    private String argsToString(Iterator<Argument> it) {
        if (! it.hasNext())
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            Argument e = it.next();
            sb.append(e.toString(this));
            if (! it.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }
	
	public static Argument.Builder argumentBuilder() {
        return Argument.builder();
    }
    
    /**
     * Returns an empty builder whose object type starts as PROCEDURE.
     */
    public static <T extends JDBCCallableGeneratorMetadata.Builder<T>> T builderForCallable() {
        return (T) new JDBCCallableGeneratorMetadata.Builder<T>();
    }

    /**
     * Used by modify to seed a builder from existing metadata.
     */
    public static <T extends JDBCCallableGeneratorMetadata.Builder<T>> T builderCallable(
            JDBCCallableGeneratorMetadata metadata) {
        return (T) new JDBCCallableGeneratorMetadata.Builder<T>(metadata);
    }
}
