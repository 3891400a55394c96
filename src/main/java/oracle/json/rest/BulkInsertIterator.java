/*
 * Splits a JSON array read from a stream into one serialized text per top-level element, for bulk
 * inserts. The constructor reads past the opening bracket and rejects input that is not an array.
 * Each next() then copies parser events into a fresh generator until the nesting depth in level
 * falls back to zero, leaving lastEvent on the first event of the following element. Subclasses
 * turn each text into their element type through makeNextDocument.
 */
package oracle.json.rest;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonGenerationException;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

import oracle.json.common.JsonFactoryProvider;

public abstract class BulkInsertIterator<E>
  implements Iterator<E>
{
  protected static final Logger log = 
    Logger.getLogger(BulkInsertIterator.class.getName());

  private final JsonParser        jParser;
  private final JsonGeneratorFactory factory;
  private StringWriter strWriter  = null;
  private JsonGenerator  generator = null;

  /**
   * The parser event not yet copied: the first event of the next element, or END_ARRAY once the
   * outer array is done, so for [] hasNext() is false at once.
   */
  protected JsonParser.Event lastEvent = null;
  /**
   * Depth of open objects and arrays inside the current element, not counting the outer array; -1
   * marks input that is not an array or a failed parse.
   */
  protected int level = 0;
 
  BulkInsertIterator(JsonFactoryProvider provider,
		     InputStream       stream) 
  {
     jParser = provider.getParserFactory().createParser(stream);
     factory = provider.getGeneratorFactory();
     initIteration();
     if (level < 0)
     {
       RestMessage msg = RestMessage.RR_INVALID_BULK_INSERT;
       throw new IllegalArgumentException(msg.get(new Object[0]));
     }
  }

  protected abstract E makeNextDocument(String item);

  private void initIteration() 
  {
    if (lastEvent != null) return;

    try 
    {
      lastEvent = jParser.next();
      // Anything but an opening bracket as the first token sets level to -1, which the constructor
      // turns into an IllegalArgumentException.
      if (lastEvent != JsonParser.Event.START_ARRAY)
        level = -1;
      else lastEvent = jParser.next();
    }
    catch(JsonException e) 
    {
      String msg = e.getMessage();
      log.warning(msg);
      throw new IllegalArgumentException(msg);
    }
  }

  public boolean hasNext() 
  {
    if (level < 0) return false;

    return lastEvent != JsonParser.Event.END_ARRAY;
  }

  /**
   * Holds a member name until the following value or container start uses it as its key and clears
   * it.
   */
  private String key = null;
  protected void writeNextEvent(JsonParser.Event jEvent)
    throws JsonGenerationException
  {
    if (jEvent == JsonParser.Event.KEY_NAME) 
    {
      key = jParser.getString();
    }

    else if (jEvent == JsonParser.Event.VALUE_STRING) 
    {
      if (key != null)
        generator.write(key, jParser.getString());
      else generator.write(jParser.getString());
      key = null;
    }

    else if (jEvent == JsonParser.Event.VALUE_NUMBER) 
    {
      BigDecimal bigDec = jParser.getBigDecimal();
      // Integral values go out as BigInteger: 12.00 strips to 12 with scale 0 and 1E+3 has scale
      // -3, while 1.50 strips to 1.5 with scale 1 and stays a BigDecimal.
      if (bigDec.stripTrailingZeros().scale() <= 0)
      {
        if (key != null)
          generator.write(key, bigDec.toBigInteger());
        else generator.write(bigDec.toBigInteger());
      }
      else
      {
        if (key != null)
          generator.write(key, bigDec);
        else generator.write(bigDec);
      }
      key = null;
    }

    else if (jEvent == JsonParser.Event.VALUE_TRUE) 
    {
      if (key != null)
        generator.write(key, true);
      else generator.write(true);
      key = null;
    }

    else if (jEvent == JsonParser.Event.VALUE_FALSE) 
    {
      if (key != null)
        generator.write(key, false);
      else generator.write(false);
      key = null;
    }

    else if (jEvent == JsonParser.Event.VALUE_NULL) 
    {
      if (key != null)
        generator.writeNull(key);
      else generator.writeNull();
      key = null;
    }

    else if (jEvent == JsonParser.Event.START_ARRAY) 
    {
      ++level;
      if (key == null)
        generator.writeStartArray();
      else generator.writeStartArray(key);
      key = null;
    }

    else if (jEvent == JsonParser.Event.START_OBJECT) 
    {
      ++level;
      if (key == null)
        generator.writeStartObject();
      else generator.writeStartObject(key);
      key = null;
    }

    else if (jEvent == JsonParser.Event.END_OBJECT) 
    {
      --level;
      generator.writeEnd();
    }

    else if (jEvent == JsonParser.Event.END_ARRAY) 
    {
      --level;
      generator.writeEnd();
    }
  }

  public E next() 
  {
    if (hasNext() == false) return null;

    strWriter = new StringWriter();
    generator = factory.createGenerator(strWriter);

    try 
    {
      // For [{"a":1},2] the first call copies START_OBJECT (level 1), the key, 1 and END_OBJECT
      // (level 0), stopping with lastEvent on 2; the second call copies 2 alone, as a scalar never
      // raises level.
      do 
      {
        writeNextEvent(lastEvent);
        if (!jParser.hasNext()) 
        {
          lastEvent = null;
          return null;
        }
        lastEvent = jParser.next();
      } while (level > 0);

      generator.flush();
      generator.close();

      // The outer END_ARRAY ends the input, so the parser is closed here.
      if (lastEvent == JsonParser.Event.END_ARRAY)
        jParser.close();
    } 
    catch (JsonException e) 
    {
      String msg = e.getMessage();
      log.warning(msg);
      // With level at -1, hasNext() stays false from now on.
      level = -1;
      throw new NoSuchElementException(msg);
    }
    return makeNextDocument(strWriter.toString());
  }

  public void remove()
  {
  }
}
