package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Text and iterable recipes that settings lists, pages and headers are built with.
 */
class TextTest {

    @Test
    void listsAreSplitTrimmedAndJoined() {
        assertArrayEquals(new String[] { "a", "b", "c" }, Text.commaDelimited(" a, b,,c "));
        assertArrayEquals(new String[0], Text.commaDelimited(","));
        assertArrayEquals(new String[0], Text.commaDelimited(null));
        assertArrayEquals(new String[] { "a", "b" }, Text.spaceDelimited(" a \t b "));
        assertEquals("a/b", Text.trim("//a/b//", '/'));
        assertEquals("a,b,c", Iterables.join(Iterables.concat(List.of("a"), null, List.of(), List.of("b", "c")), ","));
        assertEquals("b", Iterables.join(Iterables.subsequent(List.of("a", "b")), ","));
        assertEquals(3, Iterables.size(Iterables.iterable("a", "b", "c")));
    }

    @Test
    void htmlEscapingKeepsQuotesOnlyForMarkdown() {
        assertEquals("&lt;a href=&quot;x&quot;&gt;&#39;&amp;&#39;&lt;/a&gt;", Text.escapeHtml("<a href=\"x\">'&'</a>"));
        assertEquals("&lt;a href=\"x\"&gt;'&amp;'&lt;/a&gt;", Text.escapeHtmlKeepMarkdown("<a href=\"x\">'&'</a>"));
        assertEquals("\u00e4", Text.toString(Text.getBytes("\u00e4")));
    }
}
