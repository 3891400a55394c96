package oracle.dbtools.raptor.datatypes.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Reads the metadata of stored procedures and functions from the data dictionary.
 */
public final class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * The procedures and functions of a name, with their arguments.
     *
     * @param conn the connection
     * @param packageName the package, or the name of a standalone procedure or function
     * @param schemaName the owner
     * @param procedureName the procedure or function in the package; null for a standalone one
     * @param overload only this overload, null for all
     * @return the programs found, by name
     * @throws SQLException if the data dictionary can't be read
     */
    public static Map<ProgMetadata.ProgIdentifier, ProgMetadata> getProgMetadata(Connection conn, String packageName,
            String schemaName, String procedureName, Integer overload) throws SQLException {
        final Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = new LinkedHashMap<>();
        // Only the packaged query has a third parameter.
        try (PreparedStatement stmt = conn.prepareStatement(procedureName == null ? STANDALONE_ARGUMENTS : PACKAGED_ARGUMENTS)) {
            stmt.setString(1, schemaName);
            // For a standalone program, packageName is the program's own name. It is bound to
            // object_name, and package_name is matched as null.
            if (procedureName == null) {
                stmt.setString(2, packageName);
            } else {
                stmt.setString(2, packageName);
                stmt.setString(3, procedureName);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Rows with a null overload are kept even when an overload is asked. A program
                    // that is not overloaded has no overload number.
                    final Integer rowOverload = integer(rs, "OVERLOAD");
                    if (overload != null && rowOverload != null && !overload.equals(rowOverload)) {
                        continue;
                    }
                    // The owner is the schema asked, not read from the row. PACKAGE_NAME is null
                    // for a standalone program.
                    final ProgMetadata.ProgIdentifier identifier = new ProgMetadata.ProgIdentifier(schemaName,
                            rs.getString("PACKAGE_NAME"), rs.getString("OBJECT_NAME"));
                    // The LinkedHashMap keeps the query's order of programs, overloads and
                    // positions.
                    ProgMetadata program = programs.get(identifier);
                    if (program == null) {
                        program = new ProgMetadata(identifier);
                        programs.put(identifier, program);
                    }
                    // The signature is made before the argument test below. A program with no
                    // arguments still gets an empty signature.
                    final SigMetadata signature = program.signature(rowOverload);
                    final Integer position = integer(rs, "POSITION");
                    // a program with no arguments is listed with one row of no argument
                    if (position != null && (rs.getString("DATA_TYPE") != null || rs.getString("ARGUMENT_NAME") != null)) {
                        signature.add(argument(rs, position));
                    }
                }
            }
        }
        return programs;
    }

    private static ArgMetadata argument(ResultSet rs, int position) throws SQLException {
        final Map<TypeMetadata.Attribute, Object> type = new EnumMap<>(TypeMetadata.Attribute.class);
        final String dataType = rs.getString("DATA_TYPE");
        final String typeName = rs.getString("TYPE_NAME");
        // BASE_TYPE is put even when null, so the map is never empty when ArgMetadata copies it.
        // TypeMetadata drops the null later.
        type.put(TypeMetadata.Attribute.BASE_TYPE, dataType);
        if (typeName != null) {
            // a user-defined type, or a type of a package: OWNER.TYPE or OWNER.PACKAGE.TYPE
            final String typeSubname = rs.getString("TYPE_SUBNAME");
            type.put(TypeMetadata.Attribute.TYPE_OWNER, rs.getString("TYPE_OWNER"));
            // For example, TYPE_NAME PKG and TYPE_SUBNAME T give PKG.T.
            type.put(TypeMetadata.Attribute.TYPE_NAME, typeSubname == null ? typeName : typeName + "." + typeSubname);
        }
        type.put(TypeMetadata.Attribute.DATA_PRECISION, integer(rs, "DATA_PRECISION"));
        type.put(TypeMetadata.Attribute.DATA_SCALE, integer(rs, "DATA_SCALE"));
        final Integer charLength = integer(rs, "CHAR_LENGTH");
        // A char length of 0 or null means the type has no character length, so neither attribute
        // is set.
        if (charLength != null && charLength.intValue() != 0) {
            type.put(TypeMetadata.Attribute.CHAR_LENGTH, charLength);
            type.put(TypeMetadata.Attribute.CHAR_USED, rs.getString("CHAR_USED"));
        }
        final BindingMode mode;
        final String inOut = rs.getString("IN_OUT");
        // Position 0 is the return value whatever IN_OUT says.
        if (position == 0) {
            mode = BindingMode.RETURN;
        } else if ("OUT".equals(inOut)) {
            mode = BindingMode.OUT;
        } else if ("IN/OUT".equals(inOut)) {
            mode = BindingMode.IN_OUT;
        } else {
            // Any other IN_OUT, null included, counts as IN.
            mode = BindingMode.IN;
        }
        return new ArgMetadata(rs.getString("ARGUMENT_NAME"), position, mode, "Y".equals(rs.getString("DEFAULTED")), type);
    }

    private static Integer integer(ResultSet rs, String column) throws SQLException {
        // getInt gives 0 for SQL NULL. Only wasNull tells 0 and NULL apart.
        final int value = rs.getInt(column);
        return rs.wasNull() ? null : Integer.valueOf(value);
    }

    /**
     * data_level = 0 keeps the arguments themselves and leaves out the rows for parts of composite
     * types.
     */
    private static final String ARGUMENTS = "select package_name, object_name, overload, position, argument_name, data_type, in_out, "
            + "data_precision, data_scale, char_length, char_used, type_owner, type_name, type_subname, defaulted "
            + "from all_arguments where owner = ? and data_level = 0 ";
    /**
     * The order keeps each overload's rows together and adds its arguments by position.
     */
    private static final String PACKAGED_ARGUMENTS = ARGUMENTS + "and package_name = ? and object_name = ? "
            + "order by object_id, subprogram_id, overload, position";
    private static final String STANDALONE_ARGUMENTS = ARGUMENTS + "and package_name is null and object_name = ? "
            + "order by object_id, subprogram_id, overload, position";
}
