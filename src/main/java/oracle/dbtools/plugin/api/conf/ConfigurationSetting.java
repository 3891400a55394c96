package oracle.dbtools.plugin.api.conf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Describes a configuration setting: its type, default value, description,
 * status and whether it is global, secure or an override.
 *
 * The configuration setting can be built from the Builder returned from
 * {@link #setting()}, or with one of the typed static factory methods.
 *
 * <p>
 * Note that information that is <em>not needed</em>, preferably should be left
 * unspecified, in which case the builder defaults are used.
 * </p>
 *
 */
@SuppressWarnings("rawtypes")
public final class ConfigurationSetting {

	/**
	 * Documents a configuration field.
	 *
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	@Deprecated
	public @interface Description {

		/**
		 * The actual usage examples. Examples can be either human readable
		 * descriptions of values, or usable as is.
		 */
		TranslatableText[] examples() default {};

		/**
		 * The actual description as a Translatable text.
		 */
		TranslatableText value();
	}

	/**
	 * Builds configuration settings programatically.
	 *
	 *
	 */
	public static class Builder {

		/**
		 * The constructor takes global, secure, type, defaultValue, description, status and
		 * override in that order, which differs from the field order here. Keep the arguments
		 * aligned when adding a field. Nothing checks that defaultValue fits type or that type
		 * passes isConfigurationType.
		 */
		public ConfigurationSetting build() {
			return new ConfigurationSetting(global, secure, type, defaultValue, description, status, override);
		}

		public Builder defaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public Builder description(Translatable description) {
			this.description = description;
			return this;
		}

		public Builder global(boolean global) {
			this.global = global;
			return this;
		}

		public Builder override(boolean override) {
			this.override = override;
			return this;
		}

		public Builder secure(boolean secure) {
			this.secure = secure;
			return this;
		}

		public Builder status(ConfigurationStatus status) {
			this.status = status;
			return this;
		}

		public Builder type(Class<?> type) {
			this.type = type;
			return this;
		}

		private Object defaultValue = null;
		private Translatable description;
		private boolean global = false;
		private boolean override = false;
		private boolean secure = false;
		private ConfigurationStatus status = ConfigurationStatus.DOCUMENTED;
		private Class<?> type = String.class;
	}

	/**
	 * Determines whether the value is a valid configuration type, which is
	 * either a string, a boolean, an int, a long, their wrappers, or an
	 * enumeration.
	 *
	 * @param type a class.
	 * @return whether the class can act as a configuration type.
	 */
	public static boolean isConfigurationType(Class<?> type) {
		// Types are compared by identity, so primitives and their wrappers are each listed. Any
		// enum class passes the isAssignableFrom test. A null type gets through every identity
		// test and makes isAssignableFrom throw NullPointerException.
		return String.class == type
				|| boolean.class == type || Boolean.class == type
				|| int.class == type || Integer.class == type
				|| long.class == type || Long.class == type
				|| Enum.class.isAssignableFrom(type);
	}

	/**
	 * Creates a builder with the following defaults:
	 * <ul>
	 * <li>no default value {@link Builder#defaultValue(Object)
	 * defaultValue(null)}
	 * <li>no descriptions {@link Builder#description(Translatable)
	 * description(null)}
	 * <li>string type {@link Builder#type(Class) type(String.class)}
	 * <li>not a global setting {@link Builder#global(boolean)
	 * global(false)}
	 * <li>not a secure setting {@link Builder#secure(boolean)
	 * secure(false)}
	 * <li>not an override {@link Builder#override(boolean)
	 * override(false)}
	 * <li>documented status {@link Builder#status(ConfigurationStatus)
	 * status(DOCUMENTED)}
	 * </ul>
	 *
	 * @return a new builder.
	 */
	public static Builder setting() {
		return new Builder();
	}

	public static ConfigurationSetting setting(boolean defaultValue) {
		return setting(defaultValue, null);
	}

	public static ConfigurationSetting setting(boolean defaultValue,
			Translatable description) {
		// The boolean is boxed, so the recorded type is Boolean.class and never boolean.class. The
		// int and long factories likewise record Integer.class and Long.class.
		return new ConfigurationSetting( //
				false, false, Boolean.class, defaultValue, description, //
				ConfigurationStatus.DOCUMENTED, false);
	}

	public static <T extends Enum<T>> ConfigurationSetting setting(
			Class<T> type, T defaultValue) {
		return setting(type, defaultValue, null);
	}

	/**
	 * The type is recorded as given rather than taken from defaultValue, so a null default still
	 * yields a typed setting.
	 */
	public static <T extends Enum<T>> ConfigurationSetting setting(
			Class<T> type, T defaultValue, Translatable description) {
		return new ConfigurationSetting( //
				false, false, type, defaultValue, description, //
				ConfigurationStatus.DOCUMENTED, false);
	}

	/**
	 * An int argument picks this overload over the long one. For example, setting(5) records
	 * Integer.class and setting(5L) records Long.class.
	 */
	public static ConfigurationSetting setting(int defaultValue) {
		return setting(defaultValue, null);
	}

	public static ConfigurationSetting setting(int defaultValue,
			Translatable description) {
		return new ConfigurationSetting( //
				false, false, Integer.class, defaultValue, description, //
				ConfigurationStatus.DOCUMENTED, false);
	}

	public static ConfigurationSetting setting(long defaultValue) {
		return setting(defaultValue, null);
	}

	public static ConfigurationSetting setting(long defaultValue,
			Translatable description) {
		return new ConfigurationSetting( //
				false, false, Long.class, defaultValue, description, //
				ConfigurationStatus.DOCUMENTED, false);
	}

	/**
	 * A bare null literal matches both this overload and the TimeDuration one and does not
	 * compile. Cast it to pick one.
	 */
	public static ConfigurationSetting setting(String defaultValue) {
		return setting(defaultValue, null);
	}

	public static ConfigurationSetting setting(String defaultValue,
			Translatable description) {
		return new ConfigurationSetting( //
				false, false, String.class, defaultValue, description, //
				ConfigurationStatus.DOCUMENTED, false);
	}

	public static ConfigurationSetting setting(TimeDuration defaultValue) {
		return setting(defaultValue, null);
	}

	public static ConfigurationSetting setting(TimeDuration defaultValue,
			Translatable description) {
		return new ConfigurationSetting( //
				false, false, TimeDuration.class, defaultValue, description, //
				ConfigurationStatus.DOCUMENTED, false);
	}

	/**
	 * Collects all instance configurations by their qualifier name.
	 *
	 * @param type a configured type, or a type that extends one.
	 * @return the settings by their qualifier names.
	 */
	public static Map<String, ConfigurationSetting> settings(Class<?> type) {

		// Insertion order keeps the order in which qualifiedInstances returns the settings.
		final Map<String, ConfigurationSetting> settings = new LinkedHashMap<>();

		final Iterable<Instances.QualifiedInstance<ConfigurationSetting>> configurationSettings = TypeReflections.builder() //
				.add(type) //
				.build()
				.singletons()
				.qualifiedInstances(ConfigurationSetting.class);

		for (Instances.QualifiedInstance<ConfigurationSetting> field : configurationSettings) {

			final String name = field.qualifier().name();
			final ConfigurationSetting setting = field.get();

			// Two settings with the same qualifier name collapse into one entry, and the later one
			// wins.
			settings.put(name, setting);
		}

		return settings;
	}

	private final Object defaultValue;
	private final Translatable description;
	private final boolean global;
	private final boolean override;
	private final boolean secure;
	private final ConfigurationStatus status;

	private final Class<?> type;

	private ConfigurationSetting(boolean global,
			boolean secure,
			Class<?> type,
			Object defaultValue,
			Translatable description,
			ConfigurationStatus status,
			boolean override) {
		this.global = global;
		this.secure = secure;
		this.type = type;
		this.defaultValue = defaultValue;
		this.description = description;
		this.status = status;
		this.override = override;
	}

	/**
	 * The default value.
	 *
	 * @return a java value instance of the type.
	 */
	public Object defaultValue() {
		return defaultValue;
	}

	/**
	 * The description of the provided setting.
	 *
	 * @return the description.
	 */
	public Translatable description() {
		return description;
	}

	@SuppressWarnings({ "hiding", "unchecked" })
	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		final ConfigurationSetting other = (ConfigurationSetting) obj;

		// Only defaultValue, global, secure and type take part. Settings that differ only in
		// description, status or override are equal. hashCode uses the same four fields and must
		// stay in step.
		return Objects.equals(defaultValue, other.defaultValue)
				&& global == other.global
				&& secure == other.secure
				&& Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(defaultValue, global, secure, type);
	}

	/**
	 * Determines whether this setting is an override. By default no setting is
	 * an override.
	 *
	 * @return whether this configuration overrides other
	 *         {@link ConfigurationSetting}.
	 */
	public boolean canOverride() {
		return override;
	}

	/**
	 * Determines whether the setting is global.
	 *
	 * @return whether the setting should be global.
	 */
	public boolean isGlobal() {
		return global;
	}

	/**
	 * Determines whether the setting is secure. By default settings are not
	 * secure.
	 *
	 * @return whether the field is considered secure.
	 */
	public boolean isSecure() {
		return secure;
	}

	/**
	 * Creates a modified builder from this setting.
	 *
	 * @return a modifiable builder.
	 */
	public Builder modify() {
		// All seven fields are copied, so modify().build() gives a setting with the same state as
		// this one.
		return setting() //
				.global(global) //
				.secure(secure) //
				.type(type) //
				.defaultValue(defaultValue) //
				.description(description) //
				.status(status) //
				.override(override);
	}

	/**
	 * The status gives a hint to the usage.
	 *
	 * @return the status of the configuration use.
	 */
	public ConfigurationStatus status() {
		return status;
	}

	@Override
	public String toString() {
		// Description and override are not printed.
		final StringBuilder builder = new StringBuilder();
		builder.append("ConfigurationSetting [global=");
		builder.append(global);
		builder.append(", secure=");
		builder.append(secure);
		builder.append(", type=");
		builder.append(type);
		builder.append(", defaultValue=");
		builder.append(defaultValue);
		builder.append(", status=");
		builder.append(status);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * The type of the setting value.
	 *
	 * @return the setting type.
	 */
	public Class<?> type() {
		return type;
	}
}
