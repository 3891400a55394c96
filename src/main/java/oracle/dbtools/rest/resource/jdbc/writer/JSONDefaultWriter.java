/*
 * Writes one column value as JSON by classifying it with DataType.datatype and using the context's
 * JSONWriter. Scalars become JSON values, timestamps and row ids become strings, and readers are
 * streamed as text. Nested result sets become arrays of row items, XML is written as its string, a
 * BFILE becomes a directory and filename object, and anything else is written as null. It also
 * reports which values may appear in hyperlinks and renders them as strings.
 */
package oracle.dbtools.rest.resource.jdbc.writer;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.DataType;
import oracle.jdbc.OracleBfile;
import oracle.xdb.XMLType;

/**
 * Default JSON writer for column values of the supported data types
 */
public class JSONDefaultWriter extends JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

	public JSONDefaultWriter(JSONItemWriterPlugin.Context context) {
		super(context);
	}

	@Override
	public boolean isSupportedValue(Object value) {
		// Each classification other than UNSUPPORTED is accepted; writeValue has a case for it or
		// writes null.
		return DataType.datatype(value) != DataType.UNSUPPORTED;
	}

    @Override
	public void writeValue(Object value) throws SQLException {
		DataType type = DataType.datatype(value);
		final JSONWriter json = this.getContext().getJSONWriter();
		switch (type) {
			case TEXT:
				json.value((CharSequence)value);
				break;
			case NUMBER:
				json.value((Number)value);
				break;
			case BOOLEAN:
                json.value((Boolean)value);
				break;
			case TIMESTAMP:
				json.value(Timestamps.toString((Timestamp)value));
				break;
			case ROWID:
				json.value(((RowId)value).toString());
				break;
    		case READER:
    		    // try-with-resources closes the reader after its text has been written.
    		    try (Reader r = (Reader)value){
    	            json.value(r);
                } catch (IOException e) {
                }
    			break;
    		case RESULT_SET:
			    write((ResultSet)value);
			    break;
    		case XML:
    			json.value(((XMLType)value).getString());
			    break;
			case BFILE:
				writeBfileName(json, (OracleBfile)value);
				break;
            default:
    			json.nullValue();
			    break;
        }

	}

	/**
	 * write JSON to represent BFile as an object.
	 * I.e. not write actual bfile data.
	 */
	private void writeBfileName(final JSONWriter json, final OracleBfile bfile) throws SQLException {
		json.startObject();
        // Writes only the locator, e.g. {"directory":"D","filename":"f.txt"}.
        json.property("directory",bfile.getDirAlias());
        json.property("filename",bfile.getName());
        json.endObject();
	}

	private void write(final ResultSet rs) throws SQLException {
		final JSONWriter json = this.getContext().getJSONWriter();
		json.startArray();
		while( rs.next() ) {
			// Each row becomes a map of column values, written as one item in the array; an empty
			// result set gives [].
			final Map<String,Object> row = this.getContext().getDependencies().resultSets.columns(rs);
			this.writeItem(row);
		}
		json.endArray();
	}

    @Override
    public boolean isSupportedHyperlinkValue(Object value) {
		// Allows only the types that getStringValue renders, so each accepted value has a string
		// form in getHyperlinkValue.
		DataType type = DataType.datatype(value);
    	switch(type) {
	    	case TEXT:
	    	case NUMBER:
	    	case BOOLEAN:
	    	case TIMESTAMP:
	    	    return true;
	    	default:
                return false;
    	}
    }

    @Override
    public String getHyperlinkValue(Object value) {
        return getStringValue(value);
    }
    
    private String getStringValue(Object value) {
		DataType type = DataType.datatype(value);
		String text = null;
    	switch(type) {
	    	case TEXT:
	    	case NUMBER:
	    	case BOOLEAN:
			    // Uses plain toString, so a number or boolean appears as its Java text, e.g. 12.5
			    // or true.
			    text = value.toString();
			    break;
	    	case TIMESTAMP:
				// Uses the same formatting as writeValue, so link values match the values written
				// in the body.
				text = Timestamps.toString((Timestamp)value);
				break;
	    	default:
				text = null;
				break;
    	}
    	return text;
    }
}
