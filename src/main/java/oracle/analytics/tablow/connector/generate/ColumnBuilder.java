/*
 * Builds the column-level XML fragments of a Tableau data source as lists of strings, one entry
 * per output line, for every column of every view in the supplied Tables. The three public
 * builders each walk the views and their columns in the same order. getDataType, getRemoteType and
 * setLocalType classify JDBC type codes the same way: NUMERIC becomes real or integer depending on
 * decimal digits, CHAR and VARCHAR become string, and TIMESTAMP becomes datetime. A column of any
 * other type gets no column element, but it still gets a metadata record and a map entry.
 */
package oracle.analytics.tablow.connector.generate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;

public class ColumnBuilder
{
	private final Tables tables;
	
	private static final String AGGREGATION = "aggregation";
	private static final String CONTAINS_NULL = "contains-null";
	private static final String COUNT = "Count";
	private static final String DATATIME_TYPE = "datetime";
	private static final int DECIMAL = -127;
	private static final String DIMENSION_ROLE = "dimension";
	private static final String FALSE = "false";
	private static final String INTEGER_TYPE = "integer";
	private static final String LOCAL_NAME = "local-name";
	private static final String LOCAL_TYPE = "local-type";
	private static final String MEASURE_ROLE = "measure";
	private static final int NATURAL = 0;
	private static final String NO = "NO";
	private static final String YEAR = "Year";
	private static final String NOMINAL = "nominal";
	private static final String ORDINAL = "ordinal";
	private static final String PARENT_NAME = "parent-name";
	private static final String PRECISION = "precision";
	private static final String QUANTITATIVE = "quantitative";
	private static final String REAL_TYPE = "real";
	private static final String REMOTE_ALIAS = "remote-alias";
	private static final String REMOTE_NAME = "remote-name";
	private static final String REMOTE_TYPE = "remote-type";
	private static final String SCALE = "scale";
	private static final String STRING_TYPE = "string";
	private static final String SUM = "Sum";
	/**
	 * Argument 1 is the tag name and is used for both the opening and the closing tag; argument 2
	 * is the element text.
	 */
	private static final String TAG_FORMAT = "\t\t<%1$s>%2$s</%1$s>";
	private static final String TRUE = "true";

	private static final String TYPE_NUMERIC = "131";
	private static final String TYPE_TIMESTAMP = "135";
	private static final String TYPE_VARCHAR = "129";
	
	//	TDS to specify the maximum number of character data in column
	private static final String WIDTH = "width";
	private static final String XML_ATTRIBUTE = "\t\t<attribute datatype='string' name='TypeIsVarchar'>&quot;true&quot;</attribute>";
	private static final String XML_ATTRIBUTES = "\t\t<attributes>";
	private static final String XML_COLLATION = "\t\t<collation flag='0' name='binary' />";
	/**
	 * The doubled %% leaves a literal %1 in the formula after String.format inserts the column
	 * alias.
	 */
	private static final String XML_COLUMN_CALCULATION="    <calculation class='tableau' formula='RAWSQLAGG_REAL(&quot;av_aggregate(%%1)&quot;,[%s])' />";
	private static final String XML_COLUMN_CAPTION = "  <column caption='%s' datatype='%s' name='[%s]' role='%s' type='%s' />";
	private static final String XML_COLUMN_MEASURE = "  <column caption='%s' datatype='%s' name='[%s]' role='%s' type='%s' >";
	private static final String XML_END_ATTRIBUTES = "\t\t</attributes>";
	private static final String XML_END_COLUMN = "  </column>";
	private static final String XML_END_METADATA = "\t  </metadata-record>";
	/**
	 * Example: alias AMT, view SALES and column AMOUNT give <map key='[AMT]'
	 * value='[SALES].[AMOUNT]' />.
	 */
	private static final String XML_MAP = "\t  <map key='[%s]' value='[%s].[%s]' />";
	private static final String XML_METADATA = "\t  <metadata-record class='column'>";
	private static final String XML_SEMANTIC = "\t\t<padded-semantics>true</padded-semantics>";
	private static final String OBJECT_ID = "_.fcp.ObjectModelEncapsulateLegacy.true...object-id";
	
	public ColumnBuilder(final Tables tables)
	{
		this.tables = tables;
	}
	/**
	 * Returns an empty list when no view has columns, and columns whose type getDataType can't
	 * classify add no lines.
	 */
	public List<String> addColumns()
	{
		ArrayList<String> metadata = new ArrayList<>();
		for(Table table: tables.getAllViews() )
		{
			for(ColumnMetadata record : table.getColumns())
			{
				metadata.addAll(createColumn(record));
			}
		}
		return metadata;
	}
	
	/**
	 * Unlike addColumns, this adds a record for every column, including those of unclassified
	 * type, which then lack the remote-type and local-type tags.
	 */
	public List<String> addMetadataRecords()
	{
		ArrayList<String> metadata = new ArrayList<>();
		for(Table table: tables.getAllViews() )
		{
			for(ColumnMetadata record : table.getColumns())
			{
				metadata.addAll( createMetadataRecord(record));
			}
		}
		return metadata;
	}
	
	/**
	 * Adds one map line per column whatever its type, in the same view and column order as the
	 * other two builders.
	 */
	public List<String> createMaps()
	{
		ArrayList<String> maps = new ArrayList<>();
		for(Table table: tables.getAllViews() )
		{
			for(ColumnMetadata record : table.getColumns())
			{
				maps.add(String.format(XML_MAP, record.getColumnAlias(), table.getViewName(), record.getColumnName()));
			}
		}
		return maps;
	}

	private void addCollation(List<String> root, ColumnMetadata metadataRecord)
	{
		root.add(XML_COLLATION);

		// A CHAR column gets padded semantics. A VARCHAR column, the only other type that reaches
		// here through setLocalType, is marked TypeIsVarchar instead.
		if(Types.CHAR == metadataRecord.getDataType())
		{
			root.add(XML_SEMANTIC);
		}
		else
		{
//	   <attributes>
//	      <attribute datatype="string" name="TypeIsVarchar">"true"</attribute>
//	    </attributes>
			root.add(XML_ATTRIBUTES);
			root.add(XML_ATTRIBUTE);
			root.add(XML_END_ATTRIBUTES);
		}
	}

	/**
	 * Example: ORDER_DATE splits into ORDER and DATE, which become Order and Date and join as
	 * Order Date. Null or empty input is returned unchanged, and a single-letter part is only
	 * uppercased. An empty part from a doubled underscore leaves an extra inner space that trim
	 * does not remove.
	 */
	private String convertCaption(String text)
	{
		if( (text == null) || text.isEmpty())
			return text;

		StringBuilder sb = new StringBuilder(text.length());
		// split on underscores and capitalise each word
		String[] parts = text.split("_");
		for(String part : parts)
		{
			if(part.length() > 1)
				sb.append(part.substring(0,1).toUpperCase()).append(part.substring(1).toLowerCase());
			else
				sb.append(part.toUpperCase());
			// The space after the last word is removed by trim below.
			sb.append(" ");
		}
		return sb.toString().trim();
	}

	private void addTag(List<String> root, String name, String value)
	{
		root.add( String.format(TAG_FORMAT, name, value));
	}

	private List<String> createColumn(ColumnMetadata columnMetadata)
	{
		ArrayList<String> col = new ArrayList<>();
		
		String dataType = getDataType(columnMetadata);
		// A type that getDataType can't classify produces no column element at all.
		if(dataType == null)
		{
			return col;
		}
		
		// Only real, which is NUMERIC with decimal digits of -127, becomes a quantitative measure.
		// Integer and datetime stay ordinal dimensions, and string stays a nominal dimension.
		String role = DIMENSION_ROLE;
		String type;
		if(dataType.equals(STRING_TYPE))
			type = NOMINAL;
		else	
			type = ORDINAL;
		
		if( dataType.equals(REAL_TYPE))
		{
			// numeric
			role = MEASURE_ROLE;
			type = QUANTITATIVE;
		}
		
		String caption = convertCaption(columnMetadata.getColumnName());
		
		if(role.equalsIgnoreCase(MEASURE_ROLE))
		{
//	        <column caption='File' datatype='real' name='[Calculation_1234567]' role='measure' type='quantitative' >
//          <calculation class='tableau' formula='RAWSQLAGG_REAL("av_aggregate(%1)",[File Name])' /> 
//	        </column>
			col.add(String.format(XML_COLUMN_MEASURE, caption, dataType, measureName(), role, type));
			col.add(String.format(XML_COLUMN_CALCULATION,columnMetadata.getColumnAlias()));
			col.add(XML_END_COLUMN);
		}
		else
			col.add(String.format(XML_COLUMN_CAPTION, caption, dataType, columnMetadata.getColumnAlias(), role, type));
		
		return col;
	}

	private List<String> createMetadataRecord(ColumnMetadata metadataRecord)
	{
		ArrayList<String> record = new ArrayList<>();
		record.add(XML_METADATA);
		addTag(record, REMOTE_NAME, metadataRecord.getColumnName());
		String value = getRemoteType(metadataRecord);
		if(value != null)
		{
			addTag(record, REMOTE_TYPE, value);
		}
		addTag(record, LOCAL_NAME, "[" + metadataRecord.getColumnAlias() + "]");
		addTag(record, REMOTE_ALIAS, metadataRecord.getColumnName());
		addTag(record, PARENT_NAME, "[" + metadataRecord.getTableName() + "]");
		addTag(record, ORDINAL, String.valueOf(metadataRecord.getOrdinal()));
		setLocalType(record, metadataRecord);
		// getNullable must be non-null. Only the exact value NO yields false; every other value
		// yields true.
		addTag(record, CONTAINS_NULL, (metadataRecord.getNullable().equals(NO) ? "false" : "true"));
		addTag(record, OBJECT_ID, "[" + metadataRecord.getTableGuid() + "]");
		record.add(XML_END_METADATA);
		return record;
	}

	private String getRemoteType(ColumnMetadata metadataRecord)
	{
		if(Types.NUMERIC == metadataRecord.getDataType())
		{
			return TYPE_NUMERIC;
		}
		else
		if(Types.VARCHAR == metadataRecord.getDataType() || Types.CHAR == metadataRecord.getDataType())
		{
			return TYPE_VARCHAR;
		}
		else
		if(Types.TIMESTAMP == metadataRecord.getDataType())
		{
			return TYPE_TIMESTAMP;
		}
		return null;
	}

	/**
	 * Produces Calculation_ followed by 20 random decimal digits, for example
	 * Calculation_04718293651029384756, using a new Random on each call.
	 */
	private String measureName()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(	"Calculation_");
		
		 Random random = new Random();
		 
		 for(int i = 0; i< 20; i++)
		 {
            int int_number = random.nextInt(10);
            sb.append( int_number );
		 }		 
		 return sb.toString();
	}

	private void setLocalType(List<String> root, ColumnMetadata metadataRecord)
	{
		String localType = null;
		String aggregation = null;
		String scale = null;
		String width = null;
		String precision = null;

		// Tags are written in a fixed order: local-type, the collation block for strings,
		// aggregation, scale, precision, then width, and each is skipped when its value stays
		// null.
		if(Types.NUMERIC == metadataRecord.getDataType())
		{
			aggregation = SUM;
			// Decimal digits of -127 map to real with scale -127,
			// anything else maps to integer with scale 0.
			if(metadataRecord.getDecimalDigits() == DECIMAL)
			{
				// Set as REAL
				localType = REAL_TYPE;
				scale = String.valueOf(DECIMAL);
			}
			else
			{
				// Example: NUMERIC with decimal digits 2 and column size 10 gives local-type
				// integer, aggregation Sum, scale 0 and precision 10, so getColumnSize must be
				// non-null here.
				localType = INTEGER_TYPE;
				scale = String.valueOf(NATURAL);
				precision = metadataRecord.getColumnSize().toString();
			}
		}
		else
		if(Types.VARCHAR == metadataRecord.getDataType() || Types.CHAR == metadataRecord.getDataType())
		{
			localType = STRING_TYPE;
			aggregation = COUNT;
			// The width comes from the character length, so getCharLen must be non-null for CHAR
			// and VARCHAR columns.
			width = metadataRecord.getCharLen().toString();
		}
		else
		if(Types.TIMESTAMP == metadataRecord.getDataType())
		{
			// TIMESTAMP gets only local-type datetime and aggregation Year, with no scale,
			// precision or width.
			localType = DATATIME_TYPE;
			aggregation = YEAR;
		}
		if(localType != null)
		{
			addTag(root, LOCAL_TYPE, localType);
			if(localType.equals(STRING_TYPE))
				addCollation(root, metadataRecord);
		}
		if(aggregation != null)
			addTag(root,AGGREGATION, aggregation);
		if(scale != null)
			addTag(root,SCALE, scale);
		if(precision != null)
			addTag(root,PRECISION, precision);
		if(width != null)
			addTag(root,WIDTH, width);
	}

	/**
	 * Must agree with setLocalType: both compare decimal digits with -127, so the column datatype
	 * and the metadata local-type stay consistent for the same column.
	 */
	private static String getDataType(ColumnMetadata record)
	{
		if(Types.NUMERIC == record.getDataType())
		{
			// numeric
			if(record.getDecimalDigits() == DECIMAL)
				return REAL_TYPE;
			else
				return INTEGER_TYPE;
		}
		else
		if(Types.VARCHAR == record.getDataType() || Types.CHAR == record.getDataType())
		{
			return STRING_TYPE;
		}
		else
		if(Types.TIMESTAMP == record.getDataType())
		{
			return DATATIME_TYPE;
		}
		
		return null;
	}
}
