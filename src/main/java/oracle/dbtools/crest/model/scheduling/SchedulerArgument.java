/*
 * Keeps one scheduler program argument as properties and reads its position from the
 * ARGUMENT_POSITION text. A position above zero is all isMinimumDefined requires. isSameArgument
 * compares two arguments at one position property by property, and the program and job compares
 * use it to decide which arguments changed.
 */
package oracle.dbtools.crest.model.scheduling;

/**
 * An argument of a scheduler program, at a 1-based position.
 */
public class SchedulerArgument extends SchedulerObject implements Positioned {

    @Override
    public void initPropsList() {
        propsList.add(ARGUMENT_NAME);
        propsList.add(ARGUMENT_POSITION);
        propsList.add(ARGUMENT_TYPE);
        propsList.add(METADATA_ATTRIBUTE);
        propsList.add(DEFAULT_VALUE);
        propsList.add(OUT_ARGUMENT);
    }

    @Override
    public void initDataTypes() {
        dataTypes.put(ARGUMENT_NAME, "VARCHAR2");
        dataTypes.put(ARGUMENT_POSITION, "NUMBER");
        dataTypes.put(ARGUMENT_TYPE, "VARCHAR2");
        dataTypes.put(METADATA_ATTRIBUTE, "VARCHAR2");
        dataTypes.put(DEFAULT_VALUE, "VARCHAR2");
        dataTypes.put(OUT_ARGUMENT, "BOOLEAN");
    }

    @Override
    public String getName() {
        return getProperty(ARGUMENT_NAME);
    }

    @Override
    public boolean isMinimumDefined() {
        // A missing, unparsable, zero or negative position makes the argument count as not
        // defined.
        return getPosition() > 0;
    }

    /**
     * A missing or non-numeric position gives 0.
     */
    @Override
    public int getPosition() {
        String value = getProperty(ARGUMENT_POSITION);
        if (value != null && !value.isEmpty()) {
            try {
                // Surrounding spaces are trimmed, so " 2 " reads as 2, while "2.0" throws and
                // gives 0.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * An argument that passes a job metadata attribute rather than a value.
     */
    public boolean isMetadataArgument() {
        return !isNullOrEmpty(METADATA_ATTRIBUTE);
    }

    /**
     * Same position and the same value for every listed property.
     */
    public boolean isSameArgument(SchedulerArgument other) {
        // Positions are compared as parsed numbers, so "02" and "2" pass here. When
        // ARGUMENT_POSITION is among the listed properties, as initPropsList adds it, the loop
        // then compares the raw texts and finds them different.
        if (other == null || other.getPosition() != getPosition()) {
            return false;
        }
        for (String prop : getPropsList()) {
            String v1 = getProperty(prop);
            String v2 = other.getProperty(prop);
            // Two nulls count as equal, but a null and an empty string differ.
            if (v1 == null ? v2 != null : !v1.equals(v2)) {
                return false;
            }
        }
        return true;
    }
}
