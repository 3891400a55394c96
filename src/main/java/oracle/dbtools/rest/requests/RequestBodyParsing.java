/*
 * Chooses how a request body is exposed to a statement and produces the bind values for that
 * choice. requestBodyParsing picks the mode from which body parameter the statement references.
 * Each bind overload then turns either a whole servlet request or a single multipart Part into a
 * content type plus a stream or reader, stored under the matching implicit parameter name.
 * AUTOMATIC binds nothing.
 */
package oracle.dbtools.rest.requests;

import static oracle.dbtools.rest.requests.ImplicitParameter.BODY;
import static oracle.dbtools.rest.requests.ImplicitParameter.BODY_JSON;
import static oracle.dbtools.rest.requests.ImplicitParameter.BODY_TEXT;
import static oracle.dbtools.rest.requests.ImplicitParameter.CONTENT_TYPE;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Text;

public enum RequestBodyParsing {
  BINARY,
  TEXT,
  JSON,
  AUTOMATIC,
  ;
  
  public Map<String, Object> bind(Part upload) throws IOException {
    ImmutableMap.Builder<String, Object> parameters = Immutables.maps().builder();
    switch (this) {
    case AUTOMATIC:
        // AUTOMATIC yields an empty map, so nothing from the body is bound here.
        return parameters.build();
    case TEXT:
      parameters.add(CONTENT_TYPE.parameterName(), upload.getContentType());
      // Part text is decoded with Text.defaultCharset(), not with any charset declared by the
      // part.
      parameters.add(BODY_TEXT.parameterName(), new BufferedReader(new InputStreamReader(upload.getInputStream(), Text.defaultCharset())));
      break;
    case JSON:
      // In JSON mode a part becomes a RequestFileParameter keyed by its name, an underscore and
      // its hashCode, for example "file_12345", and no content_type entry is added.
      parameters.add(upload.getName() + "_" + upload.hashCode(), new RequestFileParameter(upload.getName(), upload.getSubmittedFileName(), upload.getContentType(), upload.getInputStream()));
      break;
    // Covers BINARY: the raw stream is bound under body.
    default:
      parameters.add(CONTENT_TYPE.parameterName(), upload.getContentType());
      parameters.add(BODY.parameterName(), upload.getInputStream());
      break;
    }
    return parameters.build();
  }
    
  public Map<String, Object> bind(HttpServletRequest request)  throws IOException {
    ImmutableMap.Builder<String, Object> parameters = Immutables.maps().builder();
    switch (this) {
    case AUTOMATIC:
        return parameters.build();
    case TEXT:
      parameters.add(CONTENT_TYPE.parameterName(), request.getContentType());
      // Under the servlet API, once getReader or getInputStream has been called for a request the
      // other one throws, so each mode reads the body one way only.
      parameters.add(BODY_TEXT.parameterName(), request.getReader());
      break;
    case JSON:
      parameters.add(CONTENT_TYPE.parameterName(), request.getContentType());
      parameters.add(BODY_JSON.parameterName(), request.getReader());
      break;
    default:
      parameters.add(CONTENT_TYPE.parameterName(), request.getContentType());
      parameters.add(BODY.parameterName(), request.getInputStream());
      break;
    }
    return parameters.build();
  }
  
  public static RequestBodyParsing requestBodyParsing(Statement stmt) {
    // Checked in this order, so a statement that references both :body and :body_text parses as
    // BINARY.
    if (stmt.usesParameter(BODY.parameterName())) {
      return BINARY;
    }
    if (stmt.usesParameter(BODY_TEXT.parameterName())) {
      return TEXT;
    }
    if (stmt.usesParameter(BODY_JSON.parameterName())) {
      return JSON;
    }
    return AUTOMATIC;
  }
}
