/*
 * Loads delimited input into a database object through LoadAPI in JDBC batch mode. The Builder
 * gathers the settings and passes them to the constructor. The constructor makes the parameter map
 * case-insensitive, turns it into read parameters and load parameters, and resolves the schema up
 * front. Each load call then hands these fixed settings, the connection and the two streams to a
 * fresh LoadAPI. Parameter values arrive as strings and are parsed here, so a malformed number
 * fails at construction with NumberFormatException rather than during load.
 */
package oracle.dbtools.common.jdbc.batch;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.data.loadservice.LoadAPI;
import oracle.dbtools.data.loadservice.LoadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;
import oracle.dbtools.data.readservice.ReadService;

class BatchLoadImpl implements BatchLoad {

	private final Connection conn;
	private final LoadParmsAPI loadParams;
	private final Logger log;
	private final int errorsMax;
	private final String objectName;
	private final ReadParmsDelimitedAPI readParams;
	private final String schemaName;

	/**
	 * @param parameters   load and read parameters, looked up case-insensitively
	 */
	public BatchLoadImpl(Logger log, Connection conn, String schemaName, String objectName, Map<String, String> parameters, Map<String, String> columnAliases,
			Integer errorsMax, ReadService.Builder readServiceBuilder, ReadParmsAPI.SERVICE_TYPE readServiceType) {

		// Wrapping the map lets callers write keys in any case, so "BATCHROWS" or "batchrows" both
		// reach the "batchRows" lookup below.
		parameters = Immutables.maps().caseInsensitive(parameters);

		this.log = log;
		// This must be assigned before the load parameters are built, because
		// configureLoadParameters reads this field to decide whether to pass an error maximum.
		this.errorsMax = errorsMax;
		this.readParams = configureReadParameters(parameters, readServiceBuilder, readServiceType);
		this.loadParams = configureLoadParameters(parameters, columnAliases);
		this.conn = conn;
		// A null schema is replaced here by the connection's user name, once, instead of on every
		// load.
		this.schemaName = schemaName(conn, schemaName);
		this.objectName = objectName;
	}

	@Override
	public ExitCode load(InputStream input, OutputStream output) {

		// Each call builds a new LoadAPI from the stored connection, names and parameters, so one
		// instance can load several streams in turn with the same settings.
		LoadAPI.Builder builder = new LoadAPI.Builder(conn, this.schemaName, this.objectName, input, output);
		builder.loadParms(this.loadParams);
		builder.readParms(this.readParams);
		builder.logger(log);
		LoadAPI load = builder.build();
		ExitCode exitCode = load.load();

		return exitCode;

	}

	private LoadParmsAPI configureLoadParameters(Map<String, String> parameters, Map<String, String> columnAliases) {

		LoadParmsAPI.Builder loadParams = new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH);

		// This default is applied first so that a "dateFormat" parameter, read later in this
		// method, replaces it.
		loadParams.dateFormat("YYYY-MM-DD HH24:MI:SS");

		String text = parameters.get("truncate");
		// Only "truncate" or "true", in any case, change this value; an absent or any other value
		// keeps FALSE.
		LoadParmsAPI.DELETE_ROWS deleteRows = LoadParmsAPI.DELETE_ROWS.FALSE;
		if (text != null) {
			if (text.equalsIgnoreCase("truncate")) {
				deleteRows = LoadParmsAPI.DELETE_ROWS.TRUNCATE;
			} else if (text.equalsIgnoreCase("true")) {
				deleteRows = LoadParmsAPI.DELETE_ROWS.TRUE;
			}
		}
		loadParams.deleteRows(deleteRows);

		text = parameters.get("batchRows");
		if (text != null) {
			// Integer.valueOf throws NumberFormatException for text such as "1k"; the same holds
			// for batchesPerCommit and errors.
			int batchRows = Integer.valueOf(text);
			loadParams.batchRows(batchRows);
		}

		text = parameters.get("batchesPerCommit");
		if (text != null) {
			int batchesPerCommit = Integer.valueOf(text);
			loadParams.batchesPerCommit(batchesPerCommit);
		}

		text = parameters.get("errors");
		if (text != null) {
			// "UNLIMITED" in any case maps to -1; otherwise the text is parsed, so "50" gives 50.
			int noErrors = text.equalsIgnoreCase("UNLIMITED") ? -1 : Integer.valueOf(text);
			loadParams.errors(noErrors);
		}

		// The value -1 and any non-negative value are passed on, while anything below -1 leaves
		// the builder's own maximum untouched. Builders from BatchLoadingProvider carry the
		// configured db.batchload.errorsMax setting.
		if (errorsMax >= -1) {
			loadParams.errorsMax(errorsMax);
		}

		text = parameters.get("responseFormat");
		// Values other than RAW or SQL leave rf null, so the builder keeps its default response
		// format.
		LoadParmsAPI.RESPONSE_FORMAT rf = null;
		if (text != null) {
			if (text.equalsIgnoreCase("RAW")) {
				rf = LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_RAW;
			} else if (text.equalsIgnoreCase("SQL")) {
				rf = LoadParmsAPI.RESPONSE_FORMAT.RESPONSE_SQL;
			}
			if (rf != null) {
				loadParams.responseFormat(rf);
			}
		}

		text = parameters.get("responseEncoding");
		// When no responseEncoding is given, this falls back to Text.defaultEncoding, so a
		// response encoding is always set.
		text = (text == null) ? Text.defaultEncoding() : text;
		loadParams.responseEncoding(text);

		text = parameters.get("dateFormat");
		if (text != null) {
			loadParams.dateFormat(text);
		}

		text = parameters.get("timestampFormat");
		if (text != null) {
			loadParams.timestampFormat(text);
		}

		text = parameters.get("timestampTZFormat");
		if (text != null) {
			loadParams.timestampTZFormat(text);
		}

		text = parameters.get("locale");
		if (text != null) {
			// The text is parsed as a BCP 47 language tag, for example "de-DE".
			Locale locale = Locale.forLanguageTag(text);
			if (locale != null) {
				loadParams.locale(locale);
			}
		}

		// Aliases are passed only when nullOrEmpty reports the map as holding entries.
		if (!NullOrEmpty.nullOrEmpty(columnAliases)) {
			loadParams.mapColumnNames(columnAliases);
		}

		return loadParams.build();

	}

	/**
	 * Builds the delimited read settings: only keys present in the map are applied, except
	 * lineMax, which is always set.
	 */
	private ReadParmsDelimitedAPI configureReadParameters(Map<String, String> parameters, ReadService.Builder readServiceBuilder,  ReadParmsAPI.SERVICE_TYPE readServiceType) {

		ReadParmsDelimitedAPI.Builder readBuilder = new ReadParmsDelimitedAPI.Builder();

		String encoding = parameters.get("encoding");
		if (encoding != null) {
			readBuilder.encoding((encoding == null) ? Text.defaultEncoding() : encoding);
		}

		String delimiter = parameters.get("delimiter");
		if (delimiter != null) {
			readBuilder.delimiter(delimiter);
		}

		String lineEnd = parameters.get("lineEnd");
		if (lineEnd != null) {
			readBuilder.lineEnd(lineEnd);
		}

		String text = parameters.get("lineMax");
		// An absent value or "UNLIMITED" gives 0; "4000" gives 4000.
		int lineMax = (text != null && !text.equalsIgnoreCase("UNLIMITED")) ? Integer.valueOf(text) : 0;
		readBuilder.lineMax(lineMax);

		String enclosureLeft = null;
		String enclosureRight = null;
		// A single character serves both sides, so "\"" sets both enclosures to a quote. Otherwise
		// the first two characters are split, so "[]" gives left "[" and right "]", and any
		// further characters are ignored.
		enclosureLeft = parameters.get("enclosures");
		if (enclosureLeft != null) {
			if (enclosureLeft.length() == 1) {
				enclosureRight = enclosureLeft;
			} else {
				enclosureRight = enclosureLeft.substring(1, 2);
				enclosureLeft = enclosureLeft.substring(0, 1);
			}

			if (enclosureLeft != null) {
				readBuilder.enclosureLeft(enclosureLeft);
				readBuilder.enclosureRight(enclosureRight);
			}

		}

		text = parameters.get("embeddedRightDouble");
		if (text != null) {
			boolean embeddedRightDouble = PrimitiveTypes.valueOf(text, Boolean.class);
			readBuilder.enclosureRightDouble(embeddedRightDouble);
		}
		
		// A null type leaves the read builder's default service type in place.
		if(readServiceType != null) {
			readBuilder.serviceType(readServiceType);
		}
		
		readBuilder.readServiceBuilder(readServiceBuilder);

		return readBuilder.build();
	}

	/**
	 * Returns the given schema or, when it is null, the user name from the connection metadata. A
	 * SQLException is rethrown unchecked, so construction fails.
	 */
	private String schemaName(Connection conn, String schemaName) {
		if (schemaName == null) {
			try {
				schemaName = conn.getMetaData().getUserName();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return schemaName;
	}

	/**
	 * Collects settings for build. Anything not set stays null, and errorsMax stays 0, which
	 * configureLoadParameters passes on as a maximum of 0.
	 */
	static class Builder implements BatchLoad.Builder {
		private Map<String, String> columnAliases;
		private final Connection conn;
		private final Logger log;
		private String objectName;
		private int errorsMax;
		private Map<String, String> parameters;
		private String schemaName;
		private ReadService.Builder readServiceBuilder;
		private ReadParmsAPI.SERVICE_TYPE readServiceType;

		Builder(Logger log, Connection conn) {
			this.log = log;
			this.conn = conn;
		}

		@Override
		public BatchLoad build() {
			// Each call makes a new BatchLoadImpl, so for a null schema the connection metadata
			// query runs once per build.
			return new BatchLoadImpl(log, conn, schemaName, objectName, parameters, columnAliases, errorsMax, readServiceBuilder, readServiceType);
		}

		@Override
		public BatchLoadImpl.Builder columnAliases(Map<String, String> columnAliases) {
			this.columnAliases = columnAliases;
			return this;
		}

		@Override
		public BatchLoadImpl.Builder objectName(String objectName) {
			this.objectName = objectName;
			return this;
		}

		@Override
		public BatchLoadImpl.Builder errorsMax(int errorsMax) {
			this.errorsMax = errorsMax;
			return this;
		}

		@Override
		public BatchLoadImpl.Builder parameters(Map<String, String> parameters) {
			this.parameters = parameters;
			return this;
		}

		@Override
		public BatchLoadImpl.Builder schemaName(String schemaName) {
			this.schemaName = schemaName;
			return this;
		}

		@Override
		public BatchLoadImpl.Builder readServiceBuilder(ReadService.Builder readServiceBuilder) {
			this.readServiceBuilder = readServiceBuilder;
			return this;
		}

		@Override
		public BatchLoadImpl.Builder readServiceType(ReadParmsAPI.SERVICE_TYPE readServiceType) {
			this.readServiceType = readServiceType;
			return this;
		}
		
	}

}
