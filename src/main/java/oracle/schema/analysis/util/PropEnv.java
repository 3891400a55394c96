/*
 * Reads a named setting from the Java system properties first, then from the environment. The
 * typed overloads return the default when the value is absent or blank, and the int overload also
 * does so when the value is not an integer. Values set through setPropEnv are system properties,
 * so later reads see them before any environment value.
 */
package oracle.schema.analysis.util;

/**
 * Settings of the analysis: a Java system property of the name, else the environment variable of
 * the name, else the given default.
 */
public class PropEnv {

    public static String getPropEnv(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv(name);
        }
        return value;
    }

    public static String getPropEnv(String name, String defaultValue) {
        String value = getPropEnv(name);
        return value != null ? value : defaultValue;
    }

    public static boolean getPropEnv(String name, boolean defaultValue) {
        String value = getPropEnv(name);
        // Boolean.parseBoolean is true only for "true" in any case, so other non-blank text such
        // as "yes" gives false, not the default.
        return value != null && !value.trim().isEmpty() ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    public static int getPropEnv(String name, int defaultValue) {
        String value = getPropEnv(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setPropEnv(String name, String value) {
        // System.setProperty throws NullPointerException when the name or value is null.
        System.setProperty(name, value);
    }
}
