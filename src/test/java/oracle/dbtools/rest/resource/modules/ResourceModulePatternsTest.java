package oracle.dbtools.rest.resource.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;

/**
 * The paths of the templates of a resource module: its base path joined to each URI template,
 * whose parameters take the values of the path's segments.
 */
class ResourceModulePatternsTest {

    private final ResourceModulePatterns patterns = new ResourceModulePatterns(RoutePatterns.getInstance());

    private String match(RoutePattern pattern, String path, String parameter) {
        return pattern.matches(path).parameters().get(parameter);
    }

    @Test
    void templatesMatchUnderTheBasePath() {
        RoutePattern item = patterns.servicePattern("hr/", "employees/:id");
        assertEquals("/hr/employees/:id", item.toString());
        assertEquals("7", match(item, "/hr/employees/7", "id"));
        assertNull(item.matches("/hr/employees/7/8"));
        assertNull(item.matches("/sales/employees/7"));
        assertEquals("7", match(patterns.servicePattern("/hr", "/employees/{id}", 1), "/hr/employees/7", "id"));
        assertEquals("a/b.txt", match(patterns.servicePattern("hr", "files/:path*"), "/hr/files/a/b.txt", "path"));
        assertEquals("/hr/", patterns.servicePattern("hr/", "").toString());
        assertEquals("/emp/", patterns.servicePattern("emp", "").toString(), "the collection of an object by its alias");
    }
}
