/*
 * Posts scheduler object documents, keyed by dictionary column names, to the scheduling ddlgen
 * service of a Program server started once for the class. It checks the PL/SQL block the service
 * returns. The ddl helper requires status 200 and trims the body, so expected text needs no
 * trailing line ends. post is called directly where a different status is expected.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The DDL of a new scheduler object described by a JSON document of its dictionary columns, as the
 * web application's service /_sdw/scheduling/ddlgen?type=... makes it: the creating call, its
 * other attributes set one by one, and the enabling last.
 */
class SDW_SchedUtilTest {

    /**
     * Static for the class hooks, so one folder and one server serve every test.
     */
    @TempDir
    static Path config;

    private static Program.Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new Program(config).sdw("sdwscheduling").serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> post(String type, String json) throws Exception {
        // The object type goes in the query string and the document in the body.
        return server.send(server.post("/ords/_sdw/scheduling/ddlgen?type=" + type, "scott:tiger", "application/json", json));
    }

    private static String ddl(String type, String json) throws Exception {
        HttpResponse<String> response = post(type, json);
        assertEquals(200, response.statusCode(), response.body());
        return response.body().trim();
    }

    @Test
    void jobsAndProgramsAreCreatedWithTheirAttributes() throws Exception {
        // Owner and name are joined as HR.NIGHTLY. Type and action go into CREATE_JOB, each
        // further column gets its own SET_ATTRIBUTE, and ENABLED TRUE adds the enable call at the
        // end. Quotes in the action and the comment are doubled.
        assertEquals("BEGIN\n    SYS.DBMS_SCHEDULER.CREATE_JOB (\n        job_name => 'HR.NIGHTLY',\n        job_type => 'PLSQL_BLOCK',\n"
            + "        job_action => 'begin log(''x''); end;'\n    );\n\n"
            + "    SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(\n        name => 'HR.NIGHTLY',\n        attribute => 'REPEAT_INTERVAL',\n        value => 'FREQ=DAILY');\n"
            + "    SYS.DBMS_SCHEDULER.SET_ATTRIBUTE(\n        name => 'HR.NIGHTLY',\n        attribute => 'COMMENTS',\n        value => 'It''s nightly');\n\n\n"
            + "    SYS.DBMS_SCHEDULER.enable(name => 'HR.NIGHTLY');\nEND;\n/",
            ddl("scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"NIGHTLY\",\"JOB_TYPE\":\"PLSQL_BLOCK\",\"JOB_ACTION\":\"begin log('x'); end;\","
                + "\"REPEAT_INTERVAL\":\"FREQ=DAILY\",\"ENABLED\":\"TRUE\",\"COMMENTS\":\"It's nightly\"}"));

        // When program and schedule names are given, the job is created from them instead of from
        // a type and action.
        String job = ddl("scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"WEEKLY\",\"PROGRAM_OWNER\":\"HR\",\"PROGRAM_NAME\":\"PRG\","
            + "\"SCHEDULE_OWNER\":\"HR\",\"SCHEDULE_NAME\":\"WEEKS\",\"ENABLED\":\"FALSE\"}");
        assertTrue(job.contains("job_name => 'HR.WEEKLY',\n        program_name => 'HR.PRG',\n        schedule_name => 'HR.WEEKS'\n    );"), job);
        // ENABLED FALSE leaves out the enable call.
        assertTrue(!job.contains("enable"), job);

        String program = ddl("scheduler_program", "{\"OWNER\":\"HR\",\"PROGRAM_NAME\":\"PRG\",\"PROGRAM_TYPE\":\"STORED_PROCEDURE\","
            + "\"PROGRAM_ACTION\":\"HR.DO_IT\",\"NUMBER_OF_ARGUMENTS\":\"1\",\"ENABLED\":\"TRUE\"}");
        assertTrue(program.startsWith("BEGIN\n    SYS.DBMS_SCHEDULER.CREATE_PROGRAM (\n        program_name => 'HR.PRG',\n"
            + "        program_type => 'STORED_PROCEDURE',\n        program_action => 'HR.DO_IT'\n    );"), program);
        // a number is no text literal
        assertTrue(program.contains("attribute => 'NUMBER_OF_ARGUMENTS',\n        value => 1);"), program);
        // ENABLED TRUE enables the program last, after all of its attributes are set.
        assertTrue(program.endsWith("SYS.DBMS_SCHEDULER.enable(name => 'HR.PRG');\nEND;\n/"), program);
    }

    @Test
    void aJobWithoutActionOrProgramAndAnUnknownTypeAreRefused() throws Exception {
        // A job with a type but neither an action nor a program is refused with a message, still
        // with status 200. The expected text is matched exactly as the service writes it.
        assertTrue(ddl("scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"BAD\",\"JOB_TYPE\":\"PLSQL_BLOCK\"}")
            .startsWith("invalid job definitiion for BAD\n program name or jab type and job action should be defined"));
        HttpResponse<String> unknown = post("scheduler_credential", "{}");
        // An unknown type gets status 501 and a message body.
        assertEquals(501, unknown.statusCode());
        assertEquals("object type scheduler_credential is not supported", unknown.body());
    }

    @Test
    void eventConditionsKeepTheirQuotesInTheLiteral() throws Exception {
        String job = ddl("scheduler_job", "{\"OWNER\":\"HR\",\"JOB_NAME\":\"ON_EVENT\",\"JOB_TYPE\":\"PLSQL_BLOCK\",\"JOB_ACTION\":\"begin null; end;\","
            + "\"EVENT_QUEUE_OWNER\":\"HR\",\"EVENT_QUEUE_NAME\":\"EVQ\",\"EVENT_CONDITION\":\"tab.user_data.kind = 'DONE'\"}");
        // The condition's quotes are doubled inside the literal, for jobs and schedules alike.
        assertTrue(job.contains("event_condition => 'tab.user_data.kind = ''DONE'''"), job);
        String schedule = ddl("scheduler_schedule", "{\"OWNER\":\"HR\",\"SCHEDULE_NAME\":\"ON_DONE\",\"SCHEDULE_TYPE\":\"EVENT\","
            + "\"EVENT_QUEUE_OWNER\":\"HR\",\"EVENT_QUEUE_NAME\":\"EVQ\",\"EVENT_CONDITION\":\"tab.user_data.kind = 'DONE'\"}");
        assertTrue(schedule.contains("event_condition => 'tab.user_data.kind = ''DONE'''"), schedule);
    }
}
