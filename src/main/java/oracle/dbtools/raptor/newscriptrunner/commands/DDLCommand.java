/*
 * Handles the DDL command by checking the connection, parsing the command text against the
 * parameter layout in _typeCommand, and passing the object name, type and file name to
 * DbmsMetadataDDLGenerator. handleEvent stores the context with setContext before anything can
 * call writeToCtx, which writes through that stored context. The same type definition also drives
 * the help pages returned by getHelp. Every path through handleEvent returns true, and failures
 * are reported as messages to the context rather than as a false result.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.ddl.DbmsMetadataDDLGenerator;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class DDLCommand extends CommandListener implements IHelp, Connected {

	protected static final String CMD = "ddl";

	protected static final SQLCommand.StmtSubType s_cmdStmtSubType = SQLCommand.StmtSubType.G_S_DDL;

	/**
	 * Declares the four parameters. handleEvent treats a value of SAVE in the objectType slot as
	 * the save keyword and moves the later values one slot along.
	 */
	private final Type _typeCommand = Factory.type(TypeId.DDL).name("DDL")
			.add(Factory.parameter(TypeId.OBJECT).name("object").dataType(String.class).build())
			.add(Factory.parameter(TypeId.OBJECT_TYPE).name("objectType").dataType(String.class).build())
			.add(Factory.parameter(TypeId.SAVE).name("save").dataType(String.class).build())
			.add(Factory.parameter(TypeId.FILENAME).name("filename").dataType(String.class).build())
			.build();

	public static enum TypeId implements Id {
		DDL, OBJECT, OBJECT_TYPE, SAVE, FILENAME
	}

	private ScriptRunnerContext _ctx = null;

	@Override
	public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
		DbmsMetadataDDLGenerator ddlGen = new DbmsMetadataDDLGenerator(conn, ctx);

		try {
			// isValid takes its timeout in seconds. Returning true here stops the rest of the
			// method from running without a usable connection.
			if ((conn == null) || (!conn.isValid(10))) {
				ctx.write(Messages.getString("DDLCommand.71"));
				return true; // don't segv below. We don't have a connection to
								// set up the context with so return true.
			} else {
				this.setContext(ctx);
			}
		} catch (SQLException e) {
			ctx.write(Messages.getString("DDLCommand.72"));
			return true; // don't segv below. We have a bad connection to set up
							// the context with so return true.
		}

		// Parse errors are echoed to the context one per line, and a failed parse leaves the
		// Optional empty.
		Parser parser = new Parser(this._typeCommand, ctx.getEnvironment());

		Optional<ParsedCommand> parsedCommand = parser
				.parse(cmd.getSql(), parseError -> ctx.write(parseError + "\n"));

		boolean correctlyParsed = parsedCommand.isPresent();
		if (correctlyParsed) {
			ParsedCommand command = parsedCommand.get();

			// Words are counted by splitting on single spaces. The limit is one higher for
			// "package body" because that type takes two words.
			int keywords = command.getCommand().split(" ").length;

			String object = (String) command.getParameterValue(TypeId.OBJECT);
			String objectType = (String) command.getParameterValue(TypeId.OBJECT_TYPE);

			String save = (String) command.getParameterValue(TypeId.SAVE);
			String filename = (String) command.getParameterValue(TypeId.FILENAME);

			if (("package body".equalsIgnoreCase(objectType) && (keywords > 6))
					|| (!"package body".equalsIgnoreCase(objectType) && (keywords > 5))) {
				this.writeToCtx(MessageFormat.format(Messages.getString("DDL_PARSE_ERROR"), new Object[0]));
				return true;
			}

			if (object != null) {
				// For example, "ddl emp save out.sql" parses with objectType "SAVE" and save
				// "out.sql". After the shift, save is "SAVE", filename is "out.sql" and objectType
				// is null.
				if ((objectType != null) && (objectType.equalsIgnoreCase("SAVE"))) {
					filename = save;
					save = objectType;
					objectType = null;
				}

				// A SAVE keyword with no file name after it is rejected before any DDL is
				// generated.
				if ((save != null) && (filename == null)) {
					ctx.write("No file name specified for SAVE option.\n");
					return true;
				}

				ddlGen.processDDL(object, objectType, filename, false);
				return true;
			}
		}
		// Reached when parsing failed or when no object name was given.
		this.writeToCtx(MessageFormat.format(Messages.getString("DDL_PARSE_ERROR"), new Object[0]));
		return true;
	}

	protected void setContext(ScriptRunnerContext ctx) {
		this._ctx = ctx;
	}

	/**
	 * The IOException can only come from a writer, and none is passed here, so it is ignored.
	 */
	protected void writeToCtx(String message) {
		try {
			writeToCtx(message, null);
		} catch (IOException e) {
		}
	}

	/**
	 * With no writer the message and a newline go to the stored context, which must already be set
	 * by setContext; otherwise they go to the writer. A null message writes nothing.
	 */
	protected void writeToCtx(String message, BufferedWriter bw) throws IOException {
		if ((message != null) && (bw == null)) {
			this._ctx.write(message);
			this._ctx.write("\n");
		}

		if ((message != null) && (bw != null)) {
			bw.write(message);
			bw.newLine();
		}
	}

	public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
	}

	public String getCommand() {
		return "DDL";
	}

	@Override
	public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
		return createHelpPages(ctx, this._typeCommand).get(pagePath);
	}

	private HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
		// The help text is wrapped to the current line size, read from the
		// script.runner.setlinesize property.
		int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
		return new HelpPagesBuilder(ctx.getEnvironment()).lineSize(lineSize).addHelpContainer(new HelpBundleBuilder(
				"oracle.dbtools.raptor.newscriptrunner.commands.help.DDLHelp").build()).addPages(new CommandPageAssemblers(type))
				.build();
	}

	@Override
	public boolean isSqlPlus() {
		return false;
	}

	@Override
	public boolean needsConnection() {
		return true;
	}
}
