/*
 * Feeds Turtle, TriG and N-Triples text to TtlParser and compares the quads it reports through a
 * QuadHandler, each written as one string. The parse helper records every processQuad call in
 * order, then renames blank-node labels by first appearance, so the expectations don't depend on
 * the labels the parser makes. Malformed input must raise this package's ParseException.
 */
package oracle.spatial.rdf.server.parser.ttl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import oracle.spatial.rdf.server.parser.QuadHandler;

/**
 * Turtle, TriG and N-Triples read into quads, as the graph store protocol loads them.
 */
class TtlParserTest {

    @Test
    void turtleAndTrigBecomeQuads() throws Exception {
        // The input covers prefixes, @base, the a keyword, a language tag, integer, decimal and
        // boolean shorthand, a blank-node property list, a relative IRI, a named-graph block with
        // an object list, and a collection inside a GRAPH block.
        List<String> quads = parse("@prefix ex: <http://example.org/> .\n"
            + "@base <http://example.org/docs/> .\n"
            + "ex:alice a ex:Person ; ex:name \"Alice\"@en ; ex:age 42 , 4.5 ; ex:ok true ;\n"
            + "  ex:knows [ ex:name 'Bob' ] ; ex:home <rel/page> .\n"
            + "ex:g1 { ex:alice ex:likes ex:tea , ex:coffee . }\n"
            + "GRAPH <http://example.org/g2> { ex:alice ex:list ( 1 ex:two ) }\n", null);
        // Order matters: the nested blank node's triple comes before the triple that links to it,
        // and a collection's list nodes come before the triple using its head. Triples outside any
        // graph have no fourth term, and <rel/page> is resolved against the @base.
        List<String> expected = List.of(
            "<http://example.org/alice> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://example.org/Person>",
            "<http://example.org/alice> <http://example.org/name> \"Alice\"@en",
            "<http://example.org/alice> <http://example.org/age> \"42\"^^<http://www.w3.org/2001/XMLSchema#integer>",
            "<http://example.org/alice> <http://example.org/age> \"4.5\"^^<http://www.w3.org/2001/XMLSchema#decimal>",
            "<http://example.org/alice> <http://example.org/ok> \"true\"^^<http://www.w3.org/2001/XMLSchema#boolean>",
            "_:b1 <http://example.org/name> \"Bob\"",
            "<http://example.org/alice> <http://example.org/knows> _:b1",
            "<http://example.org/alice> <http://example.org/home> <http://example.org/docs/rel/page>",
            "<http://example.org/alice> <http://example.org/likes> <http://example.org/tea> <http://example.org/g1>",
            "<http://example.org/alice> <http://example.org/likes> <http://example.org/coffee> <http://example.org/g1>",
            "_:b2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#first> \"1\"^^<http://www.w3.org/2001/XMLSchema#integer> <http://example.org/g2>",
            "_:b2 <http://www.w3.org/1999/02/22-rdf-syntax-ns#rest> _:b3 <http://example.org/g2>",
            "_:b3 <http://www.w3.org/1999/02/22-rdf-syntax-ns#first> <http://example.org/two> <http://example.org/g2>",
            "_:b3 <http://www.w3.org/1999/02/22-rdf-syntax-ns#rest> <http://www.w3.org/1999/02/22-rdf-syntax-ns#nil> <http://example.org/g2>",
            "<http://example.org/alice> <http://example.org/list> _:b2 <http://example.org/g2>");
        assertEquals(expected, quads);
    }

    @Test
    void nTriplesAndErrors() throws Exception {
        String nt = "<http://e.org/s> <http://e.org/p> \"caf\\u00E9 \\\"x\\\"\\n\" .\n"
            + "_:a <http://e.org/p> \"5\"^^<http://www.w3.org/2001/XMLSchema#int> .\n"
            + "<http://e.org/s> <http://e.org/q> _:a .\n";
        assertEquals(List.of("<http://e.org/s> <http://e.org/p> \"caf\u00e9 \\\"x\\\"\\n\"",
            "_:b1 <http://e.org/p> \"5\"^^<http://www.w3.org/2001/XMLSchema#int>",
            "<http://e.org/s> <http://e.org/q> _:b1"), parse(nt, null));
        assertEquals(List.of("<http://e.org/base/s> <http://e.org/p> <http://e.org/o>"),
            parse("<s> <http://e.org/p> <../o> .", "http://e.org/base/x"));

        // Errors: a triple without its closing dot, a blank node as predicate, an undeclared
        // prefix, and a blank node naming a graph.
        assertThrows(ParseException.class, () -> parse("<http://e.org/s> <http://e.org/p> <http://e.org/o>", null));
        assertThrows(ParseException.class, () -> parse("<http://e.org/s> _:p <http://e.org/o> .", null));
        assertThrows(ParseException.class, () -> parse("ex:s ex:p ex:o .", null));
        assertThrows(ParseException.class, () -> parse("_:g { <http://e.org/s> <http://e.org/p> 1 }", null));
    }

    @Test
    void escapeInIriDecodingToAForbiddenCharacter() {
        assertThrows(ParseException.class, () -> parse("<http://e.org/s\\u003E> <http://e.org/p> <http://e.org/o> .", null));
    }

    /** Each quad as "s p o [g]", the blank node labels renamed _:b1, _:b2... in order of appearance. */
    private static List<String> parse(String data, String base) throws Exception {
        List<String> quads = new ArrayList<>();
        // init and commit do nothing here; only processQuad records, in call order.
        TtlParser.getParser().parse(new StringReader(data), new QuadHandler() {
            @Override
            public void init() {
            }

            @Override
            public void processQuad(String s, String p, String o, String g) {
                // g is null for triples of the default graph, which then print as three terms.
                quads.add(s + " " + p + " " + o + (g == null ? "" : " " + g));
            }

            @Override
            public void commit() {
            }
        }, base);
        Map<String, String> labels = new LinkedHashMap<>();
        List<String> renamed = new ArrayList<>();
        // \w+ covers letters, digits and underscore, so a label runs up to the first other
        // character.
        Pattern blank = Pattern.compile("_:\\w+");
        for (String quad : quads) {
            Matcher m = blank.matcher(quad);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // A label seen before gets its earlier name; a new one gets the next number,
                // because the size is read before computeIfAbsent inserts it, so the first label
                // becomes _:b1. The new names hold no $ or backslash, which appendReplacement
                // would treat specially.
                m.appendReplacement(sb, labels.computeIfAbsent(m.group(), k -> "_:b" + (labels.size() + 1)));
            }
            renamed.add(m.appendTail(sb).toString());
        }
        return renamed;
    }
}
