package oracle.spatial.georaster.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

/**
 * JsonParser is a lightweight, streaming API for JavaScript Object Notation (JSON) parser
 * in JAVA. Streaming API parser reads event from the JSON data and returns to user one by one as
 * they occur. streaming API allows to get JSON data from any source (file, stream, string) For
 * performing parsing JsonParser class does not to create an object model for the entire JSON data
 * in memory. JsonParser class gives next parsing event and user checks the event and gets the value
 * when required. And at last after end_object event, it represents end of the parsing.
 */

public class JsonParser implements AutoCloseable
{
  public enum Event
  {
    START_ARRAY, START_OBJECT, KEY_NAME, VALUE_STRING,
    VALUE_NUMBER, VALUE_TRUE, VALUE_FALSE, VALUE_NULL, END_OBJECT, END_ARRAY
  }

  private Reader reader;
  private Event event = null;
  private int lineNumber = 1;
  private int columnNumber = 0;
  private Stack<Event> nestedStack = new Stack<Event>();
  private StringBuilder name = new StringBuilder();
  private StringBuilder value = new StringBuilder();
  private StringBuilder string = new StringBuilder();
  /**
   * One-character pushback, set only by readNumber and by hasNext at the start of input;
   * consumeWhitespace takes it before reading the reader again.
   */
  private Character lastChar;
  private boolean fraction;
  private boolean exponent;

  public JsonParser(Reader reader)
  {
    if (reader == null)
      throw new JsonException("reader can't be null");
    this.reader = reader;
  }

  public boolean hasNext()
  {
    if (event == null)
    // BOF
    {
      if (lastChar != null)
        return true;
      try {
        // At the start of input one character is read to tell empty input from a document; it is
        // kept in lastChar so next() still sees it. Whitespace-only input still reports true here,
        // and next() then throws JsonException at end of input.
        lastChar = nextChar();
      } catch (JsonException e) {
        return false;
      }
    }

    if (lastChar != null)
      return true;

    // The stream ends only when the top-level object has closed. Before that this returns true
    // even if the reader is exhausted, and next() then throws JsonException.
    if (event == Event.END_OBJECT && nestedStack.isEmpty())
      return false;

    return true;
  }

  private char nextChar()
  {
    try {
      // EOF and I/O errors surface as the unchecked JsonException rather than
      // JsonParsingException.
      int c = reader.read();
      if (c == -1)
        throw new JsonException("EOF reached");
      switch (c) {
        case '\n' :
          // Lines count from 1. The column is the number of chars read since the last line feed,
          // so it is 0 right after one.
          lineNumber++;
          columnNumber = 0;
          break;
        default :
          columnNumber++;
      }
      return (char) c;
    } catch (IOException e) {
      throw new JsonException(e.getMessage(), e);
    }
  }

  /**
   * Gets the next parsing event from the JSON source. next() method call returns the next event ,
   * user can obtain the details of the corresponding entity. The details include whether it has
   * nested objects, name of the property and value of the property .In few cases , value is
   * optional when it is nested.
   * 
   * @return the next parsing event
   * @throws JsonParsingException if the JSON data format is invalid
   * @see JsonParser.Event
   */
  public Event next() throws JsonParsingException
  {
    // Cleared on every call so getString never returns text from an earlier token; for container
    // events the text is empty.
    name.setLength(0);
    value.setLength(0);

    // The top-level value must be an object; input starting with '[' or a scalar is rejected.
    if (event == null) {
      char c = consumeWhitespace();
      if (c == '{') {
        event = Event.START_OBJECT;
        nestedStack.push(event);
        return event;
      }

      /* BOF */ throw new JsonParsingException("Expected '{'");
    }

    char c;
    switch (event) {
      case END_OBJECT :
        try {
          // Peeking the empty stack means the top-level object has already closed, so nothing may
          // follow it.
          nestedStack.peek();
        } catch (EmptyStackException e) {
          throw new JsonParsingException("End of document reached");
        }
        c = consumeWhitespace();
        switch (c) {
          case ',' :
            if (nestedStack.peek() == Event.START_ARRAY)
              event = readValue();
            else
              event = readName();
            return event;
          case ']' :
            if (nestedStack.peek() == Event.START_ARRAY) {
              nestedStack.pop();
              event = Event.END_ARRAY;
              return event;
            } else
              throw new JsonParsingException("Expected '}'");
          case '}' :
            if (nestedStack.peek() == Event.START_OBJECT) {
              nestedStack.pop();
              event = Event.END_OBJECT;
              return event;
            } else
              throw new JsonParsingException("Expected ']'");
          default :
            throw new JsonParsingException("Expected ','");
        }
      case START_OBJECT :
        event = readName();
        return event;
      case KEY_NAME :
        event = readValue();
        return event;
      case VALUE_STRING :
      case VALUE_NUMBER :
      case VALUE_TRUE :
      case VALUE_FALSE :
      case VALUE_NULL :
      case END_ARRAY :
        if (nestedStack.peek() == Event.START_ARRAY) {
          c = consumeWhitespace();
          switch (c) {
            case ',' :
              event = readValue();
              break;
            case ']' : // END of ARRAY
              nestedStack.pop();
              event = Event.END_ARRAY;
              break;
            default :
              break;
          }
          return event;
        }
        c = consumeWhitespace();
        switch (c) {
          case ',' :
            event = readName();
            // readName also accepts '}', so this check is what rejects a trailing comma after a
            // value inside an object.
            if (event != Event.KEY_NAME)
              throw new JsonParsingException("Expected '\"'");
            return event;
          case '}' :
            if (nestedStack.peek() == Event.START_OBJECT) {
              nestedStack.pop();
              event = Event.END_OBJECT;
              return event;
            } else
              throw new JsonParsingException("Expected ']'");
          default :
            throw new JsonParsingException("Expected ','");
        }
      case START_ARRAY :
        event = readValue();
        return event;
      default :
        throw new JsonParsingException("");
    }
  }

  private Event readValue() throws JsonParsingException
  {
    try {
      char c = consumeWhitespace();
      switch (c) {
        case '{' :
          nestedStack.push(Event.START_OBJECT);
          return Event.START_OBJECT;
        case '[' :
          nestedStack.push(Event.START_ARRAY);
          return Event.START_ARRAY;
        // A ']' where a value is expected closes the array, which covers an empty array "[]".
        case ']' :
          if (nestedStack.peek() == Event.START_ARRAY) {
            nestedStack.pop();
            return Event.END_ARRAY;
          } else
            throw new IllegalStateException();
        case 't' :
          if (nextChar() != 'r')
            throw new JsonParsingException("Expected 'r'");
          if (nextChar() != 'u')
            throw new JsonParsingException("Expected 'u'");
          if (nextChar() != 'e')
            throw new JsonParsingException("Expected 'e");
          value.append("true");
          return Event.VALUE_TRUE;
        case 'f' :
          if (nextChar() != 'a')
            throw new IllegalStateException();
          if (nextChar() != 'l')
            throw new IllegalStateException();
          if (nextChar() != 's')
            throw new IllegalStateException();
          if (nextChar() != 'e')
            throw new IllegalStateException();
          value.append("false");
          return Event.VALUE_FALSE;
        case 'n' :
          if (nextChar() != 'u')
            throw new IllegalStateException();
          if (nextChar() != 'l')
            throw new IllegalStateException();
          if (nextChar() != 'l')
            throw new IllegalStateException();
          value.append("null");
          return Event.VALUE_NULL;
        case '"' :
          value.append(readString());
          return Event.VALUE_STRING;
        default :
          readNumber(c);
          return Event.VALUE_NUMBER;
      }
    } catch (IllegalStateException e) {
      // Most malformed literals and non-numeric starts throw IllegalStateException internally and
      // surface here with one generic message; only "true" reports the exact expected letter.
      throw new JsonParsingException("Expected tokens are '{','[','\"',numeric,TRUE,FALSE,NULL");
    }
  }

  private char consumeWhitespace()
  {
    char c;

    if (lastChar != null) {
      c = lastChar;
      lastChar = null; // clear last char read
    } else
      c = nextChar();

    while (true) {
      switch (c) {
        case ' ' :
        case '\n' :
        case '\r' :
        case '\t' :
          break;
        default :
          return c;
      }
      c = nextChar();
    }
  }

  private boolean isDigit(char c)
  {
    if (c >= '0' && c <= '9')
      return true;
    return false;
  }

  private char validateHexDigit(char c) throws JsonParsingException
  {
    if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))
      return c;
    else
      throw new JsonParsingException("Expected hexadecimal digit");
  }

  private void readNumber(char c) throws JsonParsingException
  {
    if (isDigit(c) || c == '-') {
      value.append(c);
      fraction = false;
      exponent = false;
      while (true) { // For each number read
        char cc = nextChar();
        if (isDigit(cc)) {
          value.append(cc);
          continue;
        }
        switch (cc) {
          case '.' :
            if (fraction || exponent) { // Invalid if we already had a fraction or exponent
              throw new JsonParsingException("");
            } else {
              value.append('.');
              fraction = true;
            }
            continue;
          case 'E' :
          case 'e' :
            if (exponent)
              throw new JsonParsingException(""); // Invalid if we already had an exponent
            // The exponent marker is stored as 'E' whichever case was read, so "1e5" is kept as
            // "1E5"; isIntegralNumber relies on this.
            value.append('E');
            cc = nextChar();
            switch (cc) {
              case '-' :
              case '+' :
                value.append(cc);
                break;
              default :
                if (isDigit(cc)) {
                  value.append(cc);
                } else
                  throw new JsonParsingException("Expected tokens are '-','+',DIGIT");
            }
            continue;
          default :
            // keep the terminating character for the next token
            lastChar = cc;
            break;
        }
        break;
      }
    } else
      throw new IllegalStateException();
  }

  /**
   * Provides the arrays as list of strings from Json.
   * 
   * @return string[] Array of string
   * @throws JsonParsingException if the JSON data format is invalid
   */
  public String[] readStringArray() throws JsonParsingException
  {
    if (event == Event.START_ARRAY) {
      List<String> array = new ArrayList<String>();
      boolean     goDeeper = true;

      do {
        switch (next()) {
          case START_ARRAY :
            array.add(readJSONArray());
            break;
          case START_OBJECT :
            array.add(readJSONObject());
            break;
          case END_ARRAY :
            goDeeper = false;
            break;
          default :
            array.add(getString());
            break;
        }

      } while (goDeeper);

      return array.toArray(new String[array.size()]);
    }
    else
      throw new JsonParsingException("Must be at START_ARRAY");
  }

  /**
   * Provides the array of string arrays from Json.
   * 
   * @return string[][] Array of string array
   * @throws JsonException if the JSON data does not have start array token
   * @throws JsonParsingException if the JSON data format is invalid
   */
  public String[][] readArrayOfStringArray() throws JsonException, JsonParsingException
  {
    if (event == Event.START_ARRAY) {
      List<String[]> array = new ArrayList<String[]>();
      boolean     goDeeper = true;

      do {
        switch (next()) {
          case START_ARRAY :
            array.add(readStringArray());
            break;
          case END_ARRAY :
            goDeeper = false;
            break;
          default :
            throw new JsonParsingException("Expected ']'");
        }

      } while (goDeeper);

      return array.toArray(new String[array.size()][]);
    }
    else
      throw new JsonParsingException("Must be at START_ARRAY");
  }

  /**
   * Provides the arrays of double.
   * 
   * @return double[] Array of double
   * @throws JsonParsingException if the JSON data does not have start array token or invalid format
   */
  public double[] readDoubleArray() throws JsonParsingException
  {
    if (event == Event.START_ARRAY) {
      List<String> list = new ArrayList<String>();
      while (next() != Event.END_ARRAY)
        list.add(getString());
      double[] array = new double[list.size()];
      for (int i = 0; i < array.length; i++)
        array[i] = Double.parseDouble(list.get(i));
      return array;
    }
    else
      throw new JsonParsingException("Must be at START_ARRAY");
  }

  /** Provides the array of array of double array from Json.
   * @return double[][] Array of double array
   * @throws JsonException if the JSON data does not have start array token
   * @throws JsonParsingException if the JSON data has invalid format
   */
  public double[][] readArrayOfDoubleArray() throws JsonException, JsonParsingException
  {
    if (event == Event.START_ARRAY) {
      List<double[]> array = new ArrayList<double[]>();
      boolean goDeeper = true;

      do {
        switch (next()) {
          case START_ARRAY :
            array.add(readDoubleArray());
            break;
          case END_ARRAY :
            goDeeper = false;
            break;
          default :
            throw new JsonParsingException("Expected ']'");
        }
      } while (goDeeper);
      return array.toArray(new double[array.size()][]);
    }
    else
      throw new JsonParsingException("Must be at START_ARRAY");
  }

  /** Provides the array of int from Json.
   * @return int[] Array of integer numbers
   * @throws JsonParsingException if the JSON data does not have start array token or invalid format
   */
  public int[] readIntArray() throws JsonParsingException
  {
    if (event == Event.START_ARRAY) {
      List<String> list = new ArrayList<String>();
      while (next() != Event.END_ARRAY)
        list.add(getString());
      int[] array = new int[list.size()];
      for (int i = 0; i < array.length; i++)
        array[i] = Integer.parseInt(list.get(i));
      return array;
    }
    else
      throw new JsonParsingException("Must be at START_ARRAY");
  }
  /**
   * Provides the array of long.
   * @return long[] Array of long
   * @throws JsonParsingException if the JSON data does not have start array token or invalid format
   */
  public long[] readLongArray() throws JsonParsingException
  {
    if (event == Event.START_ARRAY) {
      List<String> list = new ArrayList<String>();
      while (next() != Event.END_ARRAY)
        list.add(getString());
      long[] array = new long[list.size()];
      for (int i = 0; i < array.length; i++)
        array[i] = Long.parseLong(list.get(i));
      return array;
    }
    else
      throw new JsonParsingException("Must be at START_ARRAY");
  }

  private String readString() throws JsonParsingException
  {
    string.setLength(0);
    while (true) {
      char cc = nextChar();
      switch (cc) {
        case '\\' :
          cc = nextChar();
          switch (cc) {
            case '"' : // 0x22
            case '\\' : // 0x5C
            case '/' : // 0x2F
              string.append(cc);
              break;
            case 'b' : // 0x0008 backspace
              string.append('\b');
              break;
            case 'f' : // 0x000C form feed
              string.append('\f');
              break;
            case 'n' : // 0x000A line feed
              string.append('\n');
              break;
            case 'r' : // 0x000D carriage return
              string.append('\r');
              break;
            case 't' : // 0x0009 tab
              string.append('\t');
              break;
            case 'u' : // four hex digits
              // Each of the four digits is checked first, so parseInt always gets valid hex. A
              // surrogate pair arrives as two separate escapes and is kept as two chars.
              string.append((char) Integer.parseInt("" + validateHexDigit(nextChar())
                  + validateHexDigit(nextChar()) + validateHexDigit(nextChar()) + validateHexDigit(nextChar()), 16));
              break;
            default :
              throw new JsonParsingException("Expected token are '\"','\\','b','f','n','r','t','u'");
          }
          break;
        // A raw line feed inside a string is kept as-is; nextChar has already advanced the line
        // count for it.
        case '\n' :
          string.append('\n');
          break;
        case '"' :
          return string.toString();
        default :
          string.append(cc);
          break;
      }
    }
  }

  private Event readName() throws JsonParsingException
  {
    char c = consumeWhitespace();
    switch (c) {
      // A '}' where a key is expected closes the object, which covers an empty object "{}".
      case '}' :
        if (nestedStack.peek() == Event.START_OBJECT) {
          nestedStack.pop();
          return Event.END_OBJECT;
        } else
          throw new JsonParsingException("Expected ']'");
      case '"' :
        name.append(readString());
        c = consumeWhitespace();
        if (c == ':')
          return Event.KEY_NAME;
        else
          throw new JsonParsingException("Expected token ':'");
      default :
        throw new JsonParsingException("Expected '\"' or '}'");
    }
  }

  public String getString()
  {
    if (event == Event.KEY_NAME) {
      return name.toString();
    }
    // A JSON null comes back as a Java null rather than as the text "null".
    if (event == Event.VALUE_NULL)
      return null;
    return value.toString();
  }

  public String getStringValue() throws JsonParsingException
  {
    // When positioned on a key, this advances to its value first. If that value is an array or
    // object, the returned text is empty.
    if (event == Event.KEY_NAME)
      next();
    return value.toString();
  }

  /** Checks whether the number of the current entity is integer or decimal. 
   * @return boolean : true if the number is integer otherwise false
   */
  public boolean isIntegralNumber()
  {
    // Integral means no '.' and no exponent: "-7" is integral, "7.0" and "7E0" are not.
    if (event != Event.VALUE_NUMBER)
      return false;
    // readNumber stores the exponent marker as 'E'
    return (value.indexOf(".") == -1 && value.indexOf("E") == -1);
  }

  /**
   * Gets the string value from the entity and convert it to integer.
   * @return Integer number 
   * @throws JsonParsingException if event type is not number
   */
  public int getInt() throws JsonParsingException
  {
    if (event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    // An integral value outside the int range throws NumberFormatException; getLong or
    // getBigDecimal cover larger values.
    return Integer.parseInt(getString());
  }

  /** Gets the string value from the entity and convert it to long.
   * @return Long number
   * @throws JsonParsingException if event type is not number
   */
  public long getLong() throws JsonParsingException
  {
    if (event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return Long.parseLong(getString());
  }

  /** Gets the string value from the entity and convert it to double number 
   * @return double
   * @throws JsonParsingException if event type is not number
   */
  public double getDouble() throws JsonParsingException
  {
    if (event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return Double.parseDouble(getString());
  }

  /** Gets the string value from the entity and convert it to boolean value 
   * @return boolean
   * @throws JsonParsingException if event type is not VALUE_TRUE or VALUE_FALSE
   */
  public boolean getBoolean() throws JsonParsingException
  {
    if (event != Event.VALUE_TRUE && event != Event.VALUE_FALSE) {
      throw new JsonParsingException("Event is not a VALUE_TRUE or VALUE_FALSE");
    }
    return event == Event.VALUE_TRUE ? true : false;
  }

  /** Gets the string value from the entity and convert it to BigDecimal
   * @return BigDecimal
   * @throws JsonParsingException if event type is not number
   */
  public BigDecimal getBigDecimal() throws JsonParsingException
  {
    if (event != Event.VALUE_NUMBER) {
      throw new JsonParsingException("Event is not a number");
    }
    return new BigDecimal(getString());
  }

  /** The parser returns next JSON entity as Array instead of streaming JSON data
   * @return String JSON format
   * @throws JsonParsingException if the event type is not START_ARRAY or invalid format
   */
  public String readJSONArray() throws JsonParsingException
  {
    if (event != Event.START_ARRAY)
      throw new JsonParsingException("event must be START_ARRAY");
    StringBuilder result = new StringBuilder("[");
    boolean       goDeeper = true;
    boolean       isFirstValue = true;

    do {
      switch (next()) {
        case START_ARRAY :
          // isFirstValue suppresses the comma before the first element only; every later element
          // gets one.
          if (!goDeeper || isFirstValue) {
            isFirstValue = false;
          } else {
            result.append(',');
          }
          result.append(readJSONArray());
          break;

        case START_OBJECT :
          if (!goDeeper || isFirstValue) {
            isFirstValue = false;
          } else {
            result.append(',');
          }
          result.append(readJSONObject());
          break;

        case END_ARRAY :
          result.append("]");
          goDeeper = false;
          break;

        default :
          if (!goDeeper || isFirstValue) {
            isFirstValue = false;
          } else {
            result.append(',');
          }
          readJSON(result);
          break;
      }
    } while (goDeeper);
    return result.toString();
  }

  private void readJSON(StringBuilder sb)
  {
    switch (event) {
      case KEY_NAME :
        // The key is written with its colon so the value that follows is appended without a
        // separator.
        sb.append('"').append(scapeJsonString(getString())).append('\"').append(':');
        break;
      case VALUE_STRING :
        sb.append('"').append(scapeJsonString(getString())).append('\"');
        break;
      case VALUE_NUMBER :
        sb.append(getString());
        break;
      case VALUE_TRUE :
        sb.append("true");
        break;
      case VALUE_FALSE :
        sb.append("false");
        break;
      case VALUE_NULL :
        sb.append("null");
        break;
      case END_ARRAY :
      case END_OBJECT :
      case START_ARRAY :
      case START_OBJECT :
        break;
    }
  }

  /** The parser returns next JSON entity as JSON Object instead of streaming JSON data
   * @return String JSON format
   * @throws JsonParsingException if the event type is not START_OBJECT or invalid format
   */
  public String readJSONObject() throws JsonParsingException
  {
    if (event != Event.START_OBJECT) {
      throw new JsonParsingException("event must be START_OBJECT");
    }
    StringBuilder sb = new StringBuilder("{");
    boolean       goDeeper = true;
    boolean       isFirstValue = true;
    do {
      switch (next()) {
        case START_OBJECT :
          // The event tested here is the START_OBJECT just returned, never KEY_NAME, so no comma
          // is added. A nested value always follows its key, and the comma was already written
          // before that key.
          if (event == Event.KEY_NAME) {
            if (isFirstValue) {
              isFirstValue = false;
            } else {
              sb.append(',');
            }
          }

          sb.append(readJSONObject());
          break;
        case START_ARRAY :
          if (event == Event.KEY_NAME) {
            if (isFirstValue) {
              isFirstValue = false;
            } else {
              sb.append(',');
            }
          }
          sb.append(readJSONArray());
          break;
        case END_OBJECT :
          sb.append('}');
          goDeeper = false;
          break;
        default :
          // Commas go only before keys; a scalar value follows its "key": directly, written by
          // readJSON.
          if (event == Event.KEY_NAME) {
            if (isFirstValue) {
              isFirstValue = false;
            } else {
              sb.append(',');
            }
          }
          readJSON(sb);
          break;
      }
    } while (goDeeper);
    return sb.toString();
  }

  /**
   * Closes resources of the parser .
   */
  @Override
  public void close()
  {
    // The buffers are dropped, so any further next() call fails. The reader is dropped but not
    // closed; its owner must close it.
    name = null;
    value = null;
    reader = null;
  }

  /**
   * Objects put each key on its own line, two spaces deeper per nesting level; arrays stay on one
   * line. Example: {"a":1,"b":[1,2]} becomes "{", then "  \"a\" : 1,", then "  \"b\" : [ 1, 2 ]",
   * then "}".
   */
  public static String writeValueAsIndentedString(String jsString) throws JsonParsingException {
    StringBuilder output = new StringBuilder((int)(1.2 * jsString.length()));	 
    Stack<Boolean> inArray = new Stack<Boolean>();
    // Indentation is cut from this fixed run of spaces, so count, which is two per open object,
    // must not exceed its length.
    String indent =                          "                                                  ";
    try (JsonParser jp = new JsonParser(new StringReader(jsString))) {
      // True once a value has been written at the current level; it decides whether a comma goes
      // before the next item, and whether a closing brace goes on its own line.
      boolean separator = false;
      int     count = 0;

      while (jp.hasNext()) {
        switch (jp.next()) {
          case START_OBJECT:
            // inArray is empty only before the top-level object opens. All later peeks run inside
            // it, so they never see an empty stack.
            if (!inArray.isEmpty() && inArray.peek() && separator) 
              output.append(", ");
            count += 2;
            output.append("{");
            separator = false;
            inArray.push(Boolean.FALSE);
            continue;
          case KEY_NAME:
            if (separator) 
              output.append(',');
            output.append("\n");
            output.append(indent, 0, count);
            output.append('\"').append(scapeJsonString(jp.getString())).append("\" : ");
            continue;
          case VALUE_STRING:
            if (inArray.peek() && separator) 
              output.append(", ");
            output.append('\"').append(scapeJsonString(jp.getString())).append('\"');
            separator = true;
            continue;
          case VALUE_NUMBER:
          case VALUE_TRUE:
          case VALUE_FALSE:
          case VALUE_NULL:
            if (inArray.peek() && separator) 
              output.append(", ");
            output.append(jp.getString());
            separator = true;
            continue;
          case END_OBJECT:
            count -= 2;
            // An object with no members is printed as "{ }". Otherwise the brace goes on a new
            // line at the outer indent.
            if (!separator)
              output.append(' ');
            else {
              output.append("\n");
              output.append(indent, 0, count);
            }
            output.append("}");
            separator = true;
            inArray.pop();
            continue;
          case START_ARRAY:
            if (inArray.peek() && separator) 
              output.append(", ");
            output.append("[ ");
            inArray.push(Boolean.TRUE);
            separator = false;
            continue;
          case END_ARRAY:
            // Gives "[ 1, 2 ]" for a filled array and "[ ]" for an empty one.
            if (separator)
              output.append(' ');
            output.append("]");
            inArray.pop();
            separator = true;
        }
      }
      return output.toString();
    }
  }

  private static CharSequence scapeJsonString(String st) {
    StringBuilder sb = new StringBuilder(st);
    for (int i = 0; i < sb.length(); i++) {
      switch (sb.charAt(i)) {
        case 8: // '\b' // 0x0008 backspace
          // Each replacement adds one char, so i is advanced past it to avoid re-escaping the
          // backslash.
          sb.replace(i, i+1, "\\b");
          i++;
          break;
        case 9: // '\t' // 0x0009 tab
          sb.replace(i, i+1, "\\t");
          i++;
          break;
        case 10: // '\n' // 0x000A line feed
          sb.replace(i, i+1, "\\n");
          i++;
          break;
        case 12: // '\f' // 0x000C form feed
          sb.replace(i, i+1, "\\f");
          i++;
          break;
        case 13:// '\r' // 0x000D carriage
          sb.replace(i, i+1, "\\r");
          i++;
          break;
        case '\"': // 0x22
          sb.replace(i, i+1, "\\\"");
          i++;
          break;
        case '\\': // 0x5C
          sb.replace(i, i+1, "\\\\");
          i++;
          break;
        default: // escape non-ASCII chars
          char ch = sb.charAt(i);
          if (ch >= 0x80) {
            sb.replace(i, i+1, "\\u"+String.format("%04X", Integer.valueOf(ch)));
            i += 5;
          }
          break;
      }
    }
    return sb;
  }

  /**
   * Returns the current location of the parser in the JSON data
   * @return JsonLocation current line and column
   */
  public JsonLocation getLocation()
  {
    return new JsonLocation(lineNumber, columnNumber);
  }

  /**
   * This class represents Location of the JSON entity in the JSON data
   */
  public static class JsonLocation
  {

    private final int lineNumber;
    private final int columnNumber;

    protected JsonLocation(int lineNumber, int columnNumber)
    {
      this.lineNumber = lineNumber;
      this.columnNumber = columnNumber;
    }

    /**
     * Returns Line Number of the JSON Entity in the JSON Data
     * @return int Line Number
     */
    public int getLineNumber()
    {
      return lineNumber;
    }

    /**
     * Returns Column Number of the JSON Entity in the JSON Data
     * @return int Column Number
     */
    public int getColumnNumber()
    {
      return columnNumber;
    }

    /**
     * Gives the string value of the location
     * @return String Location of the entity in the JSON Data
     */
    @Override
    public String toString()
    {
      return " at line no:" + lineNumber + ", column no:" + columnNumber;
    }
  }

  /**
   * An inner class, so the parser's line and column at the moment of construction are captured as
   * the error location.
   */
  public class JsonParsingException extends Exception
  {
    private static final long   serialVersionUID = 8195480277551995830L;
    private JsonLocation location;

    private JsonParsingException(String message)
    {
      super(message);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    private JsonParsingException(String message, Throwable cause)
    {
      super(message, cause);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    public JsonLocation getLocation()
    {
      return location;
    }

    @Override
    public String getMessage()
    {
      // Every message gets the same prefix and location, including end-of-input and I/O failures.
      return "Invalid character" + getLocation() + ". " + super.getMessage();
    }
  }

  public class JsonException extends RuntimeException
  {
    private static final long   serialVersionUID = 8195480277551995830L;
    private JsonLocation location;

    private JsonException(String message)
    {
      super(message);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    private JsonException(String message, Throwable cause)
    {
      super(message, cause);
      location = new JsonLocation(lineNumber, columnNumber);
    }

    public JsonLocation getLocation()
    {
      return location;
    }

    @Override
    public String getMessage()
    {
      return "Invalid character" + getLocation() + ". " + super.getMessage();
    }
  }
}
