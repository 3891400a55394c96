package oracle.dbtools.plugin.api.di;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Creates annotation instances at run time, for example a
 * {@link jakarta.inject.Named} qualifier to select a named service. The created
 * annotations follow the contract of {@link Annotation}: they are equal to, and
 * have the same hash code as, declared annotations with the same values.
 */
public class Annotations {

	/**
	 * Builds an annotation instance from property values.
	 *
	 * @param <A> the annotation type.
	 */
	public static class Builder<A extends Annotation> {

		private final Class<A> type;
		private final Map<String, Object> values = new LinkedHashMap<>();

		private Builder(Class<A> type) {
			this.type = type;
		}

		/**
		 * Builds the annotation. Properties not set take their default value.
		 *
		 * @return the annotation.
		 * @throws IllegalArgumentException if a property without a default value is
		 *                                  not set.
		 */
		public A build() {
			final Map<String, Object> members = new LinkedHashMap<>();
			// The declared methods of an annotation type are exactly its properties. Methods
			// inherited from Object and Annotation are not included.
			for (Method method : type.getDeclaredMethods()) {
				final String name = method.getName();
				Object value = values.get(name);
				// A property set to null counts as not set and takes its default.
				if (value == null) {
					value = method.getDefaultValue();
				}
				if (value == null) {
					throw new IllegalArgumentException(type.getName() + "." + name);
				}
				members.put(name, value);
			}
			final Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
					new AnnotationHandler(type, members));
			// The proxy implements only the annotation type, and every call goes through the
			// handler.
			return type.cast(proxy);
		}

		/**
		 * Sets a property.
		 *
		 * @param name  the name of the annotation method.
		 * @param value the value.
		 * @return this builder.
		 */
		public Builder<A> property(String name, Object value) {
			values.put(name, value);
			return this;
		}
	}

	private static class AnnotationHandler implements InvocationHandler {

		private final Map<String, Object> members;
		private final Class<? extends Annotation> type;

		AnnotationHandler(Class<? extends Annotation> type, Map<String, Object> members) {
			this.type = type;
			this.members = members;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			final String name = method.getName();
			// These four methods are answered by the handler itself. Any other call is a property
			// read.
			if ("equals".equals(name) && args != null && args.length == 1) {
				return equalTo(args[0]);
			}
			if ("hashCode".equals(name) && args == null) {
				return hash();
			}
			if ("toString".equals(name) && args == null) {
				return text();
			}
			if ("annotationType".equals(name) && args == null) {
				return type;
			}
			// Arrays are copied on every read, so changing a returned array does not change this
			// annotation.
			return copy(members.get(name));
		}

		private boolean equalTo(Object other) throws ReflectiveOperationException {
			if (!type.isInstance(other)) {
				return false;
			}
			for (Map.Entry<String, Object> member : members.entrySet()) {
				// The other instance may be a declared annotation, so its values are read through
				// the type's methods.
				final Object theirs = type.getMethod(member.getKey()).invoke(other);
				if (!memberEquals(member.getValue(), theirs)) {
					return false;
				}
			}
			return true;
		}

		private int hash() {
			int hash = 0;
			for (Map.Entry<String, Object> member : members.entrySet()) {
				// Sums each member's name hash times 127, XORed with its value hash. This matches
				// declared annotations with the same values, so equal ones hash alike.
				hash += (127 * member.getKey().hashCode()) ^ memberHash(member.getValue());
			}
			return hash;
		}

		private String text() {
			final StringBuilder b = new StringBuilder();
			b.append('@');
			b.append(type.getName());
			b.append('(');
			boolean first = true;
			for (Map.Entry<String, Object> member : members.entrySet()) {
				if (!first) {
					b.append(", ");
				}
				first = false;
				b.append(member.getKey());
				b.append('=');
				final Object value = member.getValue();
				// Arrays are shown element by element inside braces, e.g. {a, b}.
				b.append(value.getClass().isArray() ? arrayText(value) : String.valueOf(value));
			}
			b.append(')');
			return b.toString();
		}

		private static String arrayText(Object array) {
			final StringBuilder b = new StringBuilder("{");
			for (int i = 0; i < Array.getLength(array); i++) {
				if (i > 0) {
					b.append(", ");
				}
				b.append(Array.get(array, i));
			}
			return b.append('}').toString();
		}

		private static Object copy(Object value) {
			if (value != null && value.getClass().isArray()) {
				final int length = Array.getLength(value);
				final Object copy = Array.newInstance(value.getClass().getComponentType(), length);
				System.arraycopy(value, 0, copy, 0, length);
				return copy;
			}
			return value;
		}

		private static boolean memberEquals(Object a, Object b) {
			if (a != null && b != null && a.getClass().isArray() && b.getClass().isArray()) {
				// Wrapping both values in one-element arrays lets deepEquals compare primitive
				// arrays of any component type.
				return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
			}
			return a == null ? b == null : a.equals(b);
		}

		private static int memberHash(Object value) {
			if (value.getClass().isArray()) {
				// the hash of the single element array is 31 plus the hash of the element
				return Arrays.deepHashCode(new Object[] { value }) - 31;
			}
			return value.hashCode();
		}
	}

	/**
	 * The shared instance.
	 *
	 * @return the annotations factory.
	 */
	public static Annotations instance() {
		return INSTANCE;
	}

	private static final Annotations INSTANCE = new Annotations();

	private Annotations() {
	}

	/**
	 * Starts building an annotation instance.
	 *
	 * @param type the annotation type.
	 * @return the builder.
	 */
	public <A extends Annotation> Builder<A> create(Class<A> type) {
		return new Builder<>(type);
	}

	/**
	 * Creates an annotation instance whose {@code value} property is the given
	 * value, such as {@code @Named("conf-folder")}.
	 *
	 * @param type  the annotation type.
	 * @param value the value.
	 * @return the annotation.
	 */
	public <A extends Annotation> A literal(Class<A> type, Object value) {
		return create(type).property("value", value).build();
	}
}
