/*
 * Scans SQL text through the shared Parser.getInstance. getBindNames lists each name once in
 * first-seen order, getBinds gives every occurrence with character offsets, and inlineBinds
 * replaces binds with quoted literals.
 */
package oracle.dbtools.raptor.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Bind names and "?" placeholders found in SQL text.
 */
class ParserTest {

    private final Parser parser = Parser.getInstance();

    @Test
    void findsBindNamesOutsideLiteralsAndComments() {
        String sql = "select :a, :1 from t where x = :b and y = ':c' -- :d\n and z = :a /* :e */";
        // :c in quotes, :d in a line comment and :e in a block comment are skipped, and the second
        // :a is not listed again.
        assertEquals(List.of("a", "1", "b"), parser.getBindNames(sql));
        List<String> all = parser.getBinds(sql, true).stream()
                .map(b -> b.getName() + "[" + b.getBegin() + "," + b.getEnd() + ")").collect(Collectors.toList());
        // Offsets start at the colon and the end is exclusive: ":a" at 7 gives [7,9), and the
        // repeated :a appears at 62.
        assertEquals(List.of("a[7,9)", "1[11,13)", "b[31,33)", "a[62,64)"), all);
        // The ? inside the string literal is skipped, leaving offsets 7 and 26.
        assertEquals(List.of(7, 26), parser.getQuestionMarks("select ? from t where a = ? and b = '?'"));
    }

    @Test
    void skipsRowReferencesJsonKeysAndMarksReturning() {
        assertEquals(List.of("v"), parser.getBindNames(
                "create trigger trg before insert on t for each row begin :new.x := :v; :old.y := 1; end;"));
        // The colon after the JSON key 'k' is not taken as a bind, and neither are :new and :old
        // in the trigger above.
        assertEquals(List.of("v"), parser.getBindNames("select json_object('k' : :v) from dual"));
        List<Bind> binds = parser.getBinds("insert into t values (:x) returning id into :out");
        assertEquals(Bind.Mode.UNKNOWN, binds.get(0).getMode());
        assertEquals(Bind.Mode.RETURNING, binds.get(1).getMode());
    }

    @Test
    void inlinesBindValuesAsLiteralsAndKeepsOtherColons() {
        // The value's single quote is doubled inside the literal.
        assertEquals("begin x := 'O''Brien'; end;", parser.inlineBinds("begin x := :v; end;", Map.of("v", "O'Brien")));
    }
}
