package oracle.dbtools.common.util;

import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static methods that assist in manipulating primitive datatypes (eg.
 * {@code long}, {@code double} and so on), their literal representations and
 * java.lang classes (e.g., {@code Long}, {@code Double}, {@code Integer}). 
 */
public final class PrimitiveTypes 
{
  /**
   * Static helpers only; the private constructor prevents instances.
   */
  private PrimitiveTypes()
  {
  }

  /** 
   * Returns the java.lang class for the specified primitive datatype.
   * 
   * @param primitiveTypeName  primitive type name (e.g. "String" or
   *                 "java.lang.String"). May not be null.
   * 
   * @see #isPrimitive(Class) 
   * @see #isPrimitive(Object) 
   * 
   * @return java.lang class representation of primitive type parameter.
   *         Will never return null.
   * 
   * @throws IllegalArgumentException Thrown when type is not a 
   *      java.lang primitive type... or one of the following "convenience" 
   *      primitive types: Timestamp, BigDecimal or BigInteger.
   */
  public static Class<?> classOf( String primitiveTypeName )  
  {
    // Null is rejected with NullPointerException up front, not IllegalArgumentException.
    if( primitiveTypeName == null )
    {
      throw new NullPointerException( "primitiveType must not be null" );
    }
    Class<?> primitiveType = null;
    
    // At most one package prefix is stripped, so "java.lang.Long" and "Long" resolve alike.
    if( primitiveTypeName.startsWith( "java.lang." ))
    {
      primitiveTypeName = primitiveTypeName.substring( "java.lang.".length() );
    }
    else  
    if( primitiveTypeName.startsWith( "java.math." ))
    {
      primitiveTypeName = primitiveTypeName.substring( "java.math.".length() );
    }
    else  
    if( primitiveTypeName.startsWith( "java.sql." ))
    {
      primitiveTypeName = primitiveTypeName.substring( "java.sql.".length() );
    }
    // Primitive spellings map to wrapper classes: "int" returns Integer.class, never int.class.
    // Only String, Integer, Long, Boolean, Double, BigInteger, BigDecimal and Timestamp are
    // recognised.
    if( "String".equals( primitiveTypeName ) )
    {
      primitiveType = String.class;
    }
    else
    if( "Integer".equals( primitiveTypeName )  || "int".equals( primitiveTypeName ) )
    {
      primitiveType = Integer.class;
    }
    else
    if( "Long".equals( primitiveTypeName ) || 
        "long".equals( primitiveTypeName ) )
    {
      primitiveType = Long.class;
    }
    else
    if( "Boolean".equals( primitiveTypeName ) 
          || "boolean".equals( primitiveTypeName ) )
    {
      primitiveType = Boolean.class;
    }
    else
    if( "Double".equals( primitiveTypeName ) 
          || "double".equals( primitiveTypeName ) )
    {
      primitiveType = Double.class;
    }
    else
    if( "BigInteger".equals( primitiveTypeName ) )
    {
      primitiveType = BigInteger.class;
    }
    else
    if( "BigDecimal".equals( primitiveTypeName ) )
    {
      primitiveType = BigDecimal.class;
    }
    else
    if( "Timestamp".equals( primitiveTypeName ) )
    {
      primitiveType = Timestamp.class;
    }
    else
    {
      throw new IllegalArgumentException( 
          primitiveTypeName + " is not a supported primitive datatype" );
    }
    return primitiveType;
  }
  
  /**
   * Returns {@code true} if the specified parameter represents 
   * a numeric literal.<br>
   * 
   * Exponential and and floating-point values are considered 
   * valid numbers:</br></br>
   * <blockquote>
   * <pre> 
   * PrimitiveTypes.isNumeric( "NaN" ); // Not-a-number? Returns {@code true}
   * 
   * PrimitiveTypes.isNumeric( "-Infinity" ); // Negative infinity? Returns {@code true}
   * 
   * PrimitiveTypes.isNumeric( "Infinity" ); // Positive infinity? Returns {@code true}
   * 
   * PrimitiveTypes.isNumeric( "0.45678e2" ); // Exponential value? Returns {@code true}
   * </pre></blockquote>
   * 
   * @param numericLiteral numeric value as a String or CharSequence
   * 
   * @see #isNumeric(Class)
   * 
   * @return {@code true} if the specified String represents a numeric literal
   */
  public static boolean isNumeric( final CharSequence numericLiteral )
  {
    // Null and empty input are never numeric.
    if( NullOrEmpty.nullOrEmpty( numericLiteral ) )
    {
      return false;
    }
    // The pattern allows only a leading minus and needs a digit first, so "12", "-3.5" and
    // "0.45678e2" match while "+5" and ".5" do not.
    boolean isNumeric = NUMERIC.matcher( numericLiteral ).matches();
    if( ! isNumeric )
    {
      // Special values are compared exactly as Double.toString writes them, so "Infinity",
      // "-Infinity" and "NaN" pass but "nan" or "+Infinity" do not.
      final String s = numericLiteral.toString();
          isNumeric = 
             s.equals( POSITIVE_INFINITY ) 
          || s.equals( NEGATIVE_INFINITY )
          || s.equals( NOT_A_NUMBER );
    }
    return isNumeric;
  }
  
  /**
   * Returns true if the specified class reference represents a numeric primitive
   * type (byte, short, int, long, float, double ...) or a 
   * subclass of {@link Number}.
   * 
   * @param clazz  class reference. May not be null.
   * 
   * @see #isNumeric(CharSequence)
   * 
   * @return true if the specified class reference represents a numeric primitive
   * type (byte, short, int, long, float, double ...)
   */
  public static boolean isNumeric( final Class<?> clazz )
  {
    // Primitive class tokens are listed because they are not Number subclasses; wrappers and
    // BigDecimal match through Number. char is not numeric.
    return    int.class == clazz 
           || long.class == clazz 
           || double.class == clazz
           
           || Number.class.isAssignableFrom( clazz )
           || short.class == clazz
           || double.class == clazz
           || byte.class == clazz
           || float.class == clazz;
  }
  
  /**
   * Returns {@code true} if the class of the specified instance is one of the
   * supported primitive types (String, Long, Integer, Boolean, Double, 
   * Timestamp, BigDecimal, BigInteger or Character).
   * <br/>
   * This method will return {@code false} if the specified instance parameter
   * is {@code null}.
   * 
   * @param instance  primitive datatype or {@code null}
   * 
   * @return {@code true} if the specified Object represents a primitive
   * datatype
   */
  public static boolean isPrimitive( final Object instance )
  {
    if( instance == null )
    {
      return false;
    }
    final Class<?> type = instance.getClass();
    return isPrimitive( type );
  }
  
  /**
   * Returns true if the specified class reference is one of the supported
   * primitive types (String, Long, Integer, Boolean, Double, Timestamp, 
   * BigDecimal, BigInteger or Character).
   * 
   * @param type  class reference. May not be null.
   * 
   * @return true if the specified class represents a primitive
   * datatype
   */
  public static boolean isPrimitive( final Class<?> type )
  {
    // Membership is by exact class: primitive tokens such as int.class, and subclasses of the
    // listed types, give false.
    return PRIMITIVE_TYPES.contains( type );
  }
  
  /**
   * Replacement for {@link Boolean#toString(boolean)} that is null-safe.
   * If supplied parameter is null, the return value will be null.
   * 
   * @param b possibly null Boolean
   * 
   * @return String representation of boolean value OR null
   */
  public static String string(final Boolean b){
	  if (b == null) {
		  return null;
	  }
	  return b.booleanValue() ? "true" : "false";
  }
  /**
   * Null-safe String representation of the received value. </br></br>
   * 
   * In general, the string value is the result of calling {@code value.toString()}
   * 
   * @param value any object
   * 
   * @return null or string representation of the specified value
   */
  public static String string( final Object value )
  {
    if( value == null )
    {
      return null;
    }
    // Booleans route through the Boolean overload, which yields "true" or "false".
    if( value instanceof Boolean )
    {
    	return string((Boolean) value);
    }
    return value.toString();
  }
  /**
   * Convenience method that invokes {@link #valueOf(CharSequence, Class, boolean)} 
   * passing in {@code false} as the value for the truncateOnOverflow parameter. For 
   * example, the following example will throw an IllegalArgumentException because 
   * 999999 cannot be converted to a short datatype.
   * <pre>
   *       Object x = PrimitiveTypes.valueOf( "999999", Short.class ); // throws IllegalArgumentException
   * </pre>
   * 
   * @param value literal value. May be null or empty
   * @param clazz target datatype. May not be null 
   * 
   * @return converted literal or null
   * @throws IllegalArgumentException when the supplied literal cannot be converted to 
   * the specified type. Or when clazz does not represent a primitive type or a
   * primitve wrapper from java.lang.
   * @throws NullPointerException When clazz is null
   */
  public static <T> T valueOf( final CharSequence value, final Class<T> clazz )
  {
    return valueOf( value, clazz, false );
  }
  
  /**
   * Converts the supplied CharSequence (or String) literal to an instance of 
   * the specified datatype.<br>
   * Values that already are instances of the target datatype are returned
   * unchanged.
   * <p>
   * If truncateOnOverflow is {@code true} and the literal is larger than the
   * maximum value of an int or long target datatype, then the target value 
   * will be set to Integer.MAX_VALUE or Long.MAX_VALUE. Otherwise an overflow
   * raises an IllegalArgumentException.
   * <p>
   * A null source value returns a null target value, unless the target 
   * datatype is a primitive literal type such as {@code int}.
   * 
   * @param value literal value 
   * @param type target datatype
   * @param truncateOnOverflow If value is larger than the maximum of an int or 
   * long target datatype and this setting is {@code true}, then the target value 
   * will be set to the MAX value for the target type.
   * @return converted literal or null
   * @throws IllegalArgumentException when the supplied literal cannot be converted to 
   * the specified type. Or when type is not a supported target datatype.
   * @throws IllegalArgumentException Raised when null is passed in as value and
   * the target datatype is a primitive literal type
   */
  @SuppressWarnings("unchecked")
  public static <T> T valueOf( final CharSequence value, 
                               final Class<T> type, 
                               final boolean truncateOnOverflow )
  {
    // Checked first so that null for a primitive target such as int throws instead of returning a
    // null that callers would unbox.
    literalValueMustNotBeNull( value, type );

    Object data = null;
    if( value != null )
    {
      // Instances of the target type, e.g. a StringBuilder requested as CharSequence, are returned
      // as is.
      if( isAssignable( value, type ) )
      {
        // The source value is an instance of the target datatype
        data = value;
      }
      else
      {
        // The source value is not same as the
        // target datatype. Convert as appropriate
        final String literal = value.toString();
        if( String.class == type )
        {
          data = literal;
        }
        else
        {
          if( isNumeric( type ) )
          {
            data = valueOfNumber( literal, type, truncateOnOverflow );
          }
          else
          if( Boolean.class == type || boolean.class == type )
          {
            // Boolean.valueOf never throws: any text other than "true", in any case, gives false.
            data = Boolean.valueOf( literal );
          }

          else
          if( Timestamp.class == type )
          {
            // Derive Timestamp value from literal
            data = Timestamps.toTimestamp( literal );
          }
          else
          if( Reader.class == type )
          {
            // Convert literal to a stream? EG: CLOB text
            data = new StringReader( literal );
          }
          else
          {
            // The specified target type is not supported
            throw new IllegalArgumentException( 
                type + " is not a supported primitive datatype" );
          }
        }
      }
    }
    // Every supported conversion leaves data non-null, so null here for a non-null value makes
    // cast throw.
    return cast( value, data, type );
  }


  /*
   * Converts the supplied literal to the specified {@link Number} subclass.
   */
  private static <T> Object valueOfNumber( final String literal,
                                           final Class<T> targetType,
                                           final boolean truncateOnOverflow )
  {
    Object data = null;
    if ( Double.class == targetType || double.class == targetType )
    {
      data = Double.valueOf( literal );
    }
    else
    {
      try
      {
        // A malformed literal makes this constructor throw NumberFormatException, itself an
        // IllegalArgumentException; Double.valueOf above behaves the same.
        final BigDecimal n = new BigDecimal( literal );
        // With truncateOnOverflow, int and long targets clamp only above MAX_VALUE: "3000000000"
        // to int gives 2147483647, while a value below MIN_VALUE or an in-range fraction such as
        // "2.5" still throws. Clamping is tested before exactness, so "3000000000.5" also clamps.
        if ( BigDecimal.class == targetType)
        {
          data = n;
        }
        else
        if ( BigInteger.class == targetType )
        {
          // Will throw exception if literal is fractional
          // eg: "1.234"
          data = n.toBigIntegerExact();
       
        } 
        else
        if ( Integer.class == targetType || int.class == targetType)
        {
          // Will throw exception if literal is fractional
          // or overflows
          data = truncateOnOverflow && n.compareTo( new BigDecimal( Integer.MAX_VALUE ) ) == 1 ? 
                   Integer.MAX_VALUE : n.intValueExact();
        }
        else
        if ( Long.class == targetType || 
              long.class == targetType)
        {
          // Will throw exception if literal is fractional
          // or overflows
          data = truncateOnOverflow && n.compareTo( new BigDecimal( Long.MAX_VALUE ) ) == 1 ? 
                   Long.MAX_VALUE : n.longValueExact();
        }
      }
      catch( final ArithmeticException ex )
      {
        // Exactness and range failures from the BigDecimal conversions leave as
        // IllegalArgumentException wrapping the cause.
        throw new IllegalArgumentException( ex );
      }
    }
    // Float, Short and Byte targets match none of the branches, so data stays null and the
    // caller's cast raises IllegalArgumentException.
    return data;
  }

  /**
   * Converts the specified Number to an instance of the specified target datatype.
   * <p>
   * Values that already are instances of the target datatype are returned
   * unchanged. A BigDecimal source is converted exactly to integral target
   * datatypes, so fractional or out-of-range values raise an 
   * IllegalArgumentException. A BigInteger source is range checked for 
   * integral target datatypes. Other Number sources are narrowed using the 
   * usual Java primitive conversions.
   * <p>
   * For example, the following method call will throw an IllegalArgumentException 
   * because 99.99999 has a fractional component that cannot be represented by an 
   * integer datatype.
   * <pre>
   *       BigDecimal n = BigDecimal.valueOf( 99.99999 );
   *       
   *       Integer i = PrimitiveTypes.valueOf( n, Integer.class ); // Throws IllegalArgumentException
   * </pre>
   * <p>
   * A null source value returns a null target value, unless the target 
   * datatype is a primitive literal type such as {@code int}.
   * 
   * @param n number
   * @param type target numeric datatype. May not be null.
   * 
   * @return converted Number or null.
   * @throws IllegalArgumentException Raised when the number cannot be converted
   * to the target datatype AND when null is passed in for a primitive literal type
   * @throws NullPointerException When {@code type} is null
   */
  public static <T> T valueOf( final Number n, final Class<T> type )
  {
    // As with literals, null for a primitive target throws here rather than returning null.
    literalValueMustNotBeNull( n, type );

    Object data = null;
    if( n != null )
    {
      if( isAssignable( n, type ) )
      {
        // The source value is an instance of the target
        // datatype. Simply return the source value
        data = n; 
      }
      else
      {
        try
        {
          // Target checks for BigDecimal, BigInteger and text come before source checks, so these
          // targets accept any Number source.
          if( BigDecimal.class == type )
          {
            data = toBigDecimal( n );
          }
          else 
          if( BigInteger.class == type )
          {
            data = toBigInteger( n );
          }
          else
          if( String.class == type || CharSequence.class == type )
          {
            data = n.toString();
          }
          else
          if( n instanceof BigDecimal )
          {
            // BigDecimal sources convert exactly: 99.99999 to Integer throws ArithmeticException,
            // which is rethrown as IllegalArgumentException.
            data = valueOfBigDecimal( (BigDecimal) n, type );
          }
          else
          if( n instanceof BigInteger )
          {
            // BigInteger sources have no fraction, so only their range is checked.
            data = valueOfBigInteger( (BigInteger) n, type );
          }
          else
          {
            // Other numberic datatype
            data = valueOfNumber( n, type );
          }
        }
        catch( final ArithmeticException ex )
        {
          // Value cannot be coerced to target type
          throw new IllegalArgumentException( ex );
        }
      }
    }
    return cast( n, data, type );
  }

  /*
   * Coerce source data to the specified primitive numeric target type.
   * 
   * Java primitive numeric types will overflow when they exceed MIN_VALUE or
   * MAX_VALUE. 
   */
  private static <T> Object valueOfNumber( final Number data, 
                                           final Class<T> type )
  {
    Object value = null;
    if ( Double.class == type || double.class == type )
    {
      // Double might over- or underflow but never throws exception?
      value = data.doubleValue();
    }
    else 
    if ( Float.class == type || float.class == type )
    {
      // Float might over- or underflow but never throws exception?
      value = data.floatValue();
    }
    else 
    if ( Integer.class == type || int.class == type )
    {
      // Narrowing keeps the low-order bits: Long 3000000000 becomes int -1294967296, and a Double
      // 3.9 becomes 3.
      value = data.intValue();
    }
    else 
    if ( Long.class == type || long.class == type )
    {
      value = data.longValue();
    }
    else 
    if ( Short.class == type || short.class == type )
    {
      value = data.shortValue();
    }
    else 
    if ( Byte.class == type || byte.class == type )
    {
      value = data.byteValue();
    }
    // Targets outside these six types return null, which cast turns into IllegalArgumentException.
    return value;
  }

  /*
   * Coerce source data to the specified primitive numeric target type.
   * 
   * Integral target types are converted exactly. 
   */
  private static <T> Object valueOfBigDecimal( final BigDecimal data, 
                                               final Class<T> type )
  {
    Object value = null;
    if ( Double.class == type || double.class == type )
    {
      value = data.doubleValue();
    }
    else 
    if ( Float.class == type || float.class == type )
    {
      value = data.floatValue();
    }
    else 
    if ( Integer.class == type || int.class == type )
    {
      // The Exact methods throw ArithmeticException on a fraction or overflow, e.g. 2.5 or 1E10 to
      // int.
      value = data.intValueExact();
    }
    else 
    if ( Long.class == type || long.class == type )
    {
      value = data.longValueExact();
    }
    else 
    if ( Short.class == type || short.class == type )
    {
      value = data.shortValueExact();
    }
    else 
    if ( Byte.class == type || byte.class == type )
    {
      value = data.byteValueExact();
    }
    return value;
  }

  /*
   * Coerce source data to the specified primitive numeric target type.
   * 
   * Integral target types are range checked. 
   */
  private static <T> Object valueOfBigInteger( final BigInteger data, 
                                               final Class<T> type )
  {
    Object value = null;
    if ( Double.class == type || double.class == type )
    {
      value = data.doubleValue();
    }
    else 
    if ( Float.class == type || float.class == type )
    {
      value = data.floatValue();
    }
    else 
    if ( Integer.class == type || int.class == type )
    {
      // Range is checked first because BigInteger.intValue keeps only the low 32 bits without
      // complaint.
      rangeCheck( data, MIN_INT, MAX_INT );
      value = data.intValue();
    }
    else 
    if ( Long.class == type || long.class == type )
    {
      rangeCheck( data, MIN_LONG, MAX_LONG );
      value = data.longValue();
    }
    else 
    if ( Short.class == type || short.class == type )
    {
      rangeCheck( data, MIN_SHORT, MAX_SHORT );
      value = data.shortValue();
    }
    else 
    if ( Byte.class == type || byte.class == type )
    {
      rangeCheck( data, MIN_BYTE, MAX_BYTE );
      value = data.byteValue();
    }
    return value;
  }


  private static void rangeCheck( final BigInteger data, 
                                  final BigInteger min, 
                                  final BigInteger max )
  {
    // Bounds are inclusive: 2147483647 passes for int, 2147483648 fails.
    if( data.compareTo( max ) > 0 || 
        data.compareTo( min ) < 0 )
    {
      throw new IllegalArgumentException("Value falls outside range for type");
    }
  }
  
  /**
   * Converts the supplied value to an instance of the specified datatype.<br>
   * For example, the following code snippet returns {@code "true"}.
   * <pre>
   *       Object x = PrimitiveTypes.valueOf( <b>true</b>, String.class );
   * </pre>
   * <p>
   * If the value is not of the correct target type a conversion operation 
   * will be performed, based on whether the value is a CharSequence, a Number,
   * a Date or a Boolean.
   * <p>
   * A null source value returns a null target value, unless the target 
   * datatype is a primitive literal type such as {@code int}.
   * 
   * @param value any datatype 
   * @param type  datatype. May not be null.
   * 
   * @return converted value or null.
   * @throws IllegalArgumentException when the supplied value cannot be converted to 
   * the specified type, when the value's type is not supported, or when null is 
   * passed in for a primitive literal type.
   * @throws NullPointerException When {@code type} is null
   */
  public static <T> T valueOf( final Object value, final Class<T> type )
  {
    literalValueMustNotBeNull( value, type );
    
    Object data = null;
    if( value != null )
    {
      // Dispatch is by source type; CharSequence is tried before Number, so text always takes the
      // literal parsing path. Other sources, such as Character, throw unless already assignable.
      if( isAssignable( value, type ) )
      {
        data = value; // No conversion required
      }
      else
      if( value instanceof CharSequence )
      {
        // Derive required type from a String?
        data = valueOf( value.toString(), type );
      }
      else 
      if( value instanceof Number )
      {
        // Coerce required type from another numeric type?
        data = valueOf( (Number) value, type );
      }
      else 
      if( value instanceof Date )
      {
        // Coerce required type from an Oracle or JDBC Date?
        data = valueOf( (Date) value, type );
      }
      else 
      if( value instanceof Boolean )
      {
        // Coerce required type from a Boolean?
        data = valueOfBoolean( value, type );
      }
      else
      {
        // Unsupported target type
        throw new IllegalArgumentException( 
            type + " is not a supported primitive datatype" );
      }
    }
    return cast( value, data, type );
  }


  /**
   * Converts the specified Date to an instance of the specified target datatype.<br>
   * <p>
   * Long targets receive the time in milliseconds; String and CharSequence 
   * targets receive the value formatted by {@link Timestamps}.
   * <p>
   * A null source value returns a null target value, unless the target 
   * datatype is a primitive literal type such as {@code long}.
   * 
   * @param value literal
   * @param type  target datatype. May not be null.
   * 
   * @return converted literal or null.
   * @throws IllegalArgumentException Raised when the date cannot be converted to
   * the target datatype AND when null is passed in for a primitive literal type
   * @throws NullPointerException When {@code type} is null
   */
  public static <T> T valueOf( final Date value, final Class<T> type )
  {
    literalValueMustNotBeNull( value, type );

    Object data = null;
    if( value != null )
    {
      if( isAssignable( value, type ) )
      {
        // The specified value is an instance
        // of the target datatype. Simply
        // return the literal value
        data = value; 
      }
      else
      {
        // Long targets get epoch milliseconds from getTime.
        if( Long.class == type || long.class == type )
        {
          // Datatypes are not identical. Coerce
          data = value.getTime();
        }
        else
        if( String.class == type || CharSequence.class == type )
        {
          // Timestamps use their own overload; other Dates are formatted from their millisecond
          // value. Any other target leaves data null, so cast throws.
          data = value instanceof Timestamp ? 
                    Timestamps.toString( (Timestamp) value ) : 
                    Timestamps.toString( value.getTime() );
        }
      }
    }
    return cast( value, data, type );
  }
  
  /*
   * Converts a null-safe cast of the supplied parameter to the 
   * type specified by the target class. This method should only
   * be used when converting primitive datatypes and literals.
   */
  @SuppressWarnings("unchecked")
  private static <T> T cast( final Object value, 
                             final Object converted, 
                             final Class<T> target )
  {
    // A null result from a non-null source means no conversion applied; a null source passes
    // through as null.
    if( value != null && converted == null )
    {
      throw new IllegalArgumentException(
          "Cannot convert from: " + value.getClass() + 
          " to: " + target );
    }
    return (T) converted;
  }
  
  
  private static <T> boolean isAssignable( final Object source, 
                                           final Class<T> target )
  {
    // Matches the target or any supertype of the source class; a null source is never assignable.
    return source != null && 
           target.isAssignableFrom( source.getClass() );
  }
  
  /*
   * Secondary null check performed. Sometimes the presence
   * of a null source data parameter may be valid. For example,
   * data should not be null when converting to an int value
   */
  private static void literalValueMustNotBeNull(final Object data, 
                                                final Class<?> type)
  {
    // Only primitive tokens are refused; wrapper targets such as Integer accept null and yield
    // null.
    if( data == null && LITERAL_TYPES.contains( type ))
    {
      throw new IllegalArgumentException(
          "Cannot cast a null value to: " + type );
    }
  }
  

  /*
   * Converts the received Object to a BigDecimal.<br/>
   * 
   * A BigInteger parameter will always succeed because 
   * because a BigDecimal is capable of storing values
   * that are larger than Long.MAX_VALUE.<br/>
   * 
   * Integral numeric parameters use BigDecimal.valueOf(long).<br/>
   * 
   * A fall back of using BigDecimal.valueOf(double) 
   * will be executed if the incoming parameter is not
   * representable as a long-- for example, a Double.
   */
  private static Object toBigDecimal( final Number data )
  {
    Object d = null;
    if ( data instanceof BigInteger )
    {
      // BigInteger converts without loss at any magnitude.
      d = new BigDecimal( (BigInteger) data );
    }
    else
    if ( data instanceof BigDecimal )
    {
      d = data;
    }
    else
    {
      // Integral wrappers go through long, avoiding any rounding through double.
      final BigDecimal maybeLong = representableAsLong( data );
      
      final double asDouble = data.doubleValue();
      if( maybeLong == null )
      {
        // Other Numbers go through double and BigDecimal.valueOf, which uses Double.toString: a
        // Float 0.1f becomes 0.10000000149011612, a Double 0.1 becomes 0.1.
        d = BigDecimal.valueOf( asDouble );
      }
      else
      {
        d = maybeLong;
      }
    }
    return d;
  }

  /*
   * Return a BigDecimal instance if the specified Number is 
   * representable as a long. Otherwise returns null.
   */
  private static BigDecimal representableAsLong( final Number data )
  {
    // Only these four wrapper classes count; other Number types, even integral ones, take the
    // double path.
    return data instanceof Long || 
           data instanceof Integer || 
           data instanceof Short || 
           data instanceof Byte ? 
             BigDecimal.valueOf( data.longValue()) : null; 
  }

  /**
   * Converts the received Object to a BigInteger.<br/>
   * 
   * A BigDecimal parameter is converted exactly; a fractional
   * value raises an ArithmeticException.
   * <p></p>
   * Any other incoming numeric parameter will use the
   * BigInteger.valueOf(long) factory method.
   */
  private static Object toBigInteger( final Number data )
  {
    Object d = null;
    if ( data instanceof BigDecimal )
    {
      d = ((BigDecimal) data).toBigIntegerExact();
    }
    else
    {
      // Non-BigDecimal sources pass through longValue, which truncates: Double 2.7 gives 2, and
      // doubles beyond the long range saturate at Long.MAX_VALUE or Long.MIN_VALUE.
      d = BigInteger.valueOf( data.longValue() );
    }
    return d;
  }
  
  /*
   * Coerce source data to the specified primitive datatype.
   */
  private static <T> Object valueOfBoolean( final Object data, final Class<T> type )
  {
    Object value = null;
    if ( Boolean.class == type || boolean.class == type )
    {
      // Returned as is; boxing covers boolean targets.
      value = data;
    }
    else 
    if ( String.class == type || CharSequence.class == type )
    {
      // Boolean is represented as "true" or "false"
      value = Boolean.toString( (Boolean) data );
    }
    else
    {
      // Unsupported target type
      throw new IllegalArgumentException(
          type + " is not a supported primitive datatype" );
    }
    return value;
  }
  
  /**
   * Primitive class tokens that cannot hold null; consulted by literalValueMustNotBeNull.
   */
  private static final List<Class<?>> LITERAL_TYPES = 
      Arrays.asList( long.class, 
                     double.class, 
                     boolean.class, 
                     int.class,
                     byte.class,
                     short.class,
                     float.class,
                     char.class );
 
  /**
   * Inclusive bounds for rangeCheck, one pair per integral target.
   */
  private static final BigInteger MAX_LONG = BigInteger.valueOf( Long.MAX_VALUE );
  private static final BigInteger MIN_LONG = BigInteger.valueOf( Long.MIN_VALUE );
  private static final BigInteger MAX_INT = BigInteger.valueOf( Integer.MAX_VALUE );
  private static final BigInteger MIN_INT = BigInteger.valueOf( Integer.MIN_VALUE );
  private static final BigInteger MAX_SHORT = BigInteger.valueOf( Short.MAX_VALUE );
  private static final BigInteger MIN_SHORT = BigInteger.valueOf( Short.MIN_VALUE );
  private static final BigInteger MAX_BYTE = BigInteger.valueOf( Byte.MAX_VALUE );
  private static final BigInteger MIN_BYTE = BigInteger.valueOf( Byte.MIN_VALUE );

  /** String representation of -Infinity */
  private static final String NEGATIVE_INFINITY = Double.toString( Double.NEGATIVE_INFINITY ); 
  
  /** String representation of NaN */
  private static final String NOT_A_NUMBER = Double.toString( Double.NaN ); 
  
  /** Pattern matcher for numeric values. Includes double, float, exponents */
  private static final Pattern NUMERIC = Pattern.compile( "^-?[0-9]+(\\.?[0-9]*)?([eE][-+]?[0-9]*)?" + "$" ); 
  
  /** String representation of positive Infinity */
  private static final String POSITIVE_INFINITY = Double.toString( Double.POSITIVE_INFINITY ); 
  
  private static final List<Class<?>> PRIMITIVE_TYPES = 
      Arrays.asList( String.class, 
                     Long.class,
                     Integer.class,
                     Boolean.class,
                     Double.class,
                     Timestamp.class,
                     BigDecimal.class,
                     BigInteger.class,
                     Character.class );
}
