/*
 * A base class for script-runner commands whose syntax is described by a parser Type. handleEvent
 * checks that the command text starts with the type's name or one of its synonyms, then parses it
 * with a Parser, collecting errors. On failure it prints the errors and the command's help. On
 * success it can copy option values into a named parameter set before calling the subclass's
 * four-argument handleEvent. createType() is called again by matching, parsing, getCommand and
 * getHelp, so each call must describe the same command.
 */
package oracle.dbtools.raptor.newscriptrunner.util.command;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPages;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpPagesBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.parser.CommandPageAssemblers;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Parser;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public abstract class ParsedCommandListener extends CommandListener implements IHelp {


    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {

        // Returning false lets other listeners handle commands that do not start with this type's
        // name or synonyms.
        if (!matches(cmd))
            return false;

        List<String> errors = new ArrayList<>();
        Optional<ParsedCommand> optParsedCommand = parseCommand(conn, ctx, cmd, errors::add);
        if (!optParsedCommand.isPresent()) {
            // A failed parse still returns true, so the command is treated as handled once the
            // errors have been reported.
            handleParserErrors(conn, ctx, cmd, errors);
            return true;
        }
        ParsedCommand parsedCommand = optParsedCommand.get();

        // Options are stored before the subclass runs, so the parameter set already holds this
        // command's values.
        loadParams(ctx, parsedCommand);

        return handleEvent(conn, ctx, cmd, parsedCommand);
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public Type getParserType() {
        return createType();
    }

    protected abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand);

    protected abstract Type createType();

    protected String getParameterSetName() {
        return null;
    }

    /**
     * Builds a fresh Type and Parser on each call. adjustCmdSql lets subclasses rewrite the text
     * before parsing.
     */
    protected Optional<ParsedCommand> parseCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, Consumer<String> errorConsumer) {
        Type type = createType();
        Parser parser = new Parser(type, ctx.getEnvironment());
        return parser.parse(adjustCmdSql(cmd.getSql()), errorConsumer);
    }

    protected String adjustCmdSql(String cmdSql) {
        return cmdSql;
    }

    /**
     * Only applies when a subclass names a parameter set. Each option is stored under its
     * lowercased name, so an option named "Mode" becomes "mode".
     */
    protected void loadParams(ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
        if (getParameterSetName() != null) {
            for (Option<?> option : parsedCommand.getType().getOptions()) {
                ctx.getParameterInstance().putParameter(getParameterSetName(), option.getName().toLowerCase(),
                        parsedCommand.getOptionValue(option.getId()));
            }
        }
    }

    protected void handleParserErrors(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, List<String> errors) {
        // If parsing fails but records no messages, nothing is printed. Otherwise each error is
        // followed by the help page for the uppercased command name, or by an empty line when
        // there is no page.
        if (errors != null && !errors.isEmpty()) {
            errors.forEach(ctx::writeln);
            ctx.writeln(getHelp(ctx, getCommand().toUpperCase()).orElse(""));
        }
    }

    protected HelpPages createHelpPages(ScriptRunnerContext ctx, Type type) {
        // The line-size property is read through toString() and parsed, so the help text is laid
        // out to the current linesize.
        int lineSize = Integer.parseInt(ctx.getProperty("script.runner.setlinesize").toString());
        HelpPagesBuilder helpPages = new HelpPagesBuilder(ctx.getEnvironment())
                .lineSize(lineSize)
                .addHelpContainerFor(this)
                .addPages(new CommandPageAssemblers(type));
        return helpPages.build();
    }

    protected boolean matches(ISQLCommand cmd) {
        Type type = createType();

        // Matching is by prefix on the trimmed, uppercased text. With a type named FOO, both "foo
        // x" and "foobar" qualify.
        String cmdString = cmd.getSql().toUpperCase().trim();

        if (cmdString.startsWith(type.getName().toUpperCase()))
            return true;

        // The synonyms Optional is unwrapped with get(), so createType must supply a synonyms
        // list.
        for (String abbr : type.getSynonyms().get()) {
            if (cmdString.startsWith(abbr.toUpperCase())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getCommand() {
        return createType().getName();
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        return createHelpPages(ctx, createType()).get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

}
