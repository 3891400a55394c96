/*
 * Feeds PL/SQL text to the BestPractice singleton and flattens each issue into a "line code text"
 * string. Each assertion therefore checks the line number, the rule code and the flagged text at
 * once. The first test covers rules that a short procedure breaks. The second covers constructs
 * where only one of two similar forms is reported, and counts matches to rule out duplicates.
 */
package oracle.dbtools.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The PL/SQL best-practice check: the Arbori rule files run over the parse tree, with the
 * checker's own predicates deciding the borderline cases.
 */
class BestPracticeTest {

    private static List<String> report(String plsql) {
        return BestPractice.getInstance().report(plsql, false).stream()
                .map(issue -> issue.line + " " + issue.code + " " + issue.text).collect(Collectors.toList());
    }

    @Test
    void reportsTheRulesAProcedureBreaks() {
        List<String> issues = report("create or replace procedure p_demo(p_id in number) is\n"
                + "  v_name varchar2(10) := null;\n"
                + "begin\n"
                + "  goto l_end;\n"
                + "end p_demo;\n");
        assertTrue(issues.contains("2 G-2140 v_name varchar2(10) := null;"), issues.toString());
        assertTrue(issues.contains("4 G-4310 goto l_end;"), issues.toString());
        // The count guards against the same declaration being reported twice.
        assertEquals(1, issues.stream().filter(i -> i.contains("G-2140")).count(), issues.toString());
    }

    @Test
    void predicatesDecideTheBorderlineCases() {
        String body = "create or replace function f_demo(p_total in out number, xy number) return number is\n"
                + "begin\n"
                + "  <<l_main>> loop exit; end loop L_MAIN;\n"
                + "  <<l_next>> loop exit; end loop l_other;\n"
                + "  select count(*) into p_total from t_emp where c_name like 'a%' and c_job like 'clerk';\n"
                + "  if p_total > 0 then raise_application_error(-20999, p_total); end if;\n"
                + "  raise_application_error(-21000, p_total);\n"
                + "  return p_total;\n"
                + "end f_demo;\n";
        List<String> issues = report(body);
        // Only the in out parameter p_total is flagged under G-7440; the plain parameter xy gets
        // neither G-7440 nor G-2185.
        assertTrue(issues.contains("1 G-7440 p_total in out number"), issues.toString());
        assertFalse(issues.stream().anyMatch(i -> i.contains("G-7440 xy")), issues.toString());
        assertFalse(issues.stream().anyMatch(i -> i.contains("G-2185 xy")), issues.toString());
        assertTrue(issues.contains("4 G-4330 l_other"), issues.toString());
        assertEquals(1, issues.stream().filter(i -> i.contains("G-4330")).count(), issues.toString());
        // Of the two like conditions, only the one without a wildcard, 'clerk', is reported.
        assertTrue(issues.contains("5 G-3195 'clerk'"), issues.toString());
        assertEquals(1, issues.stream().filter(i -> i.contains("G-3195")).count(), issues.toString());
        assertEquals(1, issues.stream().filter(i -> i.contains("G-5050")).count(), issues.toString());
        assertTrue(issues.stream().anyMatch(i -> i.startsWith("6 G-5050")), issues.toString());
    }
}
