package oracle.dbtools.crest.servlets;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

/**
 * Finds the check constraints of a table document (the table's "tableCheckConstraints" rules and
 * its columns' "checkConstraint" texts) that cannot be a condition: empty, with an unclosed
 * quote or comment, or with unbalanced parentheses.
 */
public class CheckConstraintValidator {

    private CheckConstraintValidator() {
    }

    /**
     * {"errors":[{"name":...,"constraint":...,"error":...}]}, or "" when every constraint is fine.
     */
    public static String getWrongCheckConstraintsAsJSON(JsonObject jdoc) {
        List<String[]> wrong = getWrongCheckConstraints(jdoc);
        if (wrong.isEmpty()) {
            return "";
        }
        JsonArrayBuilder errors = Json.createArrayBuilder();
        for (String[] w : wrong) {
            errors.add(Json.createObjectBuilder().add("name", w[0]).add("constraint", w[1]).add("error", w[2]));
        }
        return Json.createObjectBuilder().add("errors", errors).build().toString();
    }

    /**
     * One line per wrong constraint, or "" when every constraint is fine.
     */
    public static String getWrongCheckConstraintsAsText(JsonObject jdoc) {
        StringBuilder sb = new StringBuilder();
        for (String[] w : getWrongCheckConstraints(jdoc)) {
            sb.append("-- Error - check constraint ").append(w[0]).append(": ").append(w[2]).append(": ").append(w[1]).append('\n');
        }
        return sb.toString();
    }

    /**
     * Name, text and reason of each wrong constraint, walking the whole document.
     */
    static List<String[]> getWrongCheckConstraints(JsonObject jdoc) {
        List<String[]> wrong = new ArrayList<String[]>();
        collect(jdoc, null, wrong);
        return wrong;
    }

    private static void collect(JsonValue value, String owner, List<String[]> wrong) {
        if (value instanceof JsonArray) {
            for (JsonValue v : (JsonArray) value) {
                collect(v, owner, wrong);
            }
        } else if (value instanceof JsonObject) {
            JsonObject obj = (JsonObject) value;
            // An object without its own name reports under the nearest enclosing name.
            String name = obj.get("name") instanceof JsonString ? obj.getString("name") : owner;
            for (Map.Entry<String, JsonValue> e : obj.entrySet()) {
                // Only tableCheckConstraints sets an owner, so a rule counts only below that key,
                // while checkConstraint counts anywhere.
                boolean check = "checkConstraint".equals(e.getKey()) || ("rule".equals(e.getKey()) && owner != null);
                // A constraint value that is not a string is walked like any other value, not
                // reported.
                if (check && e.getValue() instanceof JsonString) {
                    String text = ((JsonString) e.getValue()).getString();
                    String error = validate(text);
                    if (error != null) {
                        // An unnamed constraint reports an empty name, because the JSON builder
                        // rejects a null string.
                        wrong.add(new String[] { name == null ? "" : name, text, error });
                    }
                } else {
                    // Below tableCheckConstraints, the table's name becomes the owner that the
                    // nested rules report under.
                    collect(e.getValue(), "tableCheckConstraints".equals(e.getKey()) ? name : owner, wrong);
                }
            }
        }
    }

    /**
     * Why the text cannot be a condition, or null when it can.
     */
    static String validate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return "empty condition";
        }
        int depth = 0;
        // Only operator tokens are counted, so a parenthesis that the lexer places inside a quote
        // or comment token is ignored.
        for (LexerToken t : LexerToken.parse(text)) {
            if (t.type == Token.INCOMPLETE) {
                return "unclosed quote or comment";
            }
            if (t.type == Token.OPERATION) {
                if ("(".equals(t.content)) {
                    depth++;
                } else if (")".equals(t.content)) {
                    // A close before its open fails at once: ")(" is unbalanced even though the
                    // counts agree.
                    depth--;
                    if (depth < 0) {
                        return "unbalanced parentheses";
                    }
                }
            }
        }
        // Example: "(a > 1" ends at depth 1 and is reported as unbalanced.
        return depth == 0 ? null : "unbalanced parentheses";
    }
}
