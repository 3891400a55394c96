package oracle.dbtools.crest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one MDUser per user name. The current user is the operating system user.
 */
public class MDUserFactory {

    private static final MDUserFactory INSTANCE = new MDUserFactory();

    private final Map<String, MDUser> users = new HashMap<String, MDUser>();

    private MDUserFactory() {
    }

    public static MDUserFactory getInstance() {
        return INSTANCE;
    }

    public MDUser getCurrentUser() {
        // When user.name is unset, this is the user "".
        return getUser(System.getProperty("user.name", "")); //NOT !10n
    }

    /**
     * Synchronized, so concurrent calls for one name share a single MDUser.
     */
    public synchronized MDUser getUser(String name) {
        // A null name and "" map to the same user.
        String key = name == null ? "" : name;
        MDUser user = users.get(key);
        if (user == null) {
            user = new MDUser(key);
            users.put(key, user);
        }
        return user;
    }
}
