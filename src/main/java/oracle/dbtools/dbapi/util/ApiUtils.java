package oracle.dbtools.dbapi.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.servlet.VersionedPlugins;

/**
 * Helpers shared by the servlets of the database API.
 */
public final class ApiUtils {
    private static final String HOME_NAME = "homeName";

    private ApiUtils() {
    }

    /**
     * @param request          the request
     * @param versionedPlugins the versions of the APIs
     * @return the metadata catalog of the version of the API the request is for
     */
    public static URI getDescribedByLink(HttpServletRequest request, VersionedPlugins versionedPlugins) {
        return versionedPlugins.versionedPlugin(request).metadataCatalogURI();
    }

    /**
     * @param oracleBase the Oracle homes of the machine
     * @param match      the path the request matched; its "homeName" names the home, else the
     *                   default home is meant
     * @return the home
     * @throws NotFoundException if there is no such home
     */
    public static OracleHome oracleHome(OracleBase oracleBase, PathTemplateMatch match) {
        // A null match, or a match without homeName, asks for the default home.
        String homeName = match == null ? null : match.parameters().get(HOME_NAME);
        for (OracleHome home : oracleBase.oracleHomes()) {
            // The first home that fits wins. A name is compared exactly, case included; without a
            // name, only a home marked default is taken.
            if (homeName == null ? home.isDefault() : homeName.equals(home.name())) {
                return home;
            }
        }
        // Reached when there are no homes, no default home, or no home of that name. The name in
        // the message may be null.
        throw new NotFoundException(Reason.reason(HOME_NAME, new TranslatableMessage(DBAPIMessages.class,
                DBAPIMessages.NoOracleHomesFound, "No Oracle homes found", homeName)));
    }
}
