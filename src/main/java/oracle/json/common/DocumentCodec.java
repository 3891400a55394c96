package oracle.json.common;

import jakarta.json.JsonException;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import oracle.json.util.JsonByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

/**
 * Converts one document between its forms: the object model (T), the binary image, JSON text and
 * JSON in Unicode bytes. The codec holds the forms it has, and builds the others on demand. A new
 * key can be put into the document (newKey) or the existing one removed (removeKey) on the next
 * conversion; keySteps is the path of the key field.
 *
 * This base codec has no object model of its own: its documents are JSON values, and its binary
 * image is the driver's binary JSON.
 */
public class DocumentCodec<T>
{
  private static final OracleJsonFactory OSON_FACTORY = new OracleJsonFactory();

  protected JsonFactoryProvider factoryProvider;

  /**
   * Any non-null form is the source for the others. Each load resets first, so only one form is
   * set right after loading.
   */
  protected Object doc = null;
  protected byte[] image = null;
  protected String jsonText = null;
  protected byte[] jsonUnicode = null;

  protected String[] keySteps = null;
  protected String newKey = null;
  protected boolean keyIsId = false;
  protected boolean removeKey = false;

  /**
   * Reused by every getImage call of this codec, so a codec serves one thread at a time.
   */
  private ByteArrayOutputStream baos = null;

  protected DocumentCodec(JsonFactoryProvider factoryProvider)
  {
    this.factoryProvider = factoryProvider;
  }

  /**
   * Drops every form of the current document and any pending rekeying.
   */
  public void reset()
  {
    doc = null;
    image = null;
    jsonText = null;
    jsonUnicode = null;
    // Every load runs this, so setNewKey or setRemoveKey must be called after the load.
    rekeyingClear();
  }

  public void loadImage(byte[] docImage)
  {
    reset();
    image = docImage;
  }

  public void loadDocument(T document)
  {
    reset();
    doc = document;
  }

  public void loadString(String text)
  {
    reset();
    jsonText = text;
  }

  public void loadUnicode(byte[] unicode)
  {
    reset();
    jsonUnicode = unicode;
  }

  public void setNewKey(String newKey, boolean keyIsId)
  {
    this.newKey = newKey;
    this.keyIsId = keyIsId;
  }

  public void setRemoveKey(boolean removeKey)
  {
    this.removeKey = removeKey;
  }

  /**
   * True when the next conversion must put in a new key or remove the existing one.
   */
  protected boolean rekeyingCheck()
  {
    return (newKey != null) || removeKey;
  }

  protected void rekeyingClear()
  {
    newKey = null;
    keyIsId = false;
    removeKey = false;
  }

  /**
   * The document in its object model. For this codec that is a JsonValue.
   */
  @SuppressWarnings("unchecked")
  public T getDocument()
  {
    if (doc == null)
    {
      // The object is parsed from getString, so a loaded image or Unicode bytes are decoded to
      // text first.
      String text = getString();
      if (text != null)
        doc = readValue(text);
    }
    // The cached object is whatever was loaded, or a JsonValue when parsed here.
    return (T) doc;
  }

  /**
   * The binary image of the document.
   */
  public byte[] getImage()
  {
    if (image == null)
    {
      String text = getString();
      // No form is loaded.
      if (text == null)
        return null;
      ByteArrayOutputStream out = getBAOS();
      // The shared buffer is cleared before each encoding; toByteArray copies, so the image does
      // not change when the buffer is reused.
      out.reset();
      OracleJsonGenerator generator = OSON_FACTORY.createJsonBinaryGenerator(out);
      writeValue(generator, readValue(text));
      // Closing finishes the binary image before its bytes are taken.
      generator.close();
      image = out.toByteArray();
    }
    return image;
  }

  /**
   * The document as JSON text, decoded from the Unicode bytes or the image when needed.
   */
  public String getString()
  {
    if (jsonText == null)
    {
      // When several forms are held, the Unicode bytes are used first, then the image, then the
      // object.
      if (jsonUnicode != null)
      {
        // When no charset is detected from the bytes, UTF-8 is used.
        Charset cs = JsonByteArray.getJsonCharset(jsonUnicode);
        jsonText = new String(jsonUnicode, (cs == null) ? StandardCharsets.UTF_8 : cs);
      }
      else if (image != null)
      {
        OracleJsonValue value = OSON_FACTORY.createJsonBinaryValue(ByteBuffer.wrap(image));
        jsonText = value.toString();
      }
      else if (doc != null)
      {
        // Relies on the object's toString giving its JSON text.
        jsonText = doc.toString();
      }
    }
    return jsonText;
  }

  /**
   * The document as UTF-8 JSON bytes.
   */
  public byte[] getUnicode()
  {
    if (jsonUnicode == null)
    {
      String text = getString();
      if (text != null)
        jsonUnicode = text.getBytes(StandardCharsets.UTF_8);
    }
    return jsonUnicode;
  }

  /**
   * The document as an instance of the given class: String, byte[] (UTF-8 JSON), a JSON value of
   * jakarta.json, or a value of the driver's JSON model.
   */
  @SuppressWarnings("rawtypes")
  public Object getDocument(Class clazz) throws JsonException
  {
    if (clazz == String.class)
      return getString();
    if (clazz == byte[].class)
      return getUnicode();
    // Assignability is checked both ways, so Object.class also matches here and gets a driver JSON
    // value.
    if (clazz.isAssignableFrom(OracleJsonValue.class) || OracleJsonValue.class.isAssignableFrom(clazz))
    {
      byte[] bytes = getImage();
      return (bytes == null) ? null : OSON_FACTORY.createJsonBinaryValue(ByteBuffer.wrap(bytes));
    }
    if (clazz.isAssignableFrom(JsonValue.class) || JsonValue.class.isAssignableFrom(clazz))
    {
      String text = getString();
      return (text == null) ? null : readValue(text);
    }
    if (clazz == OracleJsonParser.class)
    {
      byte[] bytes = getImage();
      return (bytes == null) ? null : OSON_FACTORY.createJsonBinaryParser(ByteBuffer.wrap(bytes));
    }
    // Any other class, e.g. Integer, is rejected.
    throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, clazz.getName());
  }

  /**
   * Writes a JSON value of jakarta.json to a generator of the driver's JSON model.
   */
  protected static void writeValue(OracleJsonGenerator generator, JsonValue value)
  {
    switch (value.getValueType())
    {
      case OBJECT:
        generator.writeStartObject();
        for (java.util.Map.Entry<String, JsonValue> e : value.asJsonObject().entrySet())
        {
          generator.writeKey(e.getKey());
          writeValue(generator, e.getValue());
        }
        generator.writeEnd();
        break;
      case ARRAY:
        generator.writeStartArray();
        for (JsonValue v : value.asJsonArray())
          writeValue(generator, v);
        generator.writeEnd();
        break;
      case STRING:
        generator.write(((jakarta.json.JsonString) value).getString());
        break;
      case NUMBER:
        generator.write(((jakarta.json.JsonNumber) value).bigDecimalValue());
        break;
      case TRUE:
        generator.write(true);
        break;
      case FALSE:
        generator.write(false);
        break;
      // NULL is written as JSON null.
      default:
        generator.writeNull();
        break;
    }
  }

  private JsonValue readValue(String text)
  {
    // After detachFactory, a new provider is built for each parse.
    JsonFactoryProvider provider = (factoryProvider == null) ? new JsonFactoryProvider() : factoryProvider;
    try (JsonReader reader = provider.getReaderFactory().createReader(
           new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
    {
      // A scalar at the top level is accepted, as well as an object or an array.
      return reader.readValue();
    }
  }

  /**
   * A buffer reused by the image conversions of this codec.
   */
  protected ByteArrayOutputStream getBAOS()
  {
    if (baos == null)
      baos = new ByteArrayOutputStream();
    return baos;
  }

  /**
   * True when the key string is the same number as the value, so "1" matches 1.0.
   */
  protected boolean checkNumericKey(String key, BigDecimal value)
  {
    if (key == null || value == null)
      return false;
    try
    {
      // compareTo ignores scale, so "1" matches 1.0 and "1e2" matches 100, where equals would not.
      return new BigDecimal(key).compareTo(value) == 0;
    }
    catch (NumberFormatException e)
    {
      // A key that is not a number never matches.
      return false;
    }
  }

  /**
   * Lets go of the factories, so a codec kept in a cache holds no more than its document.
   */
  public void detachFactory()
  {
    factoryProvider = null;
  }

  protected static JsonException makeException(MessageKey msg, Object... params)
  {
    return new JsonException(msg.get(params));
  }
}
