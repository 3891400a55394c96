package oracle.dbtools.common.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The kinds of schema a request is mapped to, read from the schema_type of the mapping rows, and
 * the keys and identifiers each kind carries.
 */
class SchemaTypeTest {

    @Test
    void columnValueGivesTheKindAndWhatItCarries() {
        assertEquals(SchemaType.ORDS_AND_APEX, SchemaType.value(" both "));
        assertEquals(SchemaType.APEX, SchemaType.value("Apex"));
        assertEquals(SchemaType.ORDS, SchemaType.value("ORDS"));
        assertEquals(SchemaType.UNKNOWN, SchemaType.value("ORDS_AND_APEX"));
        assertEquals(SchemaType.UNKNOWN, SchemaType.value(null));

        assertTrue(SchemaType.APEX.requiresCryptoKeys() && !SchemaType.APEX.hasOwnCryptoKeys() && SchemaType.APEX.hasPLSQLGateway());
        assertTrue(SchemaType.ORDS_AND_APEX.hasOwnCryptoKeys() && SchemaType.ORDS_AND_APEX.hasTenantIdentifier());
        assertFalse(SchemaType.ORDS.requiresCryptoKeys() || SchemaType.ORDS.hasTenantIdentifier());
        assertTrue(SchemaType.ORDS.injectsConnection());
        assertFalse(SchemaType.UNKNOWN.injectsConnection());
    }
}
