package oracle.ml.oson;

import jakarta.json.JsonException;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.BitSet;
import java.util.Set;

import oracle.jdbc.driver.json.binary.OsonParserImpl;
import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.Message;
import oracle.json.util.ByteArray;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinary;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinarySubType;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonDocumentReader;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

public class BsonOsonCodecFactory extends DocumentCodecFactory
{
  /**
   * The static writers use these because they have no codec and so no keySteps of their own.
   */
  private static String ID_FIELD = "_id";
  private static String[] ID_STEPS = 
  {
    ID_FIELD 
  };
  /**
   * Byte sizes of an ObjectId and a UUID. The matching hex strings are twice as long.
   */
  private static final int OID_BYTES = 12;
  private static final int UUID_BYTES = 16;
  private final OracleJsonFactory osonFactory = new OracleJsonFactory();
  
  public BsonOsonCodecFactory()
  {
    super();
  }

  public BsonOsonCodecFactory(JsonFactoryProvider factoryProvider)
  {
    super(factoryProvider);
  }
  
  public DocumentCodec getCodec()
  {
    if (this.factoryProvider == null)
      setFactoryProvider(new JsonFactoryProvider());
    
    // Each call returns a new codec because a codec keeps state for one document (doc, image,
    // text, bsonKey).
    return new BsonOsonDocumentCodec(this.factoryProvider, osonFactory);
  }
  /**
   * Codec converting between BsonDocument, OSON images and JSON text.
   * - Converter instances are not thread-safe, so
   * - For now we create a new converter instance per call.
   * Object models supported include
   * - byte[]                OSON image
   * - String                JSON (text)
   * - byte[]                JSON (Unicode)
   * - BsonDocument          BSON document
   * 
   * BsonOsonDocumentCodec may contain all or none of the object models.
   * Lazy recalculation of state is adopted.
   * 
   * We don't directly support document element extraction; in all cases we only deal with doc or image.
   */
  public class BsonOsonDocumentCodec 
    extends  DocumentCodec<BsonDocument>
  {
    private final OracleJsonFactory osonFactory;
    /**
     * A typed key value to inject. It takes precedence over the string key and is cleared after
     * each conversion to OSON.
     */
    private BsonValue bsonKey;

    BsonOsonDocumentCodec(JsonFactoryProvider jprovider, OracleJsonFactory osonfactory)
    {
      super(jprovider);
      this.osonFactory = osonfactory;
      // The key path is fixed to "_id", and setKeyPath always throws.
      this.keySteps = new String[] { ID_FIELD };
    }
    
    public void setBsonKey(BsonValue newkey)
    {
      this.bsonKey = newkey;
    }

    /**
     * loadImage
     * image cannot be used to import element values into current oson image, so loading
     * image always results in doc being set to null.
     */
    @Override
    public void loadImage(byte[] docImage)
    {
      // Reset first so no cached doc or text can disagree with the new image.
      reset();
      this.image = docImage;
    }
    
    public void setKeyPath(String[] keySteps)
    {
      throw makeException(Message.EX_OPER_NOT_ALLOWED, "setKeyPath", "BSON");
    }

    @Override
    public BsonDocument getDocument()
    {
      if (doc != null)
      {
        if (this.rekeyingCheck() == false)
          // no need to localize keySteps and newKey
          return (BsonDocument)doc;

        // use image for rekeying
        if (this.image == null)
          this.image = getImage();

        doc = null;
      }

      if (doc == null)
      {
        if (image != null)
        {
           // use image for rekeying
          this.doc = osonToBson(image);
        }
        else
        {
          // see if we can materialize from jsonText
          doc = this.docFromJson();
          // A doc parsed from text has not been rekeyed yet. The recursive call takes the branch
          // above and converts through the image.
          if (this.rekeyingCheck())
            doc = this.getDocument();
        }
      }
      
      return (BsonDocument)doc;
    }

    @Override
    /**
     * OSON image generation from BsonDocument.
     * 
     */
    public byte[] getImage()
    {
      if (this.image != null)
      {
        if (this.rekeyingCheck() == false)
          // no need to localize keySteps and newKey
          return this.image;

        // use doc for rekeying
        if (this.doc == null)
          this.doc = getDocument();

        this.image = null;
      }

      if (this.image == null)
      {
        // An image is only built from a BsonDocument, so text is parsed into one first.
        if (this.doc == null)
          this.doc = this.docFromJson();

        if (this.doc != null)
          this.image = this.bsonToOson((BsonDocument)doc);
        else
          this.rekeyingClear();
      }

      return this.image;
    }

    @Override
    public String getString()
    {
      // Text is produced when neither text form is cached, or when a pending key must be put in
      // first (getDocument applies it; the old Unicode form is dropped). The superclass then
      // returns or converts it.
      if ((jsonText == null && jsonUnicode == null) || this.rekeyingCheck())
      {
        doc = getDocument();

        jsonText = docToJson();
        jsonUnicode = null;
      }

      return super.getString();
    }

    @Override
    public byte[] getUnicode()
    {
      if ((jsonText == null && jsonUnicode == null) || this.rekeyingCheck())
      {
        doc = getDocument();

        jsonText = docToJson();
        jsonUnicode = null;
      }

      return super.getUnicode();
    }
    
    /**
     * 
     * @return Object representing the document in the requested class
     */
    @Override
    public Object getDocument(Class clazz) throws JsonException
    {
      if (clazz.isAssignableFrom(BsonDocument.class))
        return getDocument();
      
      if (clazz.isAssignableFrom(OracleJsonValue.class))
      {
        // getImage may build the image. The result stays cached on the codec.
        this.image = this.getImage();
        if (image != null)
          return osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
      }
      else if (clazz.isAssignableFrom(JsonValue.class))
      {
        this.image = this.getImage();
        if (image != null)
        {
          OracleJsonValue odoc = osonFactory.createJsonBinaryValue(ByteBuffer.wrap(image));
          // The OSON value is exposed through the jakarta.json API.
          return odoc.wrap(JsonValue.class);
        }
      }
      
      // Other classes, or the case where no image can be produced, are left to the superclass.
      return super.getDocument(clazz);
    }
    
    byte[] bsonToOson(BsonDocument doc)
      throws JsonException
    {
      // Rekeying is applied here, so the image becomes the only representation. The text and the
      // doc are dropped because they may no longer match it. bsonKey is cleared so it applies to
      // one conversion only.
      this.image = bsonToOson(this.newKey, doc, this.removeKey);
      // clear any jsonText encoding information of previous doc, if 
      // document was materialized from jsonText.
      jsonText = null;
      jsonUnicode = null;
      this.doc = null;
      this.rekeyingClear();
      this.bsonKey = null;
      return this.image;
    }
    
    BsonDocument osonToBson(byte[] osonImage)
      throws JsonException
    {
      // The document decoded from the image becomes the only representation, and the text and
      // image are dropped.
      this.doc = osonToBsonDocument(osonImage, newKey);
      // clear any jsonText encoding information of previous doc, if 
      // document was materialized from jsonText and image was generated
      // directly from doc (to avoid materializing it as jsonText).
      jsonText = null;
      jsonUnicode = null;
      this.image = null;
      this.rekeyingClear();
      return (BsonDocument)doc;
    }
    
    BsonDocument docFromJson()
    {
      this.jsonText = super.getString();
      if (jsonText == null)
        return null;
      
      return BsonDocument.parse(jsonText);
    }
    
    String docToJson()
    {
      if (doc == null)
        return null;
      
      // Extended mode keeps BSON types such as ObjectId, dates and Decimal128 in the text, so
      // BsonDocument.parse can restore them.
      return ((BsonDocument)doc).toJson(JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build());
    }
    
    private byte[] bsonToOson(ByteBuffer byteBuffer)
        throws JsonException
    {
      // This conversion neither injects nor removes a key.
      BsonBinaryReader bsonReader = new BsonBinaryReader(byteBuffer);
      byte[] osonImage = bsonToOson(null, bsonReader, false);
      bsonReader.close();
      return osonImage;
    }

    /**
     * Serializes a BSON document, including all nested documents and arrays,
     * into an OSON image.
     * 
     * @param injectKey key value to write when the document has no key or the key is removed
     * @param doc BSON document to convert
     * @param removeKey whether an existing top level key is dropped
     * @return the OSON image
     * @throws JsonException
     */
    public byte[] bsonToOson(String injectKey, BsonDocument doc, boolean removeKey)
        throws JsonException
    {
      BsonDocumentReader bsonReader = new BsonDocumentReader(doc);
      byte[] osonImage = this.bsonToOson(injectKey, bsonReader, removeKey);
      bsonReader.close();
      return osonImage;
    }
    
    /**
     * This writes a BsonValue given as a key, recursing into documents. A null key writes the
     * value alone. Types other than those listed are rejected.
     */
    private void writeKey(OracleJsonGenerator generator, String injectKey, String key, BsonValue bVal)
    {
      if (key != null)
        // write key-name if present.
        generator.writeKey(key);

      BsonType btype = bVal.getBsonType();
      switch (btype)
      {
        case DOCUMENT:
          BsonDocument bKeyDoc = bVal.asDocument();
          Set<String> kSet = bKeyDoc.keySet();
          generator.writeStartObject();
          // declare each key
          for (String myKey : kSet)
            writeKey(generator, injectKey, myKey, bKeyDoc.get(myKey));
          
          generator.writeEnd();
          break;
          
        case STRING:
          generator.write(bVal.asString().getValue());
          break;

        case INT32:
          generator.write(bVal.asInt32().getValue());
          break;

        case DECIMAL128:
          // BigDecimal conversion fails for NaN and the infinities, and only then is the double
          // path taken.
          try {
            BigDecimal decval = BsonOsonCodecFactory.valueToDecimal(bVal.asDecimal128().getValue());
            generator.write(decval);
          } catch (ArithmeticException exp) {
            generator.write(bVal.asDouble().getValue());
          }
          break;

        case DOUBLE:
          generator.write(bVal.asDouble().getValue());
          break;

        case INT64:
          generator.write(bVal.asInt64().getValue());
          break;

        case OBJECT_ID:
          generator.writeId(bVal.asObjectId().getValue().toByteArray());
          break;

        case BINARY:
          generator.write(bVal.asBinary().getData());
          break;

        case DATE_TIME:
          writeDateTime(generator, bVal.asDateTime().getValue());
          break;
          
        case BOOLEAN:
          generator.write(bVal.asBoolean().getValue());
          break;
          
        default:
          throw makeException(MongoMessage.RR_INVALID_TYPE, key, btype.toString());
      }
    }
    
    public byte[] bsonToOson(String injectKey, BsonReader bsonReader, boolean removeKey)
      throws JsonException
    {
      // The buffer is reset before use and again after copying, so bytes from a previous image
      // never end up in the next one.
      ByteArrayOutputStream out = getBAOS();
      out.reset();
      
      OracleJsonGenerator generator = osonFactory.createJsonBinaryGenerator(out);

      // state of the iterative walk over the BSON reader events
      boolean atEndOfDocument = false;
      // There is one bit per depth, set while the container at that depth is an array. The bit is
      // cleared on entering a document, because an earlier sibling array at the same depth may
      // have left it set.
      BitSet inArray = new BitSet();
      boolean foundKey = false;
      int depth = 0; // depth 0 is outside the root document, depth 1 is its top level, etc..
      while (!atEndOfDocument) {
        BsonType type = bsonReader.readBsonType();
        // write field names for object members, but not for array elements or container ends.
        if (depth > 0 && !inArray.get(depth) && type != BsonType.END_OF_DOCUMENT)
        {
          String key = bsonReader.readName();
          // Only the top level key counts. An "_id" inside a nested document is copied like any
          // other field.
          if (key.equals(this.keySteps[0]) && (depth == 1))
          {
            foundKey = true;
            // when the key is removed, skip its existing value.
            if (removeKey)
            {
              // The type has already been read, so skipping the value and continuing moves
              // straight on to the next field.
              bsonReader.skipValue();
              continue;
            }
          }
          
          generator.writeKey(key);
        }
        
        switch (type)
        {
        case DOCUMENT:
          bsonReader.readStartDocument();
          generator.writeStartObject();
          inArray.clear(++depth);
          break;

        case ARRAY:
          bsonReader.readStartArray();
          generator.writeStartArray();
          inArray.set(++depth);
          break;

        case STRING:
          String stringVal = bsonReader.readString();
          generator.write(stringVal);
          break;

        case INT32:
          int int32Val = bsonReader.readInt32();
          generator.write(int32Val);
          break;

        case DECIMAL128:
          Decimal128 decimal128Val = bsonReader.readDecimal128();
          try
          {
            BigDecimal decval = BsonOsonCodecFactory.valueToDecimal(decimal128Val);
            generator.write(decval);
          }
          catch (ArithmeticException exp)
          {
            // NaN and the infinities cannot become BigDecimal. Their Decimal128 text ("NaN",
            // "Infinity", "-Infinity") parses to the matching double.
            generator.write(Double.parseDouble(decimal128Val.toString()));
          }
          catch (IllegalArgumentException exp)
          {
            // An IllegalArgumentException while converting or writing the number is reported as
            // out of range, and the original cause is kept.
            JsonException excp = makeException(MongoMessage.RR_NUMERIC_VALUE_OUT_OF_RANGE, decimal128Val);
            excp.initCause(exp);
            throw excp;
          }
          break;

        case DOUBLE:
          double doubleVal = bsonReader.readDouble();
          generator.write(doubleVal);
          break;

        case INT64:
          long int64Val = bsonReader.readInt64();
          generator.write(int64Val);
          break;

        case OBJECT_ID:
          ObjectId objectIdVal = bsonReader.readObjectId();
          generator.writeId(objectIdVal.toByteArray());
          break;

        case BINARY:
          byte subtype = bsonReader.peekBinarySubType();
          // BSON subtype 0 is generic binary, and subtypes 3 and 4 are UUIDs. UUIDs are written as
          // OSON ids, and a 16-byte id reads back as subtype 4, so subtype 3 does not round-trip.
          // Every other subtype is rejected.
          if (subtype == 0 || subtype == 4 || subtype == 3)
          {
            BsonBinary binVal = bsonReader.readBinaryData();
            if (subtype == 0)
              generator.write(binVal.getData());
            else
              generator.writeId(binVal.getData());
          }
          else
            throw makeException(MongoMessage.RR_INVALID_SUBTYPE, Byte.toString(subtype));
          break;

        case DATE_TIME:
          long date = bsonReader.readDateTime();
          try
          {
            // An IllegalArgumentException while writing the date is reported as an invalid date
            // value, and the original cause is kept.
            writeDateTime(generator, date);
          }
          catch (IllegalArgumentException exp)
          {
            JsonException excp = makeException(MongoMessage.RR_INVALID_DATE_VALUE, date);
            excp.initCause(exp);
            throw excp;
          }
          break;
          
        case BOOLEAN:
          boolean boolVal = bsonReader.readBoolean();
          generator.write(boolVal);
          break;
          
        case END_OF_DOCUMENT:
          if (inArray.get(depth))
            // last sub-element was an array
            bsonReader.readEndArray();
          else
            // last sub-element was an embedded document
            bsonReader.readEndDocument();

          // Depth back at 0 means the root document is closing. Any injected key is written here,
          // before writeEnd, so in OSON it becomes the last member of the root object.
          if (--depth == 0)
          {
            atEndOfDocument = true;
            // A key is injected only if the document had no top level key or that key was removed.
            // A typed bsonKey takes precedence over the injectKey string.
            if (!foundKey || removeKey)
            {
              if ((injectKey != null) || (bsonKey != null))
              {
                generator.writeKey(this.keySteps[0]);
                if (this.bsonKey != null)
                {
                  BsonType btype = this.bsonKey.getBsonType();
                  switch(btype)
                  {
                    case DOCUMENT:
                      this.writeKey(generator, injectKey, null, this.bsonKey);
                      break;
                      
                    case STRING:
                      generator.write(this.bsonKey.asString().getValue());
                      break;

                    case INT32:
                      generator.write(this.bsonKey.asInt32().getValue());
                      break;

                    case DECIMAL128:
                      try {
                        BigDecimal decval = BsonOsonCodecFactory.valueToDecimal(this.bsonKey.asDecimal128().getValue());
                        generator.write(decval);
                      } catch (ArithmeticException exp) {
                        generator.write(this.bsonKey.asDouble().getValue());
                      }
                      break;

                    case DOUBLE:
                      generator.write(this.bsonKey.asDouble().getValue());
                      break;

                    case INT64:
                      generator.write(this.bsonKey.asInt64().getValue());
                      break;

                    case OBJECT_ID:
                      generator.writeId(this.bsonKey.asObjectId().getValue().toByteArray());
                      break;

                    case BINARY:
                      generator.write(this.bsonKey.asBinary().getData());
                      break;

                    case DATE_TIME:
                      writeDateTime(generator, this.bsonKey.asDateTime().getValue());
                      break;
                      
                    case BOOLEAN:
                      generator.write(this.bsonKey.asBoolean().getValue());
                      break;
                      
                    default:
                      // Other key types fall back to the string key.
                      generator.write(injectKey.toString());
                      break;
                  }
                }
                else
                {
                  generator.write(injectKey);
                }
              }
            }
          }

          generator.writeEnd();
          break;

        case NULL:
          bsonReader.readNull();
          generator.writeNull();
          break;
          
        default:
          throw makeException(Message.EX_UNSUPPORTED_DATA_TYPE, type.toString());
        }
      }

      generator.close();
      byte[] result = out.toByteArray();
      out.reset();
      return result;
    }

    private void writeDateTime(OracleJsonGenerator generator, long dateTime)
    {
      // A BSON datetime is milliseconds since the epoch in UTC. For example, 0 becomes
      // 1970-01-01T00:00Z.
      final OffsetDateTime odt = BsonOsonCodecFactory.toOffsetDateTime(dateTime);
      generator.write(odt);
    }

    private RawBsonDocument osonToBsonDocument(byte[] osonImage, String soid)
        throws JsonException
    {
      return new RawBsonDocument(this.osonToBson(osonImage, soid));
    }
    
    /**
     * Binary keys are compared without regard to case against their string form. Types not listed
     * never match.
     */
    private boolean keyMatchesString(OracleJsonValue val, String skey)
    {
      if (val == null)
        return false;
      
      String sval = null;
      switch (val.getOracleJsonType())
      {
      case STRING:
        return skey.equals(val.asJsonString().getString());
      case BINARY:
        sval = val.asJsonBinary().getString();
        return skey.equalsIgnoreCase(sval);
      case FLOAT:
      case DOUBLE:
      case DECIMAL:
        return checkNumericKey(skey, val.asJsonNumber().bigDecimalValue());
      default:
        return false;
      }
    }

    private byte[] osonToBson(byte[] osonImage, String soid)
      throws JsonException
    {
      ByteBuffer byteBuffer = ByteBuffer.wrap(osonImage);

      BasicOutputBuffer outBuffer = new BasicOutputBuffer();
      BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
      
      //---------------------------------------------------------
      // the existing key is kept unless it is being removed, or
      // it already matches the new key value.
      //---------------------------------------------------------
      boolean keepExistingKey = !this.removeKey;
      // When the key is being removed but the new key already matches the stored one, the stored
      // key is kept with its original type. This stops a rewrite from, for example, turning an
      // ObjectId into a string.
      if (soid != null && this.removeKey)
      {
        // for comparison
        OracleJsonValue doc = osonFactory.createJsonBinaryValue(byteBuffer);
        if (keyMatchesString(doc.asJsonObject().get(this.keySteps[0]), soid))
          // rewrite with existing oldKey and no newKey
          keepExistingKey = true;
        
        // for reparsing
        byteBuffer.rewind();
      }
      
      // convert oson to bson
      OsonParserImpl binaryParser = (OsonParserImpl) osonFactory.createJsonBinaryParser(byteBuffer);
      // Close the writer before throwing, so it is not left open.
      if (binaryParser.next() != OracleJsonParser.Event.START_OBJECT)
      {
        writer.close();
        throw makeException(Message.EX_DOCUMENT_NOT_OBJECT);
      }
      
      writer.writeStartDocument();

      // position the parser at the existing key, if any
      if (keepExistingKey)
      {
        // toEntry leaves the parser on the value of the top level key. Writing from depth 0 copies
        // exactly that one value, whether scalar or container, so the existing key becomes the
        // first BSON field. The reset and the next() then consume the root START_OBJECT again, so
        // the copy of the remaining fields starts at depth 1.
        keepExistingKey = binaryParser.toEntry(this.keySteps[0]);
        
        if (keepExistingKey)
        {
          // writing oldKey
          writer.writeName(this.keySteps[0]);

          // write the key value, then restart from the top of the document.
          BsonOsonCodecFactory.writeEvents(binaryParser, writer, 0, this.keySteps, false);
          binaryParser.reset(); 
          binaryParser.next();
          // prepare to rewriteKey with current oldKey, so rewriting will not occur.
          soid = null;
        }
      }


      // writing newKey,
      if (soid != null && !keepExistingKey)
      {
        writeKey(writer, soid);
      }

      // write the remaining fields, skipping the top level key
      BsonOsonCodecFactory.writeEvents(binaryParser, writer, 1, this.keySteps, false);

      writer.close();
      return outBuffer.toByteArray();
    }

    /**
     * Write Key
     * 
     * Rules:
     * 1. If keyIsId == true, 24 character hex strings are written as ObjectIds
     *    and 32 character hex strings as UUID binaries.
     * 2. Everything else is written as a string.
     */
    private void writeKey(BsonWriter writer, String skey)
      throws JsonException
    {
      if (skey == null)
        // don't create any key.
        return;
      
      int slen = skey.length();
      writer.writeName(this.keySteps[0]);
      if (this.keyIsId)
      {
        // 24 hex characters give a 12-byte ObjectId.
        if (slen == (OID_BYTES*2) && ByteArray.isHex(skey))
        {
          final ObjectId okey = new ObjectId(skey);
          writer.writeObjectId(okey);
          return;
        }

        // 32 hex characters give a 16-byte UUID with subtype 4.
        if (slen == (UUID_BYTES*2) && ByteArray.isHex(skey))
        {
          final BsonBinary ukey = new BsonBinary(BsonBinarySubType.UUID_STANDARD, ByteArray.hexToRaw(skey));
          writer.writeBinaryData(ukey);
          return;
        }
      }
      
      writer.writeString(skey);
    }
  }

  public static BigDecimal valueToDecimal(Decimal128 decval)
  {
    // Decimal128 negative zero has no BigDecimal form. Both zeros map to plain 0, so the sign is
    // dropped and -0 and +0 convert to the same value.
    if (decval.equals(Decimal128.POSITIVE_ZERO) || decval.equals(Decimal128.NEGATIVE_ZERO))
      return BigDecimal.ZERO;
    
    return decval.bigDecimalValue();
  }
  
  public static OffsetDateTime toOffsetDateTime(long dateTime)
  {
    final Instant instant = Instant.ofEpochMilli(dateTime);
    return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC);
  }

  /**
   * Only an OsonParserImpl can look up the key with toEntry, so only that parser gets the "_id"
   * field written first. Any other parser is copied in order, and with checkTop a non-object root
   * is rejected.
   */
  public static void writeEvents(OracleJsonParser parser, BsonBinaryWriter writer, boolean checkTop)
    throws MongoSodaException
  {
    // root OSON documents get the _id key/value pair written first
    if (checkTop && parser instanceof OsonParserImpl)
      writeEventsKeyFirst((OsonParserImpl)parser, writer);
    else
      writeEvents(parser, writer, 0, null, checkTop);
  }
  
  /**
   * Lookup _id while writing bson key and value
   * resets parser position.
   * @throws MongoSodaException 
   */
  private static void writeEventsKeyFirst(OsonParserImpl parser, BsonBinaryWriter writer) throws MongoSodaException
  {
    // Every OSON document passed here must have an object root.
    if (parser.next() != OracleJsonParser.Event.START_OBJECT)
      throw new MongoSodaException(Message.EX_DOCUMENT_NOT_OBJECT.get());

    try
    {
      writer.writeStartDocument();
      
      boolean hasKey = parser.toEntry(BsonOsonCodecFactory.ID_FIELD);
      if (hasKey)
      {
        // writing oldKey
        writer.writeName(BsonOsonCodecFactory.ID_FIELD);

        // write the key value, then restart from the top of the document.
        BsonOsonCodecFactory.writeEvents(parser, writer, 0, BsonOsonCodecFactory.ID_STEPS, false);
        parser.reset(); 
        parser.next();
      }

      // write the remaining fields, skipping the top level key
      BsonOsonCodecFactory.writeEvents(parser, writer, 1, BsonOsonCodecFactory.ID_STEPS, false);
    }
    catch (OracleJsonException exp)
    {
      // The driver's message is kept when there is one. Otherwise the exception itself is wrapped.
      if (exp.getMessage() != null)
      {
        final MongoSodaException sodaException = new MongoSodaException(exp.getMessage());
        sodaException.initCause(exp);
        throw sodaException;
      }
      
      throw new MongoSodaException(exp);
    }
  }

  /**
   * Traverse oson event sequence
   * Event sequence must be over a single container, object or array
   * writing back into bson document.
   * 
   * NOTE:
   * <ul>
   * <li>
   * when root is true, scalars and arrays at depth 0 are rejected.
   * </li>
   * <li>
   * a top level key named keySteps[0] is skipped together with its value.
   * </li>
   * </ul>
   * 
   * @param parser
   * @param bsonWriter
   * @throws JsonException
   */
  private static void writeEvents(OracleJsonParser parser, BsonBinaryWriter bsonWriter, int depth, String[] keySteps, boolean root)
      throws JsonException
  {
    boolean isStringID = false; // let key check this
    String key = "";
    // The loop runs until depth returns to 0. Called at depth 0, it copies exactly one value.
    // Called at depth 1 with the root START_OBJECT already consumed, it stops after the root
    // END_OBJECT, which also closes the BSON root document.
    do {
      OracleJsonParser.Event event = parser.next();
      switch (event)
      {
      case START_OBJECT:
        if (isStringID)
        {
          // only value events set and check STRING_ID
          isStringID = false;
          // ignore
          parser.skipObject();
        }
        else
        {
          depth++;
          bsonWriter.writeStartDocument();
        }
        
        break;

      case END_OBJECT:
        depth--;
        bsonWriter.writeEndDocument();
        break;

      case START_ARRAY:
        if (isStringID)
        {
          isStringID = false;
          // ignore
          parser.skipArray();
        }
        else
        {
          // a root value must be an object
          objectCheck(root && depth == 0);
          depth++;
          bsonWriter.writeStartArray();
        }
        break;

      case END_ARRAY:
        depth--;
        bsonWriter.writeEndArray();
        break;

      case KEY_NAME:
        // ----------------------------------------------------------------------
        // a top level key named keySteps[0] is skipped; its value is skipped
        // by the following value event.
        // ----------------------------------------------------------------------
        key = parser.getString();
        if (keySteps != null && key.equals(keySteps[0]) && depth == 1)
        {
          // The key name is not written, and the flag makes the next value event be dropped. A
          // container value is skipped whole with skipObject or skipArray, so depth is not changed
          // by it.
          isStringID = true;
        }
        else
        {
          bsonWriter.writeName(key);
        }
        break;

      // for object id: VALUE_BINARY(ID)

      case VALUE_DECIMAL:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        objectCheck(root && depth == 0);
        
        OracleJsonDecimal decimal = parser.getValue().asJsonDecimal();
        OracleJsonDecimal.TargetType targetType = decimal.getTargetType();
        if (targetType == null)
        {
          // A decimal with no target type is written as a BSON double.
          bsonWriter.writeDouble(decimal.doubleValue());
        }
        else
        {
          switch (targetType)
          {
          case DECIMAL:
            BigDecimal decimal128Val = decimal.bigDecimalValue();
            bsonWriter.writeDecimal128(new Decimal128(decimal128Val));
            break;
          case LONG:
            long int64Val = decimal.longValue();
            bsonWriter.writeInt64(int64Val);
            break;
          case INT:
            int int32Val = decimal.intValue();
            bsonWriter.writeInt32(int32Val);
            break;
          default:
            break;
          }
        }
      
        break;

      case VALUE_FLOAT:
      case VALUE_DOUBLE:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }

        double doubleVal = parser.getDouble();
        bsonWriter.writeDouble(doubleVal);
      
        break;

      case VALUE_TRUE:
      case VALUE_FALSE:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        bsonWriter.writeBoolean(event == OracleJsonParser.Event.VALUE_TRUE);
        break;
        
      case VALUE_NULL:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        bsonWriter.writeNull();
        break;

      case VALUE_STRING:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        bsonWriter.writeString(parser.getString());
        break;

      case VALUE_BINARY:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        OracleJsonBinary bin = parser.getValue().asJsonBinary();
        byte[] binVal = bin.getBytes();
        if (bin.isId())
        {
          // The id lengths mirror the writing side. 12 bytes becomes an ObjectId, and 16 bytes
          // becomes a standard UUID binary (subtype 4).
          if (binVal.length == 12)
          {
            bsonWriter.writeObjectId(new ObjectId(binVal));
          }
          else if (binVal.length == 16)
          {
            bsonWriter.writeBinaryData(new BsonBinary(BsonBinarySubType.UUID_STANDARD, binVal));
          }
          else
          {
            // other id lengths
            bsonWriter.writeBinaryData(new BsonBinary(binVal));
          }
        }
        else
        {
          bsonWriter.writeBinaryData(new BsonBinary(binVal));
        }
      
        break;

      case VALUE_TIMESTAMP:
      case VALUE_DATE:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        // DATE and TIMESTAMP carry no zone and are read as UTC.
        LocalDateTime ldt = parser.getLocalDateTime();
        writeInstant(ldt.toInstant(ZoneOffset.UTC), bsonWriter);
      
        break;

      case VALUE_TIMESTAMPTZ:
        // ----------------------------------------------------------------------
        // only value events set and check STRING_ID
        // ----------------------------------------------------------------------
        objectCheck(root && depth == 0);
        if (isStringID)
        {
          isStringID = false;
          break;
        }
        
        OffsetDateTime odt = parser.getOffsetDateTime();
        Instant timezoneItself = odt.toInstant();
        writeInstant(timezoneItself, bsonWriter);
      
        break;

      case VALUE_INTERVALDS:
      case VALUE_INTERVALYM:
        // intervals are written as strings
        objectCheck(root && depth == 0);
        bsonWriter.writeString(parser.getString());
        break;
      default:
        break;
      }
    } while (depth != 0);
  }

  private static void writeInstant(Instant instant, BsonBinaryWriter bsonWriter)
  {
    // An Instant splits into epoch seconds and non-negative nanoseconds, so negative times also
    // come out right. For example, -1 s + 500,000,000 ns gives -1000 + 500 = -500 ms.
    // Sub-millisecond precision is truncated.
    long total = (instant.getEpochSecond() * 1000L) + (instant.getNano() / 1000000);
    bsonWriter.writeDateTime(total);
  }
  
  /**
   * This throws when the condition holds. Callers pass "root and depth 0", which rejects anything
   * but an object at the root.
   */
  private static void objectCheck(boolean root)
    throws JsonException
  {
    if (root)
      throw new OracleJsonException(Message.EX_DOCUMENT_NOT_OBJECT.get());
  }


}
