package oracle.dbtools.rest.resource.generator;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Message keys for this package's resource bundle. Each constant's value is its own name, so it
 * can be used directly as the bundle key.
 */
public class ResourceGeneratorMessages
{

  /**
   * Descriptions for predefined PL/SQL resource
   */
  public static final String PLSQL_DESCRIPTION
    = "PLSQL_DESCRIPTION";
  public static final String INVALID_CONNECTION_INJECTION
    = "INVALID_CONNECTION_INJECTION";
  /**
   * Exception during evaluation of prepared statement, or during binding or setting default values
   */
  public static final String ExceptionDuringEvaluationOfResource
    = "ExceptionDuringEvaluationOfResource";
  public static final String PatchDualityViewOnly
    = "PatchDualityViewOnly";
  public static final String JSON_QUERY_SINGLE_LABEL
    = "JSON_QUERY_SINGLE_LABEL";
  /**
   * Error message when processing resources
   */
  public static final String ProblemRecognizingXMLModule
    = "ProblemRecognizingXMLModule";
  /**
   * Descriptions for media types for generated resources
   */
  public static final String MEDIA_DESCRIPTION
    = "MEDIA_DESCRIPTION";
  public static final String CSV_DESCRIPTION
    = "CSV_DESCRIPTION";
  /**
   * Media label picking up generated media type, e.g. application/json
   */
  public static final String MEDIA_LABEL
    = "MEDIA_LABEL";
  /**
   * Error details for missing metadata
   */
  public static final String ORDS_METADATA_NOT_FOUND
    = "ORDS_METADATA_NOT_FOUND";
  /**
   * Error message passed back on Forbidden error raised by dispatch hook
   */
  public static final String ForbiddenByDispatchHook
    = "ForbiddenByDispatchHook";
  /**
   * Validation fails when identifiers are not declared
   */
  public static final String IdentifierMustBeDeclared
    = "IdentifierMustBeDeclared";
  /**
   * Error message when missing filter in patch action
   */
  public static final String PatchMissingFilter
    = "PatchMissingFilter";
  /**
   * Cannot call resource when the hook is missing
   */
  public static final String DispatchHookMissing
    = "DispatchHookMissing";
  public static final String CSV_LABEL
    = "CSV_LABEL";
  /**
   * Message related to constraint violation when inserting
   */
  public static final String CreateConstraintViolation
    = "CreateConstraintViolation";
  public static final String JSON_ITEM_DESCRIPTION
    = "JSON_ITEM_DESCRIPTION";
  public static final String JSON_ITEM_LABEL
    = "JSON_ITEM_LABEL";
  public static final String ERROR_OUTBOUND_PARAMETER
    = "ERROR_OUTBOUND_PARAMETER";
  /**
   * Descriptions for query resources used when automatically generating predefined resources
   */
  public static final String JSON_FEED_DESCRIPTION
    = "JSON_FEED_DESCRIPTION";
  /**
   * Error message when privileges insufficient to inherit from other module
   */
  public static final String InsufficientInheritPrivileges
    = "InsufficientInheritPrivileges";
  public static final String JSON_FEED_LABEL
    = "JSON_FEED_LABEL";
  /**
   * Error message when missing filter in delete action
   */
  public static final String DeleteMissingFilter
    = "DeleteMissingFilter";
  /**
   * Error during evaluation of ORDS resource template, e.g. at time of evaluating embedded filters, queries, etc.
   */
  public static final String ErrorDuringEvaluationOfResource
    = "ErrorDuringEvaluationOfResource";
  public static final String JSON_COLLECTION_LABEL
    = "JSON_COLLECTION_LABEL";
  /**
   * MEDIA_TYPE and QUERY combined resource producing content type null
   */
  public static final String MeidaTypeQueryNullContentType
    = "MeidaTypeQueryNullContentType";
  /**
   * Error message when attempting to page query that declares pagination feature with an unqualified query
   */
  public static final String ResourceNotPaginated
    = "ResourceNotPaginated";
  /**
   * Error message when something has gone wrong calling dispatch hook
   */
  public static final String DispatchHookError
    = "DispatchHookError";
  /**
   * Descriptions for query resources used when automatically generating predefined resources
   */
  public static final String JSON_QUERY_DESCRIPTION
    = "JSON_QUERY_DESCRIPTION";
  /**
   * Table or view referenced in pattern does not exist
   */
  public static final String TableViewNotFound
    = "TableViewNotFound";
  /**
   * Content type is not the one required for the operation
   */
  public static final String WrongContentType
    = "WrongContentType";
  /**
   * Descriptions for collection resources used when automatically generating predefined resources
   */
  public static final String JSON_COLLECTION_DESCRIPTION
    = "JSON_COLLECTION_DESCRIPTION";
  public static final String JSON_QUERY_SINGLE_DESCRIPTION
    = "JSON_QUERY_SINGLE_DESCRIPTION";
  /**
   * No statement found for resource
   */
  public static final String NoStatementFound
    = "NoStatementFound";
  public static final String JSON_QUERY_LABEL
    = "JSON_QUERY_LABEL";
  /**
   * Error message thrown when validating bind or parameter names that are not recognized
   */
  public static final String InvalidIdentifier
    = "InvalidIdentifier";
  public static final String PLSQL_LABEL
    = "PLSQL_LABEL";

  /**
   * Shorthand for a message with no format arguments; it passes an empty argument array.
   */
  public static TranslatableMessage from(String messageId)
  {
    return from(messageId, new Object[0]);
  }
  
  public static TranslatableMessage from(String messageId, Object... arguments)
  {
    return new TranslatableMessage(ResourceGeneratorMessages.class, messageId, "", arguments);
  }

  
  private static final String BUNDLE_NAME = "oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages";
  /**
   * Built during class initialisation, so the bundle is resolved once with the default locale at
   * that moment. If the bundle cannot be found, ResourceBundle.getBundle throws and the class
   * fails to initialise.
   */
  private static final ResourceGeneratorMessages INSTANCE = new ResourceGeneratorMessages();
  private final ResourceBundle m_bundle;

  private ResourceGeneratorMessages() {
    // Loads through this class's own loader, so the bundle is found beside the class rather than
    // through the thread's context loader.
    m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), ResourceGeneratorMessages.class.getClassLoader());
  }
  
  protected String getStringImpl(String key) {
    try {
      return m_bundle.getString(key);
    } catch (MissingResourceException e) {
      // A missing key does not throw. It comes back wrapped in '!' (e.g. "!CSV_LABEL!") so the gap
      // shows up in the rendered text.
      return "!" + key + "!";
    }
  }

  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }
  
  public static String get(String key) {
    return getString(key);
  }

  protected String formatImpl(String key, Object... arguments) {
    try {
      // MessageFormat fills {0}, {1}, … from the arguments, and single quotes in the bundle text
      // act as escapes. A missing key returns the '!key!' marker and ignores the arguments.
      return MessageFormat.format(m_bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      return "!" + key + "!";
    }
  }

  public static String format(String key, Object... arguments) {
    return INSTANCE.formatImpl(key, arguments);
  }
  
  /**
   * A value such as "25" yields 25 and "A" yields 65. A missing key yields "!key!", which is not a
   * single letter, so Integer.valueOf throws NumberFormatException.
   */
  public final Integer getIntegerImpl(String key) {
    final String s = getStringImpl(key);
    // a single letter yields its character code, anything else is parsed as a number
    return (s.length() == 1 && Character.isLetter(s.charAt(0)) ? new Integer(s.charAt(0)) : Integer.valueOf(s)); 
  }
  
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);      
  }

  /**
   * Looks up the bundle again on each call for the given locale; null means the default locale.
   * getBundle() with no argument instead returns the one loaded at class initialisation.
   */
  public static ResourceBundle getBundle(Locale locale) {
    return ResourceBundle.getBundle(BUNDLE_NAME,locale==null?Locale.getDefault():locale,ResourceGeneratorMessages.class.getClassLoader()); 
  }
  
  public static ResourceBundle getBundle() {
    return INSTANCE.m_bundle;    
  }
  
}
