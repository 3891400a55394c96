package oracle.dbtools.common.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.install.VersionNumber;

/**
 * The version of the program, as its callers read it and as the installer compares it with the
 * version of an installed schema.
 */
class VersionTest {

    @Test
    void versionIsTheBundledVersionNumber() {
        String number = ResourceBundle.getBundle("oracle.dbtools.common.version.VersionNumber").getString("VersionNumber");
        assertEquals(number, Version.INSTANCE.getVersion());
        assertEquals(4, VersionFormat.getReleaseFormat(Version.INSTANCE.getVersion()).size());
        assertEquals("ords", Version.INSTANCE.getProductAbbreviation());
    }

    @Test
    void versionsCompareByTheNumbersOfTheirParts() {
        assertTrue(VersionFormat.isEarlierVersion("24.9.0.100.1230", "24.10.0.100.1230"));
        assertTrue(VersionFormat.isEarlierVersion("24.1.0.100.1230", "24.1.0.101.0001"));
        assertFalse(VersionFormat.isEarlierVersion("24.1.0", "24.1"));
        assertEquals(VersionNumber.parse("24.1"), VersionNumber.parse("24.1.0.0"));
        assertEquals(VersionNumber.parse("24.1").hashCode(), VersionNumber.parse("24.1.0.0").hashCode());
        assertEquals("24.1.0.100", VersionFormat.getReleaseFormat("24.1.0.r100.1230").toString());
        assertThrows(NumberFormatException.class, () -> VersionNumber.parse("24.x"));
    }
}
