package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;

/**
 * Tells which modules and templates a privilege protects, from the row describing them: a module
 * is protected when a privilege names it ({@code module_directly_protected}) or a privilege
 * pattern ({@code patterns}) matches its base path; a template when a pattern matches its path.
 */
@Provides
public class SecurityChecker {

    /**
     * The checker keeps per-row state in lastRows, lastRow and lastPatterns, so one instance
     * follows one sequence of rows at a time.
     */
    @Inject
    public SecurityChecker(RoutePatterns routes) {
        this.routes = routes;
    }

    public Boolean isModuleProtected(Module module, ResultSet rs) throws SQLException {
        // The column is read through optional, so a row without module_directly_protected falls
        // back to pattern matching instead of failing.
        if ("1".equals(optional(rs, "module_directly_protected"))) {
            return true;
        }
        // A module is matched on its prefix alone: prefix "/hr/" is checked as "/hr/", and a null
        // prefix as "/".
        return matches(patterns(rs), path(module.prefix, ""));
    }

    public Boolean isTemplateProtected(Template template, Module module, ResultSet rs) throws SQLException {
        return matches(patterns(rs), path(module.prefix, template.uriTemplate));
    }

    private boolean matches(List<String> patterns, String path) {
        for (String pattern : patterns) {
            try {
                // Any non-null match result counts as protection, and the first matching pattern
                // ends the loop.
                if (routes.routePattern(pattern).matches(path) != null) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // a pattern that is not valid protects nothing
            }
        }
        return false;
    }

    /**
     * The patterns cursor of a row can be read once; the patterns read are kept for the other
     * checks of the same row.
     */
    private List<String> patterns(ResultSet rs) throws SQLException {
        // The kept list is used only when both the result set object and its row number are the
        // same. Moving to the next row reads that row's cursor afresh.
        if (rs == lastRows && rs.getRow() == lastRow) {
            return lastPatterns;
        }
        List<String> patterns = new ArrayList<>();
        Object cursor = rs.getObject("patterns");
        if (cursor instanceof ResultSet) {
            try (ResultSet patternRows = (ResultSet) cursor) {
                while (patternRows.next()) {
                    patterns.add(patternRows.getString("pattern"));
                }
            }
        }
        lastRows = rs;
        lastRow = rs.getRow();
        lastPatterns = patterns;
        return patterns;
    }

    private static String optional(ResultSet rs, String column) {
        try {
            return rs.getString(column);
        } catch (SQLException e) {
            // the row does not have the column
            return null;
        }
    }

    private static String path(String prefix, String template) {
        String path = (prefix == null ? "" : prefix) + (template == null ? "" : template);
        // Prefix "/hr/" and template "emp/:id" give "/hr/emp/:id". Prefix "hr/" gives the same
        // once the leading "/" is added.
        return path.startsWith("/") ? path : "/" + path;
    }

    private List<String> lastPatterns;
    private int lastRow;
    private ResultSet lastRows;
    private final RoutePatterns routes;
}
