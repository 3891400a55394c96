/*
 * Splits SQL-like source text into LexerToken objects in source order. tokenize walks the pieces
 * returned by LexerToken.split from the end of the input back to its start and prepends each
 * token, so the list head is always the token just to the right of the current piece; that is how
 * line comments, block comments and quoted strings grow leftward until their opening mark. doParse
 * then runs forward over that list, merges neighbors and drops whitespace and comments unless
 * asked to keep them. A volatile stop flag, set by stop(), is polled in both loops to cancel with
 * ParsingCancelled.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.arbori.util.Array;
import oracle.arbori.util.Service;

public class Rexel {
    /**
     * Cancellation request polled once per piece by tokenize and doParse; each poll that sees it
     * resets it to false before throwing, so the instance can be reused.
     */
    private volatile boolean stop = false;

    /**
     * Flag bits tested here: 1 enables single and double quoted strings, 2 rejects rem/prompt
     * words, 4 rejects $IF-style directives, 32 enables block comments. Resetting stop on entry
     * discards any stop() call made before tokenizing starts.
     */
    private LinkedList<LexerToken> tokenize(String sourceExpr, int flags, String extraOper) throws ParsingCancelled {
        stop = false;
        LinkedList<LexerToken> ret = new LinkedList();
        String operation = "(){}[]^-|!*+.><='\",;:%@?/\\#~" + extraOper;
        String ws = " \n\r\t";
        String delimStr = operation + ws;
        int[] delims = null;

        for(int i = 0; i < delimStr.length(); ++i) {
            delims = Array.insert(delims, delimStr.charAt(i));
        }

        // pos starts at the input length and is reduced by each piece's length, so it is always
        // the start offset of the current piece.
        int pos = sourceExpr.length();
        LinkedList<LexerToken> commentedTokens = new LinkedList();
        ArrayList<String> tokens = LexerToken.split(sourceExpr, operation + ws, true);

        // Tokens are scanned right to left, so each new token is prepended
        for(int i = tokens.size() - 1; 0 <= i; --i) {
            if (this.stop) {
                this.stop = false;
                throw new ParsingCancelled();
            }

            String token = tokens.get(i);
            pos -= token.length();
            LexerToken last = null;
            if (ret.size() > 0) {
                last = ret.getFirst();
            }

            // Reaching a line break ends the run of tokens remembered from the last line comment,
            // so only a quote on the same line can restore them.
            if (0 < commentedTokens.size() && token.equals("\n")) {
                commentedTokens = new LinkedList();
            }

            // Two adjacent dashes start a line comment: the tokens to the right are popped up to
            // the first one holding a line break, whose break position becomes the end; with none,
            // the comment runs to the end of the last popped token. Popped tokens that touch each
            // other are kept in commentedTokens, rightmost first. Example: in "a -- x\nb" the dash
            // at offset 2 pops "-", " ", "x", stops at "\n", and yields "-- x" spanning 2..6.
            if ("-".equals(token) && last != null && last.content.startsWith("-") && last.type != Token.COMMENT) {
                int eol = pos;

                while(true) {
                    while(0 < ret.size()) {
                        LexerToken first = ret.getFirst();
                        eol = first.end;
                        int nlPos = Integer.max(first.content.indexOf(10), first.content.indexOf(13));
                        if (nlPos >= 0) {
                            eol = first.begin + nlPos;
                            break;
                        }

                        LexerToken rem = ret.removeFirst();
                        if (commentedTokens.size() == 0 || commentedTokens.getFirst().end == rem.begin) {
                            commentedTokens.addFirst(rem);
                        }
                    }

                    ret.addFirst(new LexerToken(sourceExpr.substring(pos, eol), pos, eol, Token.LINE_COMMENT));
                    break;
                }
            } else if (last != null && last.type == Token.COMMENT && (!last.content.startsWith("/*") || last.content.equals("/*/"))) {
                if (!"*".equals(token) && !"/".equals(token)) {
                    last.content = " ... */";
                } else {
                    last.content = token + last.content;
                }

                last.begin = pos;
                if (last != null && last.type == Token.COMMENT && last.content.endsWith("*/") && !last.content.equals("/*/")) {
                    last.content = sourceExpr.substring(last.begin, last.end);
                }
            } else if (last != null && last.type == Token.QUOTED_STRING && !last.isStandardLiteral() && !last.isAltLiteral()) {
                last.content = token + last.content;
                last.begin = last.end - last.content.length();
            } else if (last != null && last.type == Token.DQUOTED_STRING && !"\"".equals(token) && (!last.content.startsWith("\"") || last.content.length() <= 1)) {
                last.begin = pos;
                last.content = sourceExpr.substring(last.begin, last.end);
            } else if (last != null && last.type == Token.DQUOTED_STRING && "\"".equals(token)) {
                last.begin = pos;
                last.content = sourceExpr.substring(last.begin, last.end);
            } else if (last == null || last.type != Token.BQUOTED_STRING || "`".equals(token) || last.content.startsWith("`") && last.content.length() > 1) {
                if (last != null && last.type == Token.BQUOTED_STRING && "`".equals(token)) {
                    last.begin = pos;
                    last.content = sourceExpr.substring(last.begin, last.end);
                } else if ((flags & 32) == 32 && "*".equals(token) && last != null && "/".equals(last.content)) {
                    last.content = token + last.content;
                    last.begin = last.end - last.content.length();
                    last.type = Token.COMMENT;
                } else {
                    // With flag 2, one of these words followed by a line-break token, or ending
                    // the input, stops tokenizing with an AssertionError; last is the token to the
                    // right, not the left.
                    if ((flags & 2) == 2 && ("rem".equalsIgnoreCase(token) || "rema".equalsIgnoreCase(token) || "remar".equalsIgnoreCase(token) || "remark".equalsIgnoreCase(token) || "pro".equalsIgnoreCase(token) || "prom".equalsIgnoreCase(token) || "promp".equalsIgnoreCase(token) || "prompt".equalsIgnoreCase(token)) && (last == null || "\n".equals(last.content) || "\r".equals(last.content))) {
                        throw new AssertionError("sqlplus comment");
                    }

                    if ((flags & 4) == 4 && ("$IF".equalsIgnoreCase(token) || "$ELSIF".equalsIgnoreCase(token) || "$ELSE".equalsIgnoreCase(token) || "$END".equalsIgnoreCase(token) || "$ERROR".equalsIgnoreCase(token))) {
                        throw new AssertionError("last.type == Token.MACRO_SKIP");
                    }

                    String lastUpper = "N/A";
                    if (last != null) {
                        lastUpper = last.content.toUpperCase();
                    }

                    if (last != null && last.type == Token.IDENTIFIER && last.begin == -11 && last.content.startsWith("@") && !"\n".equals(token) && !"\r".equals(token)) {
                        last.content = token + last.content;
                    } else if (last != null && last.type == Token.IDENTIFIER && last.begin == -11 && last.content.startsWith("@") && ("\n".equals(token) || "\r".equals(token))) {
                        last.begin = pos;
                        ret.addFirst(new LexerToken(token, pos, pos + 1, Token.WS));
                    } else if ((flags & 1) == 1 && "'".equals(token)) {
                        if (last != null && last.type == Token.LINE_COMMENT) {
                            int fst = last.content.indexOf(39);
                            int lst = last.content.lastIndexOf(39);
                            if (fst == -1 || fst != lst) {
                                throw new AssertionError("fst == -1 || fst != lst");
                            }

                            ret.removeFirst();
                            Iterator iterator = commentedTokens.iterator();

                            while(iterator.hasNext()) {
                                LexerToken t = (LexerToken)iterator.next();
                                ret.addFirst(t);
                            }

                            LexerToken f = ret.getFirst();
                            f.begin = pos;
                            f.content = sourceExpr.substring(f.begin, f.end);
                        } else {
                            ret.addFirst(new LexerToken(token, -11, pos + 1, Token.QUOTED_STRING));
                        }
                    } else if ((flags & 1) == 1 && "\"".equals(token)) {
                        ret.addFirst(new LexerToken(token, -11, pos + 1, Token.DQUOTED_STRING));
                    } else if ("`".equals(token) && 0 <= operation.indexOf(96)) {
                        ret.addFirst(new LexerToken(token, -11, pos + 1, Token.BQUOTED_STRING));
                    } else if (operation.contains(token)) {
                        ret.addFirst(new LexerToken(token, pos, pos + 1, Token.OPERATION));
                    } else if (" \n\r\t".contains(token)) {
                        ret.addFirst(new LexerToken(token, pos, pos + 1, Token.WS));
                    } else if ('0' <= token.charAt(0) && token.charAt(0) <= '9') {
                        if (!Lexer.fixedExponent(token, ret, pos)) {
                            if (Lexer.hasSciSuffix(token)) {
                                ret.addFirst(new LexerToken(token.substring(token.length() - 1), pos + token.length() - 1, pos + token.length(), Token.DIGITS));
                                ret.addFirst(new LexerToken(token.substring(0, token.length() - 1), pos, pos + token.length() - 1, Token.DIGITS));
                            } else {
                                ret.addFirst(new LexerToken(token, pos, pos + token.length(), Token.DIGITS));
                            }
                        }
                    } else {
                        // A WRAPPED word with any token after it raises AssertionError.
                        if ("WRAPPED".equalsIgnoreCase(token) && last != null) {
                            throw new AssertionError("is wrapped");
                        }

                        ret.addFirst(new LexerToken(token, pos, pos + token.length(), Token.IDENTIFIER));
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Each static entry point builds its own Rexel, so stop() cannot reach it and ParsingCancelled
     * is turned into an AssertionError; the default flags 7 set bits 1, 2 and 4, leaving block
     * comments off.
     */
    public static List<LexerToken> parse(String input) {
        return parse(input, false);
    }

    /**
     * Drops whitespace and comments with flags 7; extraOper adds characters to the operator set.
     */
    public static List<LexerToken> parse(String input, String extraOper) {
        List<LexerToken> ret = new ArrayList();

        try {
            (new Rexel()).doParse(input, false, 7, extraOper, ret);
            return ret;
        } catch (ParsingCancelled e) {
            throw new AssertionError("parse(...,interrupted==false) has thrown InterruptedException");
        }
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
        return parse(input, keepWSandCOMMENTS, 7);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
        try {
            return new Rexel().doParse(input, keepWSandCOMMENTS, flags);
        } catch (ParsingCancelled e) {
            throw new AssertionError("Parsing is Cancelled");
        }
    }

    public List<LexerToken> doParse(String input, boolean keepWSandCOMMENTS, int flags) throws ParsingCancelled {
        List<LexerToken> ret = new ArrayList();
        this.doParse(input, keepWSandCOMMENTS, flags, "", ret);
        return ret;
    }

    /**
     * last is set to every token, kept or dropped, so each merge below only joins tokens with
     * nothing between them, whitespace included.
     */
    void doParse(String input, boolean keepWSandCOMMENTS, int flags, String extraOper, List<LexerToken> ret) throws ParsingCancelled {
        LexerToken last = null;

        for (LexerToken token : this.tokenize(input, flags, extraOper)) {
            if (this.stop) {
                this.stop = false;
                throw new ParsingCancelled();
            }

            // Back-to-back quoted string tokens merge into one; an "n" or "N" identifier ending
            // exactly where the string begins becomes part of it.
            if (token.type == Token.QUOTED_STRING) {
                if (last != null && last.type == Token.QUOTED_STRING) {
                    last.content = last.content + token.content;
                    last.end = token.end;
                    continue;
                }

                if (last != null && last.type == Token.IDENTIFIER && "n".equalsIgnoreCase(last.content) && last.end == token.begin) {
                    last.end = token.end;
                    last.type = token.type;
                    last.content = last.content + token.content;
                    continue;
                }
            }

            // For tokens starting with "@", end is recomputed as begin plus content length.
            if (token.content.startsWith("@")) {
                token.end = token.begin + token.content.length();
            }

            // Example: "a#1" arrives as a, #, 1 and merges to "a#" and then "a#1" with end 3.
            if ("#".equals(token.content) && last != null && last.type == Token.IDENTIFIER) {
                ++last.end;
                last.content = last.content + "#";
                continue;
            }

            // Glue identifier or digits onto a preceding identifier ending in '#'
            if ((token.type == Token.IDENTIFIER || token.type == Token.DIGITS) && last != null && last.content.endsWith("#") && last.type == Token.IDENTIFIER) {
                last.end += token.content.length();
                last.content = last.content + token.content;
                continue;
            }

            // Whitespace, both comment kinds and the skip types are kept only when
            // keepWSandCOMMENTS is true.
            if (keepWSandCOMMENTS || token.type != Token.WS && token.type != Token.COMMENT && token.type != Token.LINE_COMMENT && token.type != Token.MACRO_SKIP && token.type != Token.SQLPLUSLINECONTINUE_SKIP) {
                ret.add(token);
            }

            last = token;
        }
    }

    /**
     * Runs this lexer and Lexer.parse on the same input, both keeping whitespace and comments,
     * prints their timings if asked, and compares the lists with Lexer.match; a mismatch exits the
     * JVM with status 0.
     */
    private static void lex(String input, boolean timing) {
        long t1 = System.currentTimeMillis();
        long h1 = System.nanoTime();
        List<LexerToken> out = parse(input, true);
        long h2 = System.nanoTime();
        long t2 = System.currentTimeMillis();
        if (timing) {
            System.out.println("Lexer time = " + (t2 - t1));
            System.out.println("Nano time = " + (h2 - h1));
        }

        List<LexerToken> out1 = Lexer.parse(input, true);
        long h3 = System.nanoTime();
        long t3 = System.currentTimeMillis();
        if (timing) {
            System.out.println("--------------------- ");
            System.out.println("Lexer time = " + (t3 - t2));
            System.out.println("Nano time = " + (h3 - h2));
        }

        if (Lexer.match(out, out1)) {
            System.out.println("*** matches ***");
        } else {
            System.err.println("*** mismatch! ***");
            System.exit(0);
        }

    }

    /**
     * May be called from another thread; takes effect at the next poll in tokenize or doParse.
     */
    public void stop() {
        this.stop = true;
    }

    /**
     * Reads test.sql through Service.readFile relative to the Earley class and runs the timed
     * comparison.
     */
    public static void main(String[] args) throws Exception {
        String input = Service.readFile(Earley.class, "test.sql");
        lex(input, true);
    }
}
