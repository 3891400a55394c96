package oracle.spatial.georaster.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * Import jobs of the GeoRaster REST API, served by {@code serve} under /ords/georaster/v1/: a job
 * that fails, with or without a message, ends with its error, and its status is JSON whatever its
 * file name and error hold.
 */
class GeoRasterJobsTest {

    @TempDir
    Path config;

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    @Test
    void failedImportJobsGiveTheirErrorAsJSON() throws Exception {
        // the role named after the API's data source
        try (Program.Server server = new Program(config).emulator("georasterjobs").user("geo", "secret", "mydb").serve()) {
            // All jobs of the mydb data source.
            String jobs = "/ords/georaster/v1/mydb/jobs";
            // with no wallet set (GEOR_WALLET_FILE) the copy fails with an exception without a message
            String[][] cases = { { "a\"b.tif", "java.lang.NullPointerException" }, { "../x\"y.tif", "Invalid file name: x\"y.tif" } };
            for (String[] job : cases) {
                String put = server.send(Program.Server.basic(server.request("/ords/georaster/v1/mydb/RASTERS/GEOR/RDT_1/1"), "geo:secret")
                    .header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(Json.createObjectBuilder().add("fileName", job[0]).build().toString()))).body();
                // The PUT answers at once with the job's id. The job itself runs on, so its status
                // is polled.
                long id = json(put).getJsonNumber("id").longValue();
                JsonObject status;
                do {
                    Thread.sleep(20);
                    status = json(server.send(Program.Server.basic(server.request(jobs + "/" + id), "geo:secret")).body());
                } while (!"FINISHED".equals(status.getString("status")));
                // The status echoes the file name exactly as it was sent, "../" included.
                assertEquals(job[0], status.getString("fileName"));
                assertEquals(job[1], status.getString("error"));
            }
            JsonArray list = json(server.send(Program.Server.basic(server.request(jobs), "geo:secret")).body()).getJsonArray("items");
            // Compared as sets, so the order of the listing is not asserted.
            assertEquals(Set.of(cases[0][0], cases[1][0]), list.stream().map(job -> job.asJsonObject().getString("fileName")).collect(Collectors.toSet()));
            // the jobs of this process go, as the API's other users find none
            for (JsonValue job : list) {
                // A DELETE answers with the job it removed.
                String deleted = server.send(Program.Server.basic(server.request(jobs + "/" + job.asJsonObject().get("id")), "geo:secret").DELETE()).body();
                assertEquals(job.asJsonObject().getString("fileName"), json(deleted).getString("fileName"));
            }
        }
    }
}
