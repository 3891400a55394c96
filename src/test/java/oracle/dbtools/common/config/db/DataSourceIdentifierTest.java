package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.Connections;

/**
 * The text form of data source identifiers, which names pools in the caches, logs and pool names.
 */
class DataSourceIdentifierTest {

    @Test
    void textFormIsReadBack() {
        DataSourceIdentifier id = DataSourceIdentifier.builder("apex").poolType(PoolType.ORDS_PUBLIC_USER).service("sales")
            .container("CDB$ROOT").schema("HR").schemaType(SchemaType.ORDS).build();
        assertEquals("apex|sales:type=ORDS_PUBLIC_USER:container=CDB$ROOT:schema=HR:schemaType=ORDS", id.toString());
        assertEquals(id, DataSourceIdentifier.parse(id.toString()));
        assertEquals("default", DataSourceIdentifier.builder("default").service("").container("").schema("").build().toString());
        assertEquals(PoolType.LOCAL, DataSourceIdentifier.parse("default").poolType());
        assertNull(DataSourceIdentifier.parse("default").service());
    }

    @Test
    void passwordOfADirectConnectionIsNeverWrittenAndPoolIdentifierDropsTheSchema() {
        DataSourceIdentifier direct = DataSourceIdentifier.builder("apex").service("sales").container("PDB1").schema("SCOTT", "tiger").build();
        assertEquals("apex|sales:container=PDB1:schema=SCOTT", direct.toString());
        assertEquals("tiger", direct.password());
        assertNull(direct.modify().schema("SCOTT").build().password());
        assertEquals(DataSourceIdentifier.parse("apex|sales"), direct.poolIdentifier());
        assertEquals(Connections.getInstance().label("PDB1", "SCOTT"), direct.label());
        assertSame(direct, direct.modify().container("PDB1").build());
    }

    @Test
    void unknownPartsAndKindsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> DataSourceIdentifier.parse("apex:owner=HR"));
        assertThrows(IllegalArgumentException.class, () -> DataSourceIdentifier.parse("apex:schema"));
        assertThrows(IllegalArgumentException.class, () -> DataSourceIdentifier.parse("apex:type=SHARED"));
    }
}
