package oracle.dbtools.crest.imports.metadata.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.sdw.LocalSDW;

/**
 * The DDL of a new scheduler object described by a JSON document of its dictionary columns, as the
 * web application's service /_sdw/scheduling/ddlgen?type=... makes it: the creating call, its
 * other attributes set one by one, and the enabling last.
 */
class SDW_SchedUtilTest {

    @TempDir
    Path config;

    private static String ddl(LocalSDW sdw, String type, String json) throws Exception {
        HttpTester.Response response = sdw.send("POST", "scheduling/ddlgen?type=" + type, json);
        assertEquals(200, response.getStatus(), response.getContent());
        return response.getContent().trim();
    }

    @Test
    void jobsAndProgramsAreCreatedWithTheirAttributes() throws Exception {
        try (LocalSDW sdw = new LocalSDW(config, "sdwscheduling", true)) {
            assertEquals("BEGIN\n    SYS.DBMS_SCHEDULER.CREATE_JOB (\n        job_name => 'HR.NIGHTLY',\n        job_type => 'PLSQL_BLOCK',\n"
                + "        job_action => 'begin log(''x''); end;'\n    );\n\n"
                + "    SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(\n        name => 'HR.NIGHTLY',\n        attribute => 'REPEAT_INTERVAL',\n        value => 'FREQ=DAILY');\n"
                + "    SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(\n        name => 'HR.NIGHTLY',\n        attribute => 'COMMENTS',\n        value => 'It''s nightly');\n\n\n"
                + "    SYS.DBMS_SCHEDULER.enable(name => 'HR.NIGHTLY');\nEND;\n/",
                ddl(sdw, "scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"NIGHTLY\",\"JOB_TYPE\":\"PLSQL_BLOCK\",\"JOB_ACTION\":\"begin log('x'); end;\","
                    + "\"REPEAT_INTERVAL\":\"FREQ=DAILY\",\"ENABLED\":\"TRUE\",\"COMMENTS\":\"It's nightly\"}"));

            String job = ddl(sdw, "scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"WEEKLY\",\"PROGRAM_OWNER\":\"HR\",\"PROGRAM_NAME\":\"PRG\","
                + "\"SCHEDULE_OWNER\":\"HR\",\"SCHEDULE_NAME\":\"WEEKS\",\"ENABLED\":\"FALSE\"}");
            assertTrue(job.contains("job_name => 'HR.WEEKLY',\n        program_name => 'HR.PRG',\n        schedule_name => 'HR.WEEKS'\n    );"), job);
            assertTrue(!job.contains("enable"), job);

            String program = ddl(sdw, "scheduler_program", "{\"OWNER\":\"HR\",\"PROGRAM_NAME\":\"PRG\",\"PROGRAM_TYPE\":\"STORED_PROCEDURE\","
                + "\"PROGRAM_ACTION\":\"HR.DO_IT\",\"NUMBER_OF_ARGUMENTS\":\"1\",\"ENABLED\":\"TRUE\"}");
            assertTrue(program.startsWith("BEGIN\n    SYS.DBMS_SCHEDULER.CREATE_PROGRAM (\n        program_name => 'HR.PRG',\n"
                + "        program_type => 'STORED_PROCEDURE',\n        program_action => 'HR.DO_IT'\n    );"), program);
            // a number is no text literal
            assertTrue(program.contains("attribute => 'NUMBER_OF_ARGUMENTS',\n        value => 1);"), program);
            assertTrue(program.endsWith("SYS.DBMS_SCHEDULER.enable(name => 'HR.PRG');\nEND;\n/"), program);
        }
    }

    @Test
    void aJobWithoutActionOrProgramAndAnUnknownTypeAreRefused() throws Exception {
        try (LocalSDW sdw = new LocalSDW(config, "sdwschedulingbad", true)) {
            assertTrue(ddl(sdw, "scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"BAD\",\"JOB_TYPE\":\"PLSQL_BLOCK\"}")
                .startsWith("invalid job definitiion for BAD\n program name or jab type and job action should be defined"));
            HttpTester.Response unknown = sdw.send("POST", "scheduling/ddlgen?type=scheduler_credential", "{}");
            assertEquals(501, unknown.getStatus());
            assertEquals("object type scheduler_credential is not supported", unknown.getContent());
        }
    }
}
