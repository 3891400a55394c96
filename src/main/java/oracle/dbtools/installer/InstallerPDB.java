package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.logging.Log;

/**
 *Process the installer parameters to install or upgrade or validate ORDS in the database.
 *
 */
public class InstallerPDB extends InstallerBase
{

    InstallerPDB(Log log, String processType, String logFolder, boolean skipDisableLockdown) throws Exception
    {
        super( log, processType, logFolder, skipDisableLockdown);
     
    }

    /**
     * Perform ords operation for non CDB database.
     * @param installerParams 
     * @throws Exception
     */

    public void processNonCDB(Map<String, String> installerParams) throws Exception
    {

        // Every failure is logged at severe level with its message and then rethrown unchanged.
        try {
            // Check the parameters supplied
            Map<String, String> params = checkParameters(installerParams);

            // get the installation parameters
            String processType = params.get("installer");
            String dbName = params.get("db.name");
            String dbVersion = params.get("db.version");

            // open a connection to the database, stream to a logfile, if the file exists.
            try (Connection conn = getConnection(params);
					BufferedOutputStream bos = installerLog.getLogFile() != null ? installerLog.outputToFile(installerLog.getLogFile())
							: installerLog.outputToConsole()) {

				// Log the header for the database log
				installerLog.logHeader(bos, processType, params.get("schema.version"),
						params.get("db.product"), dbVersion);

				// For non cdb applications check the pdb lockdown status and if required
				// disable, if it is enable
				Map<String, String> lockdownMap = checkDisablePdbLockDown(conn, dbName, dbVersion, processType);

				// This inner try sits inside the try-with-resources. Its finally therefore
				// restores the PDB lockdown while the connection is still open, and before bos is
				// closed.
				try {

					// Installer also routes here values outside the listed cases when
					// change.password is set. Those values reach the default branch.
					switch (processType) {
					case "adb":
						adbUsers(params, conn, bos);
						break;
					case "install":
						install(params, conn, dbName, false, bos);
						// After install and upgrade, each gateway.info entry is applied as a
						// configure or remove step.
						checkPlSqlGateway(params, conn, dbName, bos);
						break;
					case "upgrade":
						upgrade(params, conn, params.get("schema.version"), dbName, false, bos);
						checkPlSqlGateway(params, conn, dbName, bos);
						break;
					case "validate":
						repair(params, conn, params.get("schema.version"), dbName, bos);
						break;
					case "configure.gateway": {
						// Configure the PL/SQL Gateway
						Map<String, String> gatewayConfigureMap = getPlSqlConfigureParams(params, params.get("gateway.user"), "configure.gateway");
						configurePlSqlGateway(conn, dbName, gatewayConfigureMap, bos, dbVersion);

						break;
					}
					case "remove.gateway": {

						// remove the PL/SQL Gateway
						Map<String, String> gatewayRemoveConfigureMap = getPlSqlConfigureParams(params, params.get("gateway.user"), "remove.gateway");
						removeConfiguredPlSqlGateway(conn, dbName, gatewayRemoveConfigureMap, bos, dbVersion);
						break;
					}
					case "uninstall": {

						// Uninstall ORDS
						Map<String, String> uninstallParams = checkUninstallParams(params);
						uninstall(uninstallParams, conn, dbName, bos);
						break;
					}
					// Here only a migration check runs. Any other value does no work before the
					// password change below.
					default: {

						// Quick check for apex
						if (isMigrate(params, null)) {
							migrateAPEXRest(params, conn, dbName, bos);
						}
					}
					}

					// Check if we are changing a password
					if (isChangePassword(params)) {
						// A password change follows whatever operation ran above, including none.
						changePassword(params, conn, dbName, bos);
					}
					// Log the install process in the log file
					if (installerLog.getLogFile() != null) {
						// The generated commands are appended only to a log file, never to the
						// console.
						installerLog.addInstallCommands(bos, params);
						installerLog.log(InstallerMessages.format("LOG_FILE_CREATED", installerLog.getLogFile().getAbsolutePath()));
					}

				} catch (Exception ex) {

					throw ex;

				} finally {
					// This runs whether the operation succeeded or threw, so a lockdown disabled
					// earlier is re-enabled either way.
					checkEnablePdbLockDown(conn, dbName, lockdownMap, processType);

					if (bos != null) {
						// write the results to the stream
						bos.flush();
					}

				}
				//Check if there are any warning in the logfile and warning on the console
				installerLog.checkLogForWarnings();
			}
            
        } catch (Exception e){
            // getMessage() can be null, in which case a null message is logged.
            installerLog.log().severe(e.getMessage());
            throw e;
        }
    }

    /**
     * Check Installer parameters and set cdb.install to false
     * and add the oraclescript parameter to the map.
     * 
     * @param params
     * @return parameter map
     */
    private Map<String, String> checkParameters(Map<String, String> params)
    {

        // Non cdb
        ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().<String, String> builder();
        paramBldr.add(params);

        // Set cdb.install to FALSE unless it is already FALSE
        if (!params.containsKey("cdb.install") || !("false".toUpperCase().equals(params.get("cdb.install")))) {
            // The comparison is case-sensitive, so a lowercase "false" also goes through this add.
            paramBldr.add("cdb.install", "false".toUpperCase());
        }

        // Set use.oraclescript.param to FALSE
        paramBldr.add("use.oraclescript.param", "false".toUpperCase());

        return paramBldr.build();
    }

    /**
     * Check if we need to set or unset the pl/sql gateway for a specific user and if so execute.
     * 
     * @param params
     * @param conn
     * @param dbName
     * @param bos
     * @throws Exception
     */
    private void checkPlSqlGateway(Map<String, String> params, Connection conn, String dbName, BufferedOutputStream bos) throws Exception
    {

        String dbVersion = params.get("db.version");

        // Each entry maps a name to an array of the configuration type and the gateway user.
        Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));
        for (String name : gatewayInfo.keySet()) {

            String[] gateway = gatewayInfo.get(name);
            // Entries with no value are skipped without a message.
            if (gateway == null) {
                continue;
            }

            String gatewayConfigType = gateway[0];
            String gatewayUser = gateway[1];

            // get the map of parameters to check in the configuration
            Map<String, String> configMap = getPlSqlConfigureParams(params, gatewayUser, gatewayConfigType);

            // Configure the PL/SQL Gateway
            if ("configure.gateway".equals(gatewayConfigType)) {
                // Types other than configure.gateway and remove.gateway are ignored.
                configurePlSqlGateway(conn, dbName, configMap, bos, dbVersion);
            } else if ("remove.gateway".equals(gatewayConfigType)) {
                // remove the PL/SQL Gateway
                removeConfiguredPlSqlGateway(conn, dbName, configMap, bos, dbVersion);
            }
        }
    }

 	public static Builder builder(Log log, String processType, boolean skipDisableLockdown) throws IOException
	{
		return new Builder(log, processType, skipDisableLockdown);
	}

	public static class Builder
	{
		private final Log log;
		private final String processType;
		private final boolean skipDisableLockdown;
		private String logFolder;

		Builder(Log log, String processType, boolean skipDisableLockdown)
		{
			this.log = log;
			this.processType = processType;
			this.skipDisableLockdown = skipDisableLockdown;

		}

		public InstallerPDB build() throws Exception
		{
			return new InstallerPDB(log, processType, logFolder, skipDisableLockdown);
		}

		public Builder logFolder(String folder)
		{
			this.logFolder = folder;
			return this;
		}

	}
}
