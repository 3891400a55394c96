/*
 * Checks that a JSONPayload, built from a JSON streams provider and an Immutables maps factory,
 * parses a UTF-8 request body into a map whose "name" entry reads back as Ann.
 */
package oracle.dbtools.rest.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.json.JSONStreamsProvider;

class JSONPayloadTest {

    @Test
    void twoArgumentPayloadReadsTheBody() throws Exception {
        JSONPayload payload = new JSONPayload(new JSONStreamsProvider(), Immutables.maps());
        assertEquals("Ann", String.valueOf(payload.read(new ByteArrayInputStream("{\"name\":\"Ann\"}".getBytes(StandardCharsets.UTF_8))).get("name")));
    }
}
