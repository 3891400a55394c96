package oracle.dbtools.raptor.query;

import oracle.dbtools.raptor.datatypes.DataValue;

/**
 * A bind variable of a statement or script: its name, type, prompt and value, and where it
 * stands in the statement text.
 */
public class Bind {
	/**
	 * How a statement uses the variable.
	 */
	public enum Mode {
		/**
		 * RETURNING marks a bind the parser found within six tokens after RETURN or RETURNING.
		 */
		IN, OUT, RETURNING, UNKNOWN
	}

	private final String name;
	private final String type;
	/**
	 * The type with its size, as NUMBER(10,2); the type itself when it has no size.
	 */
	private final String typeWithSize;
	private final String prompt;
	private String value;
	private final String description;
	private final Mode mode;
	private DataValue dataValue = null;
	/**
	 * Stays -1 until the parser sets the offsets of a bind it found in text.
	 */
	private int begin = -1;
	private int end = -1;

	public Bind(String name, String type, String prompt, String value, String description, Mode mode) {
		this.name = name;
		this.type = type;
		this.typeWithSize = type;
		this.prompt = prompt;
		this.value = value;
		this.description = description;
		this.mode = mode;
	}

	/**
	 * A variable whose type has a size.
	 *
	 * @param type         the type without its size, as NUMBER
	 * @param typeWithSize the type with its size, as NUMBER(10,2)
	 */
	public Bind(String name, String type, String typeWithSize, String prompt, String value, String description) {
		this.name = name;
		this.type = type;
		this.typeWithSize = typeWithSize;
		this.prompt = prompt;
		this.value = value;
		this.description = description;
		// This constructor never knows how the statement uses the variable, so the mode is
		// UNKNOWN.
		this.mode = Mode.UNKNOWN;
	}

	public String getName() {
		return name;
	}

	/**
	 * The type without size; null when the variable holds a typed data value.
	 */
	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The value can change after creation, unlike the name and type.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public Mode getMode() {
		return mode;
	}

	/**
	 * The typed value a statement run gave the variable, or null.
	 */
	public DataValue getDataValue() {
		return dataValue;
	}

	public void setDataValue(DataValue dataValue) {
		this.dataValue = dataValue;
	}

	/**
	 * Character position of the colon in the statement text.
	 */
	public int getBegin() {
		return begin;
	}

	public void setBegin(int begin) {
		this.begin = begin;
	}

	/**
	 * Character position after the name in the statement text.
	 */
	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	@Override
	public String toString() {
		// The way the variable is written in statement text.
		return ":" + name;
	}
}
