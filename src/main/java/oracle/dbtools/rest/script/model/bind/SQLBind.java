package oracle.dbtools.rest.script.model.bind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.util.Collections;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * A bind of a {@link oracle.dbtools.rest.script.model.SQLRequest}: its name or position, data type,
 * mode and the values given for it.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class SQLBind {

	/**
	 * How the statement uses the bind.
	 */
	public enum BindMode {
		/**
		 * from matches these JSON names case-insensitively, so "INOUT" and "inout" give the same
		 * mode.
		 */
		IN("in", ParameterAccess.IN), OUT("out", ParameterAccess.OUT), INOUT("inout", ParameterAccess.INOUT);

		private BindMode(String jsonName, ParameterAccess access) {
			this.jsonName = jsonName;
			this.access = access;
		}

		/**
		 * @param jsonName the name of the mode, in any case; null gives IN
		 * @return the mode
		 * @throws IllegalArgumentException if the name is no mode
		 */
		public static BindMode from(String jsonName) {
			if (jsonName == null) {
				return IN;
			}
			for (BindMode mode : values()) {
				if (mode.jsonName.equalsIgnoreCase(jsonName)) {
					return mode;
				}
			}
			throw new IllegalArgumentException(jsonName);
		}

		public ParameterAccess access() {
			return access;
		}

		public String getJSONName() {
			return jsonName;
		}

		/**
		 * @return true when the statement gives the bind a value back
		 */
		public boolean hasResult() {
			return this != IN;
		}

		private final ParameterAccess access;
		private final String jsonName;
	}

	/**
	 * Whether the bind has one value, or a value for each run of a batch.
	 */
	public enum BindProcess {
		BATCH, SINGLE
	}

	/**
	 * Whether the bind was given by name, or only by its position, so that its name is made up.
	 */
	public enum BindDefinitionType {
		EXPLICIT, IMPLICIT
	}

	/**
	 * A builder left unchanged yields an EXPLICIT, SINGLE, IN bind with no name, index or data
	 * type.
	 */
	private SQLBind(Builder builder) {
		this.bindDefinitionType = builder.bindDefinitionType;
		this.bindJSONObject = builder.bindJSONObject;
		this.bindProcess = builder.bindProcess;
		this.dataType = builder.dataType;
		this.inDataValues = Collections.unmodifiableList(builder.inDataValues);
		this.index = builder.index;
		this.mode = builder.mode;
		this.name = builder.name;
		this.properties = Collections.unmodifiableMap(builder.properties);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Follows the mode, so calling mode(null) on the builder makes this throw
	 * NullPointerException.
	 */
	public ParameterAccess getAccess() {
		return mode.access();
	}

	public BindDefinitionType getBindDefinitionType() {
		return bindDefinitionType;
	}

	/**
	 * @return the JSON object the bind was read from, null when it was not read from JSON
	 */
	public JSONObject getBindJSONObject() {
		return bindJSONObject;
	}

	public BindProcess getBindProcess() {
		return bindProcess;
	}

	public DataType getDataType() {
		return dataType;
	}

	/**
	 * @return the values given for the bind: one, or one for each run of a batch
	 */
	public List<DataValue> getInDataValues() {
		return inDataValues;
	}

	/**
	 * @return the position of the bind in the statement, counting from 1, null when not given
	 */
	public Integer getIndex() {
		return index;
	}

	public BindMode getMode() {
		return mode;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the further attributes given with the bind, written back with it
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		// Leaves out values, data type and properties, so bind values do not appear in text built
		// from it.
		return "SQLBind [name=" + name + ", index=" + index + ", mode=" + mode + ", bindProcess=" + bindProcess + "]";
	}

	public static class Builder {

		/**
		 * Values keep call order: one for a SINGLE bind, one per run for a BATCH bind.
		 */
		public Builder addInDataValue(DataValue value) {
			inDataValues.add(value);
			return this;
		}

		public Builder bindDefinitionType(BindDefinitionType bindDefinitionType) {
			this.bindDefinitionType = bindDefinitionType;
			return this;
		}

		public Builder bindJSONObject(JSONObject bindJSONObject) {
			this.bindJSONObject = bindJSONObject;
			return this;
		}

		public Builder bindProcess(BindProcess bindProcess) {
			this.bindProcess = bindProcess;
			return this;
		}

		public SQLBind build() {
			return new SQLBind(this);
		}

		public Builder dataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder index(Integer index) {
			this.index = index;
			return this;
		}

		public Builder mode(BindMode mode) {
			this.mode = mode;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Insertion order is kept, and a repeated name replaces the value but keeps its first
		 * position. For example, a=1, b=2, a=3 gives {a=3, b=2}.
		 */
		public Builder property(String name, Object value) {
			properties.put(name, value);
			return this;
		}

		/**
		 * Defaults are EXPLICIT, SINGLE and IN. The other fields start null or empty.
		 */
		private BindDefinitionType bindDefinitionType = BindDefinitionType.EXPLICIT;
		private JSONObject bindJSONObject;
		private BindProcess bindProcess = BindProcess.SINGLE;
		private DataType dataType;
		private final List<DataValue> inDataValues = new ArrayList<>();
		private Integer index;
		private BindMode mode = BindMode.IN;
		private String name;
		private final Map<String, Object> properties = new LinkedHashMap<>();
	}

	private final BindDefinitionType bindDefinitionType;
	private final JSONObject bindJSONObject;
	private final BindProcess bindProcess;
	private final DataType dataType;
	private final List<DataValue> inDataValues;
	private final Integer index;
	private final BindMode mode;
	private final String name;
	private final Map<String, Object> properties;
}
