package oracle.dbtools.arbori;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;

import oracle.arbori.scripting.GlobalMap;
import oracle.arbori.util.Service;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

// This is a simple wrapper around the
// Program class.  It adds some convenience methods that take
// the input text instead of a parse tree (of the input).
//
//  @see Program
public class SqlProgram extends Program
{
    public SqlProgram(Class<?> dir, String file)
        throws IOException {
        this(dir, file, null); }

    public SqlProgram(Class<?> dir, String file, Object struct)
        throws IOException {
        this(Service.readFile(dir, file), struct); }

    public SqlProgram(String programText)
        throws IOException
        { this(programText, null); }

    public SqlProgram(String programText, Object struct)
        throws IOException
    {
        // Every SqlProgram is built on the shared SqlEarley instance.
        super(SqlEarley.getInstance(), struct);
        try {
            compile(programText, struct); }
        catch (javax.script.ScriptException ex) {
            // A compile failure becomes an AssertionError, so these constructors need not declare
            // ScriptException.
            throw (new AssertionError(ex)); }
    }

    public SqlProgram(String programText, Object struct,
        ScriptEngine engine, GlobalMap globals, boolean allowJS)
        throws IOException
    {
        super(SqlEarley.getInstance(), struct, engine, globals, allowJS);
        try {
            compile(programText, struct); }
        catch (javax.script.ScriptException ex) {
            throw (new AssertionError(ex)); }
    }

    /// Evaluate the Arbori program against `input`.
    ///
    /// @param input   Text to evaluate
    /// @param src   Lexed tokens of `input`, or null to lex it here
    /// @param callback
    /// @return     Materialized predicates, by name
    public Map<String, MaterializedPredicate> run
        (String input, List<LexerToken> src, Object callback)
            throws IOException, ScriptException
        { return (run(input, src, null, callback)); }

    public Map<String, MaterializedPredicate> run
        (String input, List<LexerToken> src, String[] rootSyntax,
        Object callback)
            throws IOException, ScriptException
    {
        return (run(input, src, rootSyntax, callback,
            SqlEarley.getInstance()));
    }

    public Map<String, MaterializedPredicate> run
        (String input, List<LexerToken> src, String[] rootSyntax,
        Object callback, Earley parser)
            throws IOException, ScriptException
    {
        // A caller-supplied `src` is passed to Parsed together with `input`, so it must be the
        // tokens of that same text.
        if (src == null)
            src = Lexer.parse(input);
        final Parsed target = new Parsed(
            input, src, parser, rootSyntax);
        final var predicateVectors = eval(target, callback);
        return (predicateVectors);
    }

    /// Evaluate the Arbori program (or rules) against `input`.
    ///
    /// @return  Logical database predicate.
    ///   Maps from predicate name to all defined predicates
    ///   in the rules program.  Note, the actual keys depend
    ///   on the user's Arbori program.
    public Map<String, MaterializedPredicate> run
        (String input, List<LexerToken> src) throws IOException,
            ScriptException
        { return (run(input, src, (Object)null)); }

    public Map<String, MaterializedPredicate> run
        (String input, Object callback) throws IOException, ScriptException
        { return (run(input, (List<LexerToken>)null, callback)); }

    public Map<String, MaterializedPredicate> run(String input)
        throws IOException, ScriptException {
        return (run(input, null, (Object)null)); }

    /**
     * Debug entry point: prints the ordered "predicate" rules and the parse tree of an example
     * program. The path is resolved against the working directory.
     */
    public static void main(String[] args) throws IOException
    {
        final String input = Service.readFile("src/test/resources/oracle/dbtools/arbori/example.arbori");
        final Earley parser = getArboriParser();
        boolean T = true, F = false;
        parser.printOrderedRules("predicate", T, T);
        final var prg = new Parsed(input, parser, "program");
        prg.debug = T;
        prg.getRoot().printTree();
    }
}
