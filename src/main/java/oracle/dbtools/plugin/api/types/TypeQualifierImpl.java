/*
 * Models a dependency qualifier: a class plus an optional name and a matching mode. It decides
 * whether a request is satisfied by another qualifier or by the qualifiers a reflected type
 * provides. The static factories build instances, and `from` takes the value of the first `@Named`
 * annotation it finds, falling back to a plain `provides` qualifier. Each instance computes its
 * hash and its normalized form once, in the constructor. `declaration` and `toString` render the
 * qualifier as factory-call text and as a short readable form.
 */
package oracle.dbtools.plugin.api.types;

import jakarta.inject.Named;

import java.lang.annotation.Annotation;
import java.util.Objects;

class TypeQualifierImpl<T> implements TypeQualifier<T> {
    private final transient int hashCode;
    private final MatchingMode matchingMode;
    private final String name;
    private final transient TypeQualifier<?> normalized;
    private final Class<T> type;

    private TypeQualifierImpl(final Class<T> type, final String name, final MatchingMode matchingMode) {
        this.type = type;
        this.name = name;
        this.matchingMode = matchingMode;
        // The hash covers all three fields and is stored, so `equals` can reject unequal
        // qualifiers by hash before comparing the fields.
        this.hashCode = Objects.hash(matchingMode, name, type);
        // primitive types normalize to a qualifier for their wrapper type
        final Primitive primitive = Primitive.valueOf(type);
        // `withType` keeps the name and the mode, so `provides(int.class)` normalizes to
        // `provides(Integer.class)`. A type that `Primitive` does not report as primitive
        // normalizes to the instance itself.
        final TypeQualifier<?> normalized = primitive.isPrimitive() ? withType(primitive.wrapperType()) : this;
        this.normalized = normalized;
    }

    @Override
    public String declaration() {
        final StringBuilder b = new StringBuilder();
        b.append(TypeQualifier.class.getSimpleName());
        // Renders the factory call that would rebuild this qualifier. For example,
        // `named(String.class, "x")` gives `TypeQualifier.named(java.lang.String.class,"x")`. A
        // mode not listed here yields only the simple interface name.
        switch (matchingMode()) {
        case ANY_PROVIDER:
            b.append(".any(");
            b.append(type().getCanonicalName());
            b.append(".class");
            b.append(")");
            break;
        case PROVIDER:
            if (name == null) {
                b.append(".provides(");
                b.append(type().getCanonicalName());
                b.append(".class");
                b.append(")");
            } else {
                b.append(".named(");
                b.append(type().getCanonicalName());
                b.append(".class,");
                b.append("\"");
                b.append(name);
                b.append("\"");
                b.append(")");
            }
            break;
        case EXACT_TYPE:
            b.append(".type(");
            b.append(type().getCanonicalName());
            b.append(".class");
            b.append(")");
            break;
        default:
            break;
        }
        return b.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Only instances of this class can compare equal, so another `TypeQualifier`
        // implementation never equals one of these.
        if (!(obj instanceof TypeQualifierImpl)) {
            return false;
        }
        final TypeQualifierImpl<?> other = (TypeQualifierImpl<?>) obj;
        return hashCode == other.hashCode && matchingMode == other.matchingMode && Objects.equals(name, other.name) && Objects.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean isEmpty() {
        // True whenever no name is set, whatever the mode, so qualifiers from `any` and `type` are
        // always empty.
        return name == null;
    }

    @Override
    public boolean matches(final TypeQualifier<?> other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }

        // `ANY_PROVIDER` compares only the classes and ignores the other's name and mode, while
        // every other mode needs full equality. Matching is therefore one-way: `any(X)` matches
        // `named(X, "a")`, but `named(X, "a")` does not match `any(X)`.
        if (matchingMode == MatchingMode.ANY_PROVIDER) {
            return Objects.equals(type(), other.type());
        }
        return equals(other);
    }

    @Override
    public boolean matches(final TypeReflection<?> type) {
        switch (matchingMode) {
        case ANY_PROVIDER:
            // Succeeds when any provided qualifier has the identical class, whatever its name. An
            // empty `provides` yields false.
            for (final TypeQualifier<?> service : type.provides()) {
                if (this.type == service.type()) {
                    return true;
                }
            }
            return false;
        case EXACT_TYPE:
            // Compares the reflected class itself by identity and ignores what the type provides.
            return this.type == type.type();
        case PROVIDER:
            // Needs an equal qualifier in `provides`, name included, and relies on `equals` and
            // `hashCode` above.
            return type.provides().contains(this);
        default:
            return false;

        }
    }

    @Override
    public MatchingMode matchingMode() {
        return matchingMode;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public final TypeQualifier<?> normalize() {
        return normalized;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("(");
        // For example, `named(String.class, "x")` prints `(provides @Named(x) java.lang.String)`,
        // and `any(String.class)` prints `(any java.lang.String)`.
        switch (matchingMode()) {
        case ANY_PROVIDER:
            b.append("any ");
            b.append(type().getCanonicalName());
            break;
        case PROVIDER:
            b.append("provides ");
            if (name != null) {
                b.append("@Named(");
                b.append(name);
                b.append(") ");
            }
            b.append(type().getCanonicalName());
            break;
        case EXACT_TYPE:
            b.append("type ");
            b.append(type().getCanonicalName());
            break;
        default:
            break;
        }

        b.append(")");
        return b.toString();
    }

    @Override
    public Class<T> type() {
        return type;
    }

    @Override
    public <E> TypeQualifier<E> withType(final Class<E> type) {
        // The copy keeps the name and the mode but gets its own hash and normalized form for the
        // new class.
        return new TypeQualifierImpl<>(type, name, matchingMode);
    }

    static <T> TypeQualifier<T> any(final Class<T> type) {
        return new TypeQualifierImpl<T>(type, null, MatchingMode.ANY_PROVIDER);
    }

    static <T> TypeQualifier<T> from(final Class<T> type, final Iterable<? extends Annotation> annotations) {
        for (final Annotation annotation : annotations) {
            if (annotation instanceof Named) {
                return named(type, ((Named) annotation).value());
            }
        }
        return provides(type);
    }

    static <T> TypeQualifier<T> named(final Class<T> type, final String name) {
        // A null name falls back to `provides`, so `named(X, null)` equals `provides(X)`.
        if (name == null) {
            return provides(type);
        }
        return new TypeQualifierImpl<>(type, name, MatchingMode.PROVIDER);
    }

    static <T> TypeQualifier<T> provides(final Class<T> type) {
        return new TypeQualifierImpl<>(type, null, MatchingMode.PROVIDER);
    }

    static <T> TypeQualifier<T> type(final Class<T> type) {
        return new TypeQualifierImpl<>(type, null, MatchingMode.EXACT_TYPE);
    }
}
