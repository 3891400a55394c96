package oracle.dbtools.common.immutables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.util.Ordering;

/**
 * The immutable maps, multimaps, sets and lists the program builds its settings, headers and
 * parameters with.
 */
class ImmutablesTest {

    @Test
    void builtMapKeepsItsOrderAndIsNotChangedByItsBuilder() {
        ImmutableMap.Builder<String, Integer> builder = Immutables.maps().builder();
        builder.add("b", 1).add("a", 2).add("b", 3);
        ImmutableMap<String, Integer> map = builder.build();
        builder.add("c", 4);
        assertEquals(List.of("b", "a"), new ArrayList<>(map.keySet()));
        assertEquals(3, map.get("b"));
        assertThrows(UnsupportedOperationException.class, () -> map.put("d", 5));

        ImmutableMap<String, Integer> modified = map.modify().remove("b").add("c", 4).build();
        assertEquals(Map.of("a", 2, "c", 4), modified);
        assertEquals(Map.of("b", 3, "a", 2), map);
        ImmutableMap<String, Integer> sorted = Immutables.maps().<String, Integer>builder(map).ordering(Ordering.SORTED).build();
        assertEquals(List.of("a", "b"), new ArrayList<>(sorted.keySet()));

        assertEquals("json", Immutables.maps().caseInsensitive(Map.of("Content-Type", "json")).get("CONTENT-TYPE"));
        assertEquals(Map.of("k", "v"), Immutables.maps().map("k", "v"));
        assertThrows(IllegalArgumentException.class, () -> Immutables.maps().map("k"));
    }

    @Test
    void multiMapKeepsEveryValueOfAKey() {
        ImmutableMultiMap<String, String> headers = Immutables.multiMaps().<String>caseInsensitiveBuilder()
            .add("Accept", "text/html").add("accept", "application/json").add("Host", "localhost").build();
        assertEquals(List.of("text/html", "application/json"), new ArrayList<>(headers.values("ACCEPT")));
        assertEquals("text/html", headers.get("accept"));
        assertEquals(3, headers.size());
        assertEquals(2, headers.keySet().size());
        ImmutableMultiMap<String, String> replaced = headers.modify().set("Accept", "*/*").build();
        assertEquals(List.of("*/*"), new ArrayList<>(replaced.values("accept")));
        assertEquals(Map.of("Accept", "text/html", "Host", "localhost"), Immutables.multiMaps().firstValueMap(headers));

        assertEquals(List.of("a", "b"), new ArrayList<>(Immutables.sets().set("a", "b", "a")));
        assertThrows(UnsupportedOperationException.class, () -> Immutables.lists().list("a").add("b"));
    }
}
