/*
 * Tests three helpers in isolation: Rexel.parse turning text into LexerToken lists,
 * RuleTransforms.eliminateEmptyProductions rewriting a rule set read by Grammar.rules, and
 * Substitutions replacing ranges of a string while mapping offsets in the result back to the
 * original.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The right-to-left lexer, the grammar rewrites and the text substitutions that the parsers and
 * formatters build on.
 */
class LexerAndGrammarHelpersTest {

    /**
     * Prints each token as content|type[begin,end), with an end that is exclusive, so one string
     * compares a whole token list.
     */
    private static String tokens(List<LexerToken> src) {
        return src.stream().map(t -> t.content + "|" + t.type + "[" + t.begin + "," + t.end + ")").collect(Collectors.joining(" "));
    }

    @Test
    void rexelJoinsLiteralsPrefixesAndHashNames() {
        // By default the trailing comment is dropped, a doubled quote stays inside one literal
        // spanning 6 to 13, the N prefix joins its literal, and "--" inside quotes is not a
        // comment.
        assertEquals("x#1|IDENTIFIER[0,3) =|OPERATION[4,5) 'it''s'|QUOTED_STRING[6,13)",
                tokens(Rexel.parse("x#1 = 'it''s' -- a comment")));
        assertEquals("y|IDENTIFIER[0,1) =|OPERATION[2,3) N'z'|QUOTED_STRING[4,8)", tokens(Rexel.parse("y = N'z'")));
        assertEquals("c|IDENTIFIER[0,1) =|OPERATION[2,3) '-- x'|QUOTED_STRING[4,10) d|IDENTIFIER[11,12)",
                tokens(Rexel.parse("c = '-- x' d")));
        // With true as the second argument, the comment is kept as a LINE_COMMENT token with its
        // text.
        List<LexerToken> kept = Rexel.parse("a -- c\nb", true);
        assertEquals(Token.LINE_COMMENT, kept.get(2).type, tokens(kept));
        assertEquals("-- c", kept.get(2).content);
    }

    @Test
    void emptyProductionsAreReplacedByTheVariantsWithout() {
        // The optional ['x'] makes b able to match nothing, so "b c" yields two variants and "b d
        // b", with two such b, yields 2×2 = 4.
        Set<RuleTuple> rules = Grammar.rules("a: b c | b d b ; b: ['x'] ; c: 'y' ; d: 'z' ;");
        RuleTransforms.eliminateEmptyProductions(rules);
        Set<String> text = rules.stream().filter(r -> r.head.equals("a")).map(RuleTuple::toString)
                .collect(Collectors.toCollection(TreeSet::new));
        assertEquals(new TreeSet<>(List.of("a: b c", "a: c", "a: b d b", "a: d b", "a: b d", "a: d")), text);
        assertEquals(0, rules.stream().filter(r -> r.rhs.length == 0).count());
    }

    @Test
    void substitutionsRewriteTheInputAndMapOffsetsBack() {
        Substitutions repl = new Substitutions("0123456789012345");
        repl.put(1, 2, "[1,2)");
        repl.put(11, 12, "[11,12)");
        // Each replacement shifts what follows: "[1,2)" adds 4 characters and "[11,12)" adds 6
        // more, giving 26 characters from 16.
        assertEquals("0[1,2)234567890[11,12)2345", repl.transformInput());
        // Output offset 10 holds '6', originally at 6; offset 4 falls inside the first
        // replacement, so it maps to that range's start, 1; and offset 23 holds '3', originally at
        // 13.
        assertEquals(6, repl.origOffset(10));
        assertEquals(1, repl.origOffset(4));
        assertEquals(13, repl.origOffset(23));
        // [10,12) overlaps the range [11,12) already replaced, which put rejects with an
        // AssertionError.
        assertThrows(AssertionError.class, () -> repl.put(10, 12, "overlap"));
        assertEquals(3, Substitutions.levenshteinDistance("kitten", "sitting"));
    }
}
