package oracle.json.common;

import jakarta.json.Json;
import jakarta.json.JsonReaderFactory;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParserFactory;

import java.util.Collections;

/**
 * The JSON factories shared by the library; each is built once.
 */
public class JsonFactoryProvider
{
  /**
   * Built with an empty configuration, so each factory has default settings; one provider is
   * shared by the codecs of a factory.
   */
  private final JsonParserFactory parserFactory =
    Json.createParserFactory(Collections.<String, Object>emptyMap());
  private final JsonGeneratorFactory generatorFactory =
    Json.createGeneratorFactory(Collections.<String, Object>emptyMap());
  private final JsonReaderFactory readerFactory =
    Json.createReaderFactory(Collections.<String, Object>emptyMap());

  public JsonParserFactory getParserFactory()
  {
    return parserFactory;
  }

  public JsonGeneratorFactory getGeneratorFactory()
  {
    return generatorFactory;
  }

  public JsonReaderFactory getReaderFactory()
  {
    return readerFactory;
  }
}
