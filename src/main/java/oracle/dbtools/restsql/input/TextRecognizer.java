/*
 * Reads the whole request body as one SQL text and wraps it as a script of one process holding one
 * request, leaving the splitting of statements to the runner.
 */
package oracle.dbtools.restsql.input;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

import oracle.dbtools.rest.script.InputRecognitionException;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLRequestImpl;
import oracle.dbtools.rest.script.model.Script;

/**
 * Reads a plain SQL script: the whole text is one request, whose statements the script parser
 * separates when it runs.
 */
public class TextRecognizer implements InputRecognizer {

	public TextRecognizer(Reader reader, SQLDependencies sqlDeps) {
		this.reader = reader;
		this.sqlDeps = sqlDeps;
	}

	@Override
	public Script getScript() throws InputRecognitionException {
		String text;
		try {
			// The reader is drained completely before the request is built. An I/O failure reaches
			// the caller as an InputRecognitionException, and an empty body gives a request with
			// empty SQL.
			text = IOUtils.toString(reader);
		} catch (IOException e) {
			throw new InputRecognitionException(e);
		}
		SQLRequest request = new SQLRequestImpl.Builder(sqlDeps, null).addSQL(text).build();
		return Script.builder().add(SQLProcess.builder().add(request).build()).build();
	}

	private final Reader reader;
	private final SQLDependencies sqlDeps;
}
