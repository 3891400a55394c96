package oracle.dbtools.common.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;

/**
 * The JSON object mapper the program injects: lenient reading, indented writing.
 */
class ObjectMapperTest {

    static class Point {
        public int x;
        public int y;
    }

    @Test
    void mapperIgnoresUnknownPropertiesAndIndentsItsOutput() throws Exception {
        try (Services services = ApplicationContext.using(getClass().getClassLoader()).build()) {
            com.fasterxml.jackson.databind.ObjectMapper mapper = services.acquire(com.fasterxml.jackson.databind.ObjectMapper.class);
            Point point = mapper.readValue("{\"x\":1,\"y\":2,\"z\":3}", Point.class);
            assertEquals(1, point.x);
            assertEquals(2, point.y);
            assertEquals(String.format("{%n  \"x\" : 1,%n  \"y\" : 2%n}"), mapper.writeValueAsString(point));
            assertEquals(Map.of("a", 1), mapper.readValue("{\"a\":1}", Map.class));
        }
    }
}
