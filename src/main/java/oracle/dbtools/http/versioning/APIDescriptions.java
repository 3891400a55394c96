package oracle.dbtools.http.versioning;

import java.util.Map;

/**
 * The versioned APIs the server serves.
 */
public interface APIDescriptions {

    /**
     * @param name the name of an API, as {@code @BelongsTo} gives it
     * @return the API, or null if there is none of that name
     */
    APIDescription api(String name);

    /**
     * @return the APIs by their base paths
     */
    Map<String, APIDescription> basePathMap();
}
