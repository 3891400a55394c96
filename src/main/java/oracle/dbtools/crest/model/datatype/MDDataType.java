package oracle.dbtools.crest.model.datatype;

import oracle.dbtools.crest.model.design.datatypes.Datatype;

/**
 * A native type of a database with its size or precision and scale, such as VARCHAR2(20) or
 * NUMBER(10,2).
 */
public interface MDDataType extends Datatype {

    /**
     * Kept as text, since it may carry a unit, as in "20 BYTE".
     */
    String getSize();

    void setSize(String size);

    int getPrecision();

    void setPrecision(int precision);

    int getScale();

    void setScale(int scale);
}
