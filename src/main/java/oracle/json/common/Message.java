package oracle.json.common;

import java.text.MessageFormat;

/**
 * Messages of the JSON document store library.
 */
public enum Message implements MessageKey
{
  EX_DOCUMENT_NOT_OBJECT("The document is not a JSON object."),
  EX_OPER_NOT_ALLOWED("Operation {0} is not allowed for {1} documents."),
  EX_UNSUPPORTED_DATA_TYPE("Data type {0} is not supported."),
  EX_NULL_ARG("Argument {0} must not be null."),
  EX_INVALID_ARG("Argument {0} is invalid: {1}"),
  EX_INVALID_METADATA("The collection metadata is invalid: {0}"),
  EX_COLLECTION_EXISTS("Collection {0} already exists with other metadata."),
  EX_NO_SUCH_COLLECTION("Collection {0} does not exist."),
  EX_KEY_MUST_BE_NULL("The key of a document inserted into collection {0} must be null, because the collection assigns keys."),
  EX_KEY_MUST_NOT_BE_NULL("The document key must not be null for collection {0}."),
  EX_KEY_NOT_ALLOWED("A key is not allowed for operation {0}."),
  EX_READ_ONLY("Collection {0} is read-only."),
  EX_CURSOR_CLOSED("The cursor is closed."),
  EX_INDEX_SPEC("The index specification is invalid: {0}"),
  EX_NO_FILTER_SUPPORT("The filter {0} is not supported."),
  EX_SQL_ERROR("SQL error: {0}");

  private final String text;

  Message(String text)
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
