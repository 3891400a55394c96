package oracle.dbtools.common.environment;

/**
 * The environment variables of the process.
 */
public interface EnvironmentVariables {

    /**
     * The value of an environment variable.
     *
     * @param name the name of the variable.
     * @return the value, null if the variable is not set.
     */
    String getenv(String name);
}
