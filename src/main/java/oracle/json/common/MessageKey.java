package oracle.json.common;

/**
 * A message of a message enumeration: Message, RestMessage and the Mongo messages.
 */
public interface MessageKey
{
  /**
   * Returns the message text with the parameters filled in.
   */
  String get(Object... params);
}
