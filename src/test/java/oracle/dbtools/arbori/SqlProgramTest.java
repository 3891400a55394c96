/*
 * Compiles an Arbori program whose rules select nodes of a SQL parse tree, runs it over one fixed
 * statement, and compares the token spans that each rule matched. The test instance is passed to
 * SqlProgram. After the run, the visited list holds "select", the first token of the node that the
 * visit rule matched.
 */
package oracle.dbtools.arbori;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

/**
 * An Arbori program run over the parse tree of a SQL statement: node symbols, parent and
 * ancestor relations, text comparison, references to earlier predicates, negation and callbacks.
 */
class SqlProgramTest {

    /**
     * Tokens number from 0: select 0, a 1, from 2, emp 3, e 4, comma 5, dept 6, where 7, e.deptno
     * 8 to 10, = 11, dept.deptno 12 to 14, and 15, dept.loc 16 to 18.
     */
    private static final String SQL = "select a from emp e, dept where e.deptno = dept.deptno and dept.loc = 'X'";

    /** The token spans an attribute takes in the tuples of a predicate. */
    private static List<String> spans(MaterializedPredicate predicate, String attribute) {
        // Each span is the half-open [from,to) of a node, and the spans are sorted as strings, so
        // "[16,19)" comes before "[8,11)".
        return predicate.getTuples().stream().map(t -> predicate.getAttribute(t, attribute))
                .map(node -> "[" + node.from + "," + node.to + ")").sorted().collect(Collectors.toList());
    }

    public final List<String> visited = new ArrayList<>();

    public void visit(Parsed target, Map<String, ParseNode> tuple) {
        ParseNode node = tuple.get("s");
        // Records the text of the first token that node s covers.
        visited.add(target.getSrc().get(node.from).content);
    }

    @Test
    void evaluatesPredicatesOverTheParseTree() throws Exception {
        SqlProgram program = new SqlProgram("tables: [t) table_reference ;\n"
                + "aliased: tables & [al) t_alias & al^ = t ;\n"
                + "others: [c) column & [w) where_clause & c < w & !(?c = 'E.DEPTNO') ;\n"
                + "deptno: [c) column & [w) where_clause & c < w & ?c = 'E.DEPTNO' ;\n"
                + "either: [c) column & [w) where_clause & c < w & (?c = 'e.deptno' | ?c = 'dept.loc') ;\n"
                + "visit: [s) select_clause -> ;\n", this);
        Map<String, MaterializedPredicate> out = program.run(SQL);
        assertEquals(List.of("[3,5)", "[6,7)"), spans(out.get("tables"), "t"));
        assertEquals(List.of("[4,5)"), spans(out.get("aliased"), "al"));
        // The text 'E.DEPTNO' matches e.deptno at [8,11), so the comparison ignores case, and the
        // negation leaves only the two dept columns.
        assertEquals(List.of("[12,15)", "[16,19)"), spans(out.get("others"), "c"));
        assertEquals(List.of("[8,11)"), spans(out.get("deptno"), "c"));
        assertEquals(List.of("[16,19)", "[8,11)"), spans(out.get("either"), "c"));
        assertEquals(List.of("select"), visited);
    }
}
