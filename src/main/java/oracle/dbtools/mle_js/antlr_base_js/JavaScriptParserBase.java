package oracle.dbtools.mle_js.antlr_base_js;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;

/**
 * Predicates of the generated JavaScriptParser. Line breaks and comments stay in the token stream
 * on the hidden channel; automatic semicolon insertion and the "no line break here" rules look at
 * them.
 */
public abstract class JavaScriptParserBase extends Parser {

    /**
     * The stream must keep the hidden-channel tokens, since lineTerminatorAhead reads line breaks
     * and comments from them.
     */
    public JavaScriptParserBase(TokenStream input) {
        super(input);
    }

    /**
     * True when the next token reads str, as "get" and "set" before an accessor's name.
     */
    protected boolean next(String str) {
        // Compares the token's text, not its type, so it matches an identifier spelled "get" or
        // "set".
        return str.equals(_input.LT(1).getText());
    }

    /**
     * An expression statement starts neither with "{" (a block) nor with "function" or "class" (a
     * declaration).
     */
    protected boolean notOpenBraceAndNotFunction() {
        int type = _input.LA(1);
        return type != JavaScriptParser.OpenBrace && type != JavaScriptParser.Function_ && type != JavaScriptParser.Class;
    }

    protected boolean closeBrace() {
        // A missing semicolon may also be inserted right before a closing "}", so the grammar
        // checks for one here.
        return _input.LA(1) == JavaScriptParser.CloseBrace;
    }

    /**
     * No line break stands between the previous token and the next one, as "return", "throw",
     * "break", "continue", "yield" and postfix "++"/"--" require.
     */
    protected boolean notLineTerminator() {
        return !lineTerminatorAhead();
    }

    /**
     * True when a line break, or a comment spanning lines, stands between the previous token on
     * the default channel and the next one: there a missing semicolon is inserted.
     */
    protected boolean lineTerminatorAhead() {
        Token next = _input.LT(1);
        if (next == null) {
            return false;
        }
        int index = next.getTokenIndex();
        // Hidden tokens can only be read back from a buffered stream. Without one, or before the
        // next token has an index, no line break is ever reported.
        if (index < 0 || !(_input instanceof BufferedTokenStream)) {
            return false;
        }
        BufferedTokenStream tokens = (BufferedTokenStream) _input;
        // Walks back over the hidden tokens just before the next one. The first token on the
        // default channel ends the search.
        for (int i = index - 1; i >= 0; i--) {
            Token token = tokens.get(i);
            if (token.getChannel() == Token.DEFAULT_CHANNEL) {
                break;
            }
            int type = token.getType();
            if (type == JavaScriptLexer.LineTerminator) {
                return true;
            }
            if (type == JavaScriptLexer.MultiLineComment) {
                String text = token.getText();
                // All four JavaScript line terminators count, so a block comment holding any of
                // them acts as a line break.
                if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\u2028') >= 0 || text.indexOf('\u2029') >= 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
