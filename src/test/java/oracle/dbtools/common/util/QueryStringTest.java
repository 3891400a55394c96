package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Query strings as the pagination and sign-in paths edit them, and the URL encoding they rest on.
 */
class QueryStringTest {

    @Test
    void removingParametersKeepsTheRestOfTheUrl() {
        assertEquals("/emp?sort=name", QueryString.parse("/emp?limit=25&sort=name").remove("limit").toString());
        assertEquals("/emp", QueryString.parse("/emp?limit=25").remove("limit").toString());
        assertEquals("https://host/p?x=1#top", QueryString.parse("https://host/p?_auth_&x=1#top").remove("_auth_").toString());
        assertEquals("", QueryString.parse("/p?_auth_").get("_auth_"));
        assertEquals("sort=name", QueryString.parse("offset=5&sort=name").remove("offset").toString());
        assertNull(QueryString.parse("/a=b").get("a"));
    }

    @Test
    void parametersAreDecoded() {
        QueryString qs = QueryString.parse("/p?q=a+b%20c&a%20b=%C3%A4");
        assertEquals("a b c", qs.get("q"));
        assertEquals("\u00e4", qs.get("a b"));
        assertNull(qs.get("x"));
    }

    @Test
    void urlEncodingOfComponentsAndPaths() {
        assertEquals("a%20b%2A~%C3%A4%2F", URLEncoding.encode("a b*~\u00e4/"));
        assertEquals("/a%20b/%C3%A4%3F%23%25", URLEncoding.encodePath("/a b/\u00e4?#%"));
        assertEquals("\u00e4 x+y", URLEncoding.decode("%C3%A4%20x+y"));
        assertEquals("a b*~\u00e4/", URLEncoding.decode(URLEncoding.encode("a b*~\u00e4/")));
        assertThrows(IllegalArgumentException.class, () -> URLEncoding.decode("100%"));
        assertThrows(IllegalArgumentException.class, () -> URLEncoding.decode("%zz"));
    }
}
