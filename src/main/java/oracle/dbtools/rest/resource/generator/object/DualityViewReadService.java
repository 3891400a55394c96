package oracle.dbtools.rest.resource.generator.object;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.data.readservice.DataFormatException;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;
import oracle.dbtools.data.readservice.ReadService;
import oracle.dbtools.data.readservice.ReadServiceBase;
import oracle.dbtools.data.readservice.ReadServiceDelegate;
import oracle.dbtools.data.readservice.ReadServiceDelimited;

/**
 * A read service for duality views
 * 
 */
public class DualityViewReadService extends ReadServiceDelegate {

	private Logger LOGGER = Logger.getLogger(this.getClass().getName());

	/**
	 * Every row has exactly one column, named by the caller, so the column count is always 1.
	 */
	final String[] columnNames;
	final ReadParmsAPI parms;
	final Iterable<Locale> responseLocales;

	ReadService delegate;
	
	protected DualityViewReadService(InputStream inputStream, String dataColumnName,
			ReadParmsAPI parms, Iterable<Locale> responseLocales) {
		this.columnNames = new String[] { dataColumnName };
		this.parms = parms;
		this.responseLocales = responseLocales;
		// For JSON, parms must also be a ReadParmsDelimitedAPI, because the encoding is taken from
		// it. Every other service type is read as delimited text.
		this.delegate = (parms.getServiceType() == ReadParmsAPI.SERVICE_TYPE.JSON ? new ReadServiceJsonArray(inputStream, ((ReadParmsDelimitedAPI) parms).getEncoding()) 
				: ReadServiceDelimited.builder().inputStream(inputStream).parms(parms).responseLocales(responseLocales).build() );
	}

	@Override
	protected ReadService getDelegate() {
		return this.delegate;
	}

	@Override
	public String[] getColumnNames() throws DataFormatException {
		return this.columnNames;
	}

	@Override
	public int getColumnCount() {
		return this.columnNames.length;
	}

	/**
	 * Constructs a builder for a new service.
	 * 
	 * @return A new builder
	 */
	public static ReadService.Builder builder(String dataColumnName) {
		return new Builder(dataColumnName);
	}

	/**
	 * <code>Builder</code> builds new <code>ReadService</code>s of the enclosing type.
	 */
	protected static class Builder implements ReadService.Builder {
		protected Builder(String dataColumnName) {
			this.dataColumnName = dataColumnName;
		}

		@Override
		public ReadService build() {
			return new DualityViewReadService(inputStream, dataColumnName, parms, responseLocales);
		}

		@Override
		public Builder inputStream(InputStream inputStream) {
			this.inputStream = inputStream;
			return this;
		}

		@Override
		public Builder parms(ReadParmsAPI parms) {
			this.parms = parms;
			return this;
		}

		@Override
		public Builder responseLocales(Iterable<Locale> responseLocales) {
			this.responseLocales = responseLocales;
			return this;
		}

		private InputStream inputStream = null;
		private ReadParmsAPI parms = null;
		private Iterable<Locale> responseLocales = null;
		private final String dataColumnName;
	}


    /**
     * A read service for a JSON array of objects.
     * 
     * Each object of the array is read as one row with a single data column
     * holding the object as a string.
     */
    private class ReadServiceJsonArray extends ReadServiceBase {

        public static final String FORMAT = "json";
        public static final String EXT = "json";
 
        private final ObjectMapper objectMapper = new ObjectMapper();
        private final JsonFactory jsonFactory = new JsonFactory();

        
        /*
         * Map input parms to local variables
         */
        private final InputStream inputStream;
        private final String encoding;
        
        /*
         * These variables control reads and initialization.
         */
        private Reader reader = null;
        private JsonParser jsonParser = null;
        private JsonToken currentToken = null;
        private IOException parserError = null;
        private int rowsRead = 0;
        
        /**
         * Closes any reader from an earlier start before resetting the state, so restarting does
         * not leave the old reader open.
         */
        private void initialize()
         {
        	close();
        	
        	// baseline values
            reader = null;
            jsonParser = null;
            currentToken = null;
            parserError = null;
            rowsRead = 0;
        }
        
        protected ReadServiceJsonArray(InputStream inputStream, String encoding)
         {
            this.inputStream = inputStream;
            this.encoding = encoding;
            
            // set baseline initialize indicators
            initialize();             
        }

        @Override
        public String getType() {
            return "json";
        }
        
        @Override
        public String getFormat() {
        	return FORMAT;
        }

        @Override
        public String[] getColumnNames() throws DataFormatException {
            return DualityViewReadService.this.columnNames;
        }

        @Override
        public int getColumnCount() {
            return DualityViewReadService.this.columnNames.length;
        }

        @Override
        public void open() {
        	;
        }
                
        @Override
        public void start() {
       		// An unsupported encoding is only logged, and the reader stays null.
       		try {
        		initialize();
				reader = new BufferedReader(new InputStreamReader(inputStream, this.encoding));
			} catch (IOException e) {
				// thrown for an unsupported encoding
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                }
				;
			}
        }

        @Override
        public boolean hasMoreRows() {
			// Before the first readline, the parser is created here so that an empty array yields
			// no rows; any other first token, or the failure to create it, is left for readline to
			// read or report.
			// After that, rows remain until the parser reaches the closing bracket or the end of
			// input. For example, a bare top-level object is not skipped as an array start; it is
			// read as one row, after which nextToken returns null and no rows remain.
			if (jsonParser == null) {
				try {
					createParser();
				} catch (IOException e) {
					parserError = e;
					return true;
				}
				return currentToken != JsonToken.END_ARRAY;
			}
			return ((currentToken != null) && (currentToken != JsonToken.END_ARRAY));
        }

        @Override
        public boolean hasMoreRows(int limit) {
        	
			// The limit counts every readline call, including ones that failed, because rowsRead
			// is incremented in a finally block.
			if (rowsRead < limit) {
				return this.hasMoreRows();
			}
			else {
				return false;
			}			
        }
        
        /*
         * Creates the parser and positions it past the start of the array.
         */
        private void createParser() throws IOException {
            JsonParser parser = jsonFactory.createParser(reader);
            // Read the first token
            JsonToken token = parser.nextToken();
            // Skip the start of the array
            if (token == JsonToken.START_ARRAY) {
                token = parser.nextToken();
            }
            currentToken = token;
            jsonParser = parser;
        }

        /*
         * Reads the next object of the array as one row.
         * If hasMoreRows has not already done so, the first call creates the parser and
         * positions it past the start of the array.
         */
        @Override
		public Object[] readline() throws DataFormatException {
        	JsonNode jsonNode;
            long lastOffset;
            JsonToken lastToken;
            
			try {
				// The parser is created lazily on the first row check or read, after start has
				// opened the reader.
				if (jsonParser == null) {
					if (parserError != null) {
						throw parserError;
					}
					createParser();
				}
			} catch (IOException e) {
			    // Parser creation failed before any token was read, so the error is reported with
			    // offset 0 and no token.
			    throw new DataFormatException(e.getLocalizedMessage(), 0, "", DualityViewReadService.this.columnNames);
			}
			
			// Kept for error reporting
			lastToken = currentToken;
			// The token and offset are captured before reading, so an error points at the start of
			// the object being read. The offset is narrowed to int when it is reported.
			lastOffset = jsonParser.getTokenLocation().getCharOffset();

			try {
				// Each object is one row
				jsonNode = objectMapper.readValue(jsonParser, JsonNode.class);
				
				// A row has been read, move to the next row
				currentToken = jsonParser.nextToken();
			}
			catch (Exception e) {
				throw new DataFormatException(e.getLocalizedMessage(), (int) lastOffset, ((lastToken!=null)?lastToken.toString():""), DualityViewReadService.this.columnNames);
			}
			finally {
				// Counted even when the read fails, so a bad row still uses up part of the limit.
				rowsRead = rowsRead + 1;
			}

            // The row holds the object re-serialized as compact JSON text, not the original input
            // text.
            return new String[] { jsonNode.toString() };
		}

        @Override
        public void close() {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                }
            }
        } 

    }

}
