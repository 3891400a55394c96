package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Completion as the insight service and the language server ask for it: the text and the cursor
 * offset, answered with keywords the grammar predicts and names the text declares.
 */
class SqlCompleterTest {

    /** Completes at the "|" of the text. */
    private static CompletionList complete(String text) {
        // The "|" marks the cursor and is removed, so its index in the marked text is the offset
        // in the text without it.
        return new SqlCompleter(null).complete(text.replace("|", ""), text.indexOf('|'));
    }

    private static List<String> entries(CompletionList list) {
        return list.entries.stream().map(item -> item.entry).collect(Collectors.toList());
    }

    @Test
    void completesKeywordsTheGrammarPredicts() {
        assertEquals(List.of("FROM", "INTO"), entries(complete("select * |")));
        CompletionList where = complete("select * from emp wh|");
        assertEquals(List.of("WHERE"), entries(where));
        // pos is where the partial word starts: "select * from emp " is 18 characters long.
        assertEquals(18, where.pos);
        assertEquals(List.of("SELECT"), entries(complete("sel|")));
    }

    @Test
    void completesDeclaredVariablesAndKnowsAliasesButNotInsideLiterals() {
        assertTrue(entries(complete("declare v_total number; begin v_total := v_|")).contains("v_total"));
        // Nothing is offered inside a string literal.
        assertEquals(0, complete("select 'sel|' from dual").size());
        CompletionList columns = complete("select e.| from emp e");
        // The alias before the dot is recognised, yet no column names are offered.
        assertEquals("e", columns.alias);
        assertEquals(0, columns.size());
    }
}
