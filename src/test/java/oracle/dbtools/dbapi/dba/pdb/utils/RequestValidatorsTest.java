package oracle.dbtools.dbapi.dba.pdb.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.errors.BadRequestException;

/**
 * The values of a pluggable database request, as they go into its statement: names of pluggable
 * databases and users, passwords and storage sizes.
 */
class RequestValidatorsTest {

    @Test
    void pdbNameStartsWithALetterAndHasAtMost30LettersDigitsOrUnderscores() {
        assertEquals("Pdb_1", new PDBNameValidator("Pdb_1", "pdb_name").toString());
        assertEquals(30, new PDBNameValidator("P" + "x".repeat(29), "pdb_name").toString().length());
        for (String name : new String[] { null, "", "1pdb", "_pdb", "pdb-1", "pdb 1", "pdb$", "P" + "x".repeat(30) }) {
            assertEquals(400, assertThrows(BadRequestException.class, () -> new PDBNameValidator(name, "pdb_name"), name).statusCode());
        }
    }

    @Test
    void userNamesPasswordsAndSizesAreCheckedBeforeTheyReachTheStatement() {
        assertEquals("C##ADMIN$1", new SchemaNameValidator("C##ADMIN$1", "adminName").toString());
        assertThrows(BadRequestException.class, () -> new SchemaNameValidator("#ADMIN", "adminName"));
        new PasswordValidator("Secret_1".toCharArray(), "adminPwd");
        for (String password : new String[] { "", "se\"cret", "x".repeat(129) }) {
            assertThrows(BadRequestException.class, () -> new PasswordValidator(password.toCharArray(), "adminPwd"), password);
        }
        assertEquals("500M", new StorageSize(" 500m ").toString());
        assertNull(new StorageSize(null).toString());
        assertThrows(BadRequestException.class, () -> new StorageSize("5 GB"));
    }
}
