package oracle.dbtools.mle_js.antlr_base_js;

import java.util.ArrayDeque;
import java.util.Deque;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Token;

/**
 * State behind the predicates of the generated JavaScriptLexer: whether a "/" starts a regular
 * expression or divides, whether a "}" closes a template substitution, and whether the code is
 * strict ("use strict" directive, kept per brace level).
 */
public abstract class JavaScriptLexerBase extends Lexer {

    /**
     * One entry per open "{" or "${": true for a template substitution.
     */
    private final Deque<Boolean> braces = new ArrayDeque<Boolean>();
    /**
     * Strict mode of the enclosing brace levels, restored when a level closes.
     */
    private final Deque<Boolean> scopeStrictModes = new ArrayDeque<Boolean>();
    /**
     * Last token on the default channel, null before the first one.
     */
    private Token lastToken = null;
    private boolean useStrictCurrent = false;

    public JavaScriptLexerBase(CharStream input) {
        super(input);
    }

    public boolean isStrictMode() {
        return useStrictCurrent;
    }

    @Override
    public Token nextToken() {
        Token next = super.nextToken();
        switch (next.getType()) {
            case JavaScriptLexer.OpenBrace:
                braces.push(Boolean.FALSE);
                // Saves the outer strictness so a "use strict" inside this level lasts only until
                // its "}".
                scopeStrictModes.push(useStrictCurrent);
                break;
            case JavaScriptLexer.TemplateStringStartExpression:
                braces.push(Boolean.TRUE);
                break;
            case JavaScriptLexer.CloseBrace:
                // An unmatched "}" is tolerated so that lexing goes on.
                if (!braces.isEmpty()) {
                    braces.pop();
                }
                // Restores the strictness in force before the matching "{". A "}" with no saved
                // level gives non-strict, not an exception.
                useStrictCurrent = !scopeStrictModes.isEmpty() && scopeStrictModes.pop();
                break;
            // No strictness entry is popped here, because "${" pushed none.
            case JavaScriptLexer.TemplateCloseBrace:
                if (!braces.isEmpty()) {
                    braces.pop();
                }
                break;
            default:
                break;
        }
        // Tokens off the default channel never become lastToken, so they do not affect the regex
        // or strict decisions.
        if (next.getChannel() == Token.DEFAULT_CHANNEL) {
            lastToken = next;
        }
        return next;
    }

    protected boolean isStartOfFile() {
        return lastToken == null;
    }

    /**
     * A "}" closes a template substitution when the innermost open brace is its "${".
     */
    protected boolean isInTemplateString() {
        return !braces.isEmpty() && braces.peek();
    }

    /**
     * "?." is optional chaining only when no digit follows ("a?.5:1" is a conditional).
     */
    protected boolean isNotDigitAhead() {
        int c = _input.LA(1);
        // At end of input LA(1) is EOF (-1), which counts as no digit.
        return c < '0' || c > '9';
    }

    /**
     * A "use strict" string standing first in the file or right after a "{" makes the code that
     * follows strict, up to the "}" that closes that level.
     */
    protected void processStringLiteral() {
        // lastToken is still the token before this string, since nextToken sets it only after
        // super.nextToken returns.
        if (lastToken == null || lastToken.getType() == JavaScriptLexer.OpenBrace) {
            String text = getText();
            if ("\"use strict\"".equals(text) || "'use strict'".equals(text)) {
                useStrictCurrent = true;
            }
        }
    }

    /**
     * A "/" starts a regular expression unless the token before it ends an operand: a name, a
     * literal, "this", "super", a closing bracket or parenthesis, a postfix operator or the end of
     * a template string. After those it divides.
     */
    protected boolean isRegexPossible() {
        if (lastToken == null) {
            return true;
        }
        switch (lastToken.getType()) {
            case JavaScriptLexer.Identifier:
            case JavaScriptLexer.NullLiteral:
            case JavaScriptLexer.BooleanLiteral:
            case JavaScriptLexer.This:
            case JavaScriptLexer.Super:
            case JavaScriptLexer.CloseBracket:
            case JavaScriptLexer.CloseParen:
            case JavaScriptLexer.DecimalLiteral:
            case JavaScriptLexer.HexIntegerLiteral:
            case JavaScriptLexer.OctalIntegerLiteral:
            case JavaScriptLexer.LegacyOctalIntegerLiteral:
            case JavaScriptLexer.BinaryIntegerLiteral:
            case JavaScriptLexer.BigIntLiteral:
            case JavaScriptLexer.StringLiteral:
            case JavaScriptLexer.PlusPlus:
            case JavaScriptLexer.MinusMinus:
            // Here a back tick closes a template string, which ends an operand.
            case JavaScriptLexer.BackTick:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void reset() {
        // All state is cleared so a reused lexer starts at the start of the file and non-strict.
        braces.clear();
        scopeStrictModes.clear();
        lastToken = null;
        useStrictCurrent = false;
        super.reset();
    }
}
