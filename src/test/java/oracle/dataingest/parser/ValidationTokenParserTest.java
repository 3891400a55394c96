/*
 * Runs ValidationTokenParser over filter clauses against a fixed list of three quoted column
 * names. It checks the result code together with the token reported. The validate helper joins the
 * two into one string, so an accepted clause reads "0 " with an empty token value. The other cases
 * group by code: 1 for forbidden words and symbols, 2 for columns outside the list, and 3 for
 * unclosed quotes or parentheses.
 */
package oracle.dataingest.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The tokens a data copy filter may hold: the source table's columns, functions and the words of
 * a condition, and no statement, separator, comment or database link.
 */
class ValidationTokenParserTest {

    /**
     * The names are held with their quotes, yet bare EMPNO and quoted "HIRE DATE" both pass in the
     * clauses; SAL is not in the list.
     */
    private static final List<String> COLUMNS = List.of("\"EMPNO\"", "\"ENAME\"", "\"HIRE DATE\"");

    private static String validate(String clause) {
        ValidationTokenParser.ValidationResult result = new ValidationTokenParser(clause, COLUMNS).validate();
        return result.getResult() + " " + result.getInvalidToken().getValue();
    }

    @Test
    void clausesAreValidatedTokenByToken() {
        // A doubled quote inside a literal, as in 'O''BR%', stays within one string and does not
        // count as an unclosed quote.
        assertEquals("0 ", validate("where EMPNO >= 10 and upper(ename) like 'O''BR%' and \"HIRE DATE\" < sysdate - 7"));
        assertEquals("0 ", validate("EMPNO in (1, 2.5) or ENAME is not null"));

        assertEquals("1 select", validate("EMPNO in (select EMPNO from BONUS)"));
        assertEquals("1 .", validate("DBMS_LOCK.SLEEP(5) is null"));
        assertEquals("1 --", validate("EMPNO = 1 -- and ENAME = 'x'"));
        assertEquals("1 ; ", validate("EMPNO = 1; drop table EMP"));
        assertEquals("1 @R", validate("EMPNO = EMPNO@REMOTE"));

        assertEquals("2 SAL", validate("SAL > 100"));
        // Quoting does not admit a column outside the list, and the token comes back with its
        // quotes.
        assertEquals("2 \"SAL\"", validate("\"SAL\" > 100"));

        assertEquals("3 'x", validate("ENAME = 'x"));
        assertEquals("3 (", validate("(EMPNO = 1"));
        assertEquals("3 )", validate("EMPNO = 1)"));
    }
}
