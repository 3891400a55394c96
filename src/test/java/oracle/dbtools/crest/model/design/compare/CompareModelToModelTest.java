/*
 * Builds two relational designs in memory with the same Oracle 12c setup. One design holds the
 * tables as wanted and the other holds them as they exist. Both are handed to a
 * CompareModelToModel merger, and a CDDLFileMaker drives that merger to write a script against the
 * existing design. For each design the helpers run in a fixed order: design first, then emp, then
 * column. This lets tables get typed columns once the design has its logical types and its storage
 * design open. Each test collapses blank lines before comparing the whole script as one string.
 */
package oracle.dbtools.crest.model.design.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import oracle.dbtools.crest.exports.ddl.compare.CDDLFileMaker;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.Index;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;

/**
 * The DDL that turns one design's tables (the target, as they are) into another's (the source, as
 * they are wanted), as the object DDL service makes it: columns added, changed and dropped,
 * tables created and dropped, constraints and indexes added.
 */
class CompareModelToModelTest {

    /**
     * Recreates the logical types on a fresh Design, adds a relational design and makes it the
     * current one, then selects the Oracle 12c site before opening its storage design, which the
     * DDL maker later takes from the existing side.
     */
    private static RelationalDesign design() {
        Design design = new Design();
        new LogicalDataTypesReader().recreateLogicalTypes(design);
        RelationalDesign relational = design.addRelationalDesign();
        design.setRelationalDesign(relational);
        relational.setSelectedRDBMSSite(StorageDesignOraclev12c.RDBMS_SITE);
        relational.getStorageDesign().openStorageDesign();
        return relational;
    }

    private static Column column(Table table, String name, String dataType) {
        Column column = table.createColumn(name);
        column.setDatatypeString(dataType);
        return column;
    }

    /**
     * Gives each design an EMP table with the same name, a non-null ID and a primary-key index
     * EMP_PK over it, which is why the first expected script touches neither the key nor ID.
     */
    private static Table emp(RelationalDesign design) {
        Table emp = design.createTable("EMP");
        Column id = column(emp, "ID", "NUMBER (6)");
        id.setNullsAllowed(false);
        Index pk = emp.createIndex();
        pk.setName("EMP_PK");
        pk.setIndexState(Index.PRIMARY_CONSTRAINT);
        pk.add(id);
        return emp;
    }

    @Test
    void changedNewAndDroppedColumnsAndTables() throws Exception {
        // Wanted side: NAME at 40 characters instead of 20, a new SAL column with a named check
        // constraint, and a DEPT table the existing side lacks.
        RelationalDesign wanted = design();
        Table emp = emp(wanted);
        column(emp, "NAME", "VARCHAR2 (40)");
        Column sal = column(emp, "SAL", "NUMBER (8,2)");
        sal.setCheckConstraintValue("SAL > 0");
        sal.setConstraintName("EMP_SAL_CK");
        column(wanted.createTable("DEPT"), "DEPTNO", "NUMBER (4)");

        // Existing side: NAME at 20 characters, a quoted column and a GONE table, neither of which
        // the wanted side has, so both are dropped in the expected script.
        RelationalDesign existing = design();
        Table old = emp(existing);
        column(old, "NAME", "VARCHAR2 (20)");
        column(old, "\"Old\"", "DATE");
        column(existing.createTable("GONE"), "X", "DATE");

        CDDLFileMaker maker = new CDDLFileMaker();
        maker.setMerger(new CompareModelToModel(wanted, existing, false, false, null, false, null, false));
        // The script is made for the existing design and its storage, so its statements alter what
        // exists into what is wanted.
        maker.setDesign(existing.getDesign());
        maker.setStorageDesign(existing.getStorageDesign());
        maker.generateDDLContent();
        // Runs of two or more newlines become one, so the assertion does not depend on the spacing
        // between statements; for example "A;\n\n\nB" becomes "A;\nB".
        String ddl = maker.getContent().replaceAll("\n\n+", "\n");

        // the primary key and the unchanged column ID are left as they are
        assertEquals("\nALTER TABLE EMP DROP COLUMN \"Old\";\nDROP TABLE GONE CASCADE CONSTRAINTS;\n"
            + "ALTER TABLE EMP\n    MODIFY ( NAME VARCHAR2 (40) ) ;\nALTER TABLE EMP ADD\n    (\n     SAL NUMBER (8,2)\n    ) ;\n"
            + "ALTER TABLE EMP\n    ADD\n        CONSTRAINT EMP_SAL_CK CHECK (SAL > 0) \n;\n"
            + "CREATE TABLE DEPT\n    (\n        DEPTNO NUMBER (4)\n    );\n", ddl);
    }

    @Test
    void aRenamedColumnLosesItsIdentityUnderItsNewName() throws Exception {
        RelationalDesign wanted = design();
        Table emp = emp(wanted);
        Column code = column(emp, "CODE", "NUMBER (6)");

        RelationalDesign existing = design();
        Table old = emp(existing);
        // Copying the object IDs of the table, its ID column and its primary key from the wanted
        // side makes the merger pair objects that were built separately in the two designs.
        old.setObjectID(emp.getObjectID());
        old.getElementByName("ID").setObjectID(emp.getElementByName("ID").getObjectID());
        old.getIndexByName("EMP_PK").setObjectID(emp.getIndexByName("EMP_PK").getObjectID());
        Column key = column(old, "KEY", "NUMBER (6)");
        // KEY takes CODE's object ID, so the two are matched as one column under two names, which
        // yields RENAME COLUMN KEY TO CODE and not a drop and an add. Marking only KEY as an
        // identity column gives the DROP IDENTITY under the new name.
        key.setObjectID(code.getObjectID());
        key.setIdentityColumn(true);

        CDDLFileMaker maker = new CDDLFileMaker();
        maker.setMerger(new CompareModelToModel(wanted, existing, true, false, null, false, null, false));
        maker.setDesign(existing.getDesign());
        maker.setStorageDesign(existing.getStorageDesign());
        maker.generateDDLContent();
        String ddl = maker.getContent().replaceAll("\n\n+", "\n");

        assertEquals("\nALTER TABLE EMP\n    RENAME COLUMN KEY TO CODE ;\nALTER TABLE EMP MODIFY ( CODE DROP IDENTITY ) ;\n", ddl);
    }
}
