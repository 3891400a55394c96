package oracle.dbtools.dbapi.dbca;

import oracle.dbtools.common.environment.OracleHome;

/**
 * Starts the DBCA jobs of an Oracle home.
 */
public interface JobRequestHandler {

    /**
     * @param oracleHome the Oracle home whose DBCA runs
     * @param jobRequest what to create
     * @return the id of the job
     */
    String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest);

    /**
     * @param oracleHome the Oracle home whose DBCA runs
     * @param jobRequest what to delete
     * @return the id of the job
     */
    String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest);
}
