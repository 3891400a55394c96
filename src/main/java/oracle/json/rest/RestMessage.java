package oracle.json.rest;

import java.text.MessageFormat;

import oracle.json.common.MessageKey;

/**
 * Messages of the JSON document store REST service.
 */
public enum RestMessage implements MessageKey
{
  RR_NOT_AUTHORIZED("The request is not authorized."),
  RR_INTERNAL_SERVER_ERROR("The server failed to process the request."),
  RR_SERVICE_UNAVAILABLE("The service is not available."),
  RR_INVALID_BULK_INSERT("A bulk insert needs a JSON array of documents."),
  RR_NOT_FOUND("Not found: {0}"),
  RR_COLLECTION_NOT_FOUND("Collection {0} not found."),
  RR_DOCUMENT_NOT_FOUND("Document {0} not found in collection {1}."),
  RR_METHOD_NOT_ALLOWED("Method {0} is not allowed on {1}."),
  RR_BAD_REQUEST("Bad request: {0}"),
  RR_INVALID_PARAMETER("Invalid value {1} of parameter {0}."),
  RR_UNKNOWN_ACTION("Unknown action {0}."),
  RR_DROP_DISABLED("Dropping collections is disabled."),
  RR_PRECONDITION_FAILED("The document {0} has another version."),
  RR_NO_CONNECTION("No database connection: {0}");

  private final String text;

  RestMessage(String text)
  {
    this.text = text;
  }

  @Override
  public String get(Object... params)
  {
    if (params == null || params.length == 0)
      return text;
    return MessageFormat.format(text.replace("'", "''"), params);
  }
}
