/*
 * Creates table T on an OracleEmulator connection with three rows of dates, quarters, card numbers
 * and day-first dates, then checks what SemanticTypeColumnData derives from each column. The last
 * test builds ColumnDataAttribute objects straight from value-count maps, without the database, to
 * check that containment holds in one direction only.
 */
package oracle.schema.analysis.semanticTypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

/**
 * The semantic attributes of a column read from the database: its date format, Luhn checked
 * numbers and character distributions, and whether one column's values can hold another's.
 */
class SemanticTypeColumnDataTest {

    private static Connection conn;

    @BeforeAll
    static void createTable() throws Exception {
        // Shared by all the tests, opened once and closed after the last one.
        conn = OracleEmulator.connect("jdbc:emulator:semantictypes", "SEM", "sem");
        try (Statement s = conn.createStatement()) {
            s.executeUpdate("create table T (D varchar(10), Q varchar(6), CARD varchar(20), DMY varchar(10))");
            // The third row leaves DMY null, so that column's format comes from two values; the
            // first row's CARD value repeats in the third row.
            s.executeUpdate("insert into T values ('2021-03-04', '2021Q1', '4539578763621486', '24/03/2021'),"
                + " ('2021-11-30', '2021Q4', '79927398713', '05/11/2021'), ('2020-01-15', '2020Q2', '4539578763621486', null)");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    private static ColumnDataAttribute column(String name) {
        return new SemanticTypeColumnData(conn, name, "VARCHAR", "T", "type", 1).getCda();
    }

    @Test
    void columnValuesGiveFormatsLuhnCountsAndDistributions() {
        ColumnDataAttribute dates = column("D");
        assertEquals("yyyy-MM-dd", dates.getCDDF());
        // Three rows each hold a value. Three is also the number of distinct dates, while the card
        // column, with one value repeated, gives 2 below.
        assertEquals(3, dates.getValCnt());
        assertEquals(3, dates.getCharDistr().getCD());
        assertEquals("[ \"2\",\"0\",\"2\",\"01\",\"-\",\"01\",\"13\",\"-\",\"013\",\"045\" ]", dates.getCharDistr().getlJ().toString());
        // Each of the three dates contains the hyphen separators.
        assertEquals(3, dates.getValsWithSeperators());

        assertEquals("yyyy'Q'Q", column("Q").getCDDF());
        assertEquals(3, column("Q").getValsWithQtrs());
        // a day above the twelfth in the first group
        assertEquals("dd/MM/yyyy", column("DMY").getCDDF());

        ColumnDataAttribute cards = column("CARD");
        assertNull(cards.getCDDF());
        // All three card values count, so the repeated one counts twice.
        assertEquals(3, cards.getLuhnCnt());
        assertEquals(2, cards.getCharDistr().getCD());
        assertEquals(0, cards.getValsWithNonDigits());
    }

    @Test
    void valuesOfOneLengthHaveNoVariance() {
        // Every D value is ten characters long, so the variance is 0.0.
        assertEquals(0.0, column("D").getVariance());
    }

    @Test
    void aColumnHoldsTheValuesOfASubsetColumnButNotTheReverse() {
        // Each value maps to a count of 2. DIM's map holds FACT's three values plus two more,
        // which makes DIM the superset.
        HashMap<String, Integer> some = new HashMap<>(Map.of("alpha", 2, "bravo", 2, "charlie", 2));
        HashMap<String, Integer> all = new HashMap<>(some);
        all.putAll(Map.of("delta", 2, "echo", 2));
        ColumnDataAttribute fact = new ColumnDataAttribute("FACT", "CONN", "VARCHAR2", some, 1);
        ColumnDataAttribute dim = new ColumnDataAttribute("DIM", "CONN", "VARCHAR2", all, 1);
        assertTrue(dim.getCharDistr().getrJ().contains(fact.getCharDistr().getrJ()));
        assertTrue(dim.contains(fact));
        assertFalse(fact.contains(dim));
        assertFalse(fact.getCharDistr().getrJ().contains(dim.getCharDistr().getrJ()));
    }
}
