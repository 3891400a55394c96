/*
 * Validates a $sample stage document and keeps the chosen number. Exactly one of size or percent
 * must be given, as a numeric or Decimal128 value that is not negative. A percent must also be
 * above zero with fewer than three integer digits, and its BigDecimal form is stored as the
 * probability. A size is kept only as its raw BsonValue.
 */
package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageSample extends PipelineStage
{
  private BsonValue size;
  private BsonValue percent;
  private BigDecimal probability;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException
  {
    BsonDocument document = assertDocument(stageVal);
    // Rejects both a document with neither key and one with both.
    if ((!document.containsKey("size") && !document.containsKey("percent"))
        || (document.containsKey("size") && document.containsKey("percent")))
    {
      throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_DOC);
    }
    if (document.containsKey("size"))
    {
      size = document.get("size");
      if (!size.isNumber() && !size.isDecimal128())
      {
        throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM,
            "size");
      }
    }
    else
    {
      percent = document.get("percent");
      if (!percent.isNumber() && !percent.isDecimal128())
      {
        throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM,
            "percent");
      }
    }

    BigDecimal decNum = getBigDecimalValue(size != null ? size : percent);

    if (decNum.signum() == -1)
    {
      throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM,
          size != null ? "size" : "percent");
    }

    /*
     * The percent must be greater than zero and have fewer than three
     * digits before the decimal point.
     */
    if (percent != null)
    {
      // Precision minus scale counts the integer digits: 50.5 gives 3-1=2 and passes, while 100
      // gives 3-0=3 and fails.
      if (decNum.precision() - decNum.scale() >= 3
          || BigDecimal.ZERO.equals(decNum))
      {
        throw new MongoSodaException(
            MongoMessage.RR_INVALID_PROBABILITY.get("percent"));
      }
      probability = decNum;
    }
  }

  @Override
  public StageType getStageType()
  {
    return StageType.SAMPLE;
  }

  public BsonValue getSize()
  {
    return size;
  }

  public BsonValue getPercent()
  {
    return percent;
  }
  
  public BigDecimal getProbability()
  {
    return probability;
  }

  private BigDecimal getBigDecimalValue(BsonValue num)
  {
    if (num.isNumber())
    {
      // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes a long expansion
      // rather than exactly 0.1.
      return new BigDecimal(num.asNumber().doubleValue());
    }
    return num.asDecimal128().getValue().bigDecimalValue();
  }
}
