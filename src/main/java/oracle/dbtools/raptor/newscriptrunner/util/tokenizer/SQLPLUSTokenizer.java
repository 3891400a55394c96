/*
 * Walks the line once from left to right, emitting tokens that record their offsets into the line;
 * white space is skipped and never becomes a token.
 */
package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Messages;

/**
 * Tokenizes a SQL*Plus command line: words are separated by white space and by the punctuation
 * characters = : , ; ( ), and text between single or double quotes is one literal, a doubled
 * quote standing for the quote itself.
 */
public class SQLPLUSTokenizer implements Tokenizer {

	private static final String PUNCTUATION = "=:,;()";

	@Override
	public List<Token> tokenize(String line, Locale locale, Consumer<String> errorConsumer) {
		List<Token> tokens = new ArrayList<Token>();
		int length = line.length();
		int pos = 0;
		while (pos < length) {
			char c = line.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (c == '\'' || c == '"') {
				int start = pos;
				StringBuilder value = new StringBuilder();
				pos++;
				boolean closed = false;
				while (pos < length) {
					char d = line.charAt(pos);
					if (d == c) {
						// A doubled quote adds one quote and stays inside the literal: 'it''s'
						// gives the value it's, while the raw text spans all seven characters.
						if (pos + 1 < length && line.charAt(pos + 1) == c) {
							value.append(c);
							pos += 2;
							continue;
						}
						pos++;
						closed = true;
						break;
					}
					value.append(d);
					pos++;
				}
				// An unclosed quote is reported with its start offset but still yields a literal
				// running to the end of the line, so tokenizing always finishes.
				if (!closed) {
					errorConsumer.accept(MessageFormat.format(Messages.getString(Messages.Key.UNCLOSED_QUOTE, locale), start));
				}
				tokens.add(new Token(Token.Type.LITERAL, line, start, pos, value.toString()));
			} else if (PUNCTUATION.indexOf(c) >= 0) {
				tokens.add(new Token(Token.Type.PUNCTUATION, line, pos, pos + 1, String.valueOf(c)));
				pos++;
			} else {
				int start = pos;
				while (pos < length) {
					char d = line.charAt(pos);
					// A quote ends a word without any space, so abc'x' gives SYMBOL abc, then
					// LITERAL x.
					if (Character.isWhitespace(d) || d == '\'' || d == '"' || PUNCTUATION.indexOf(d) >= 0) {
						break;
					}
					pos++;
				}
				tokens.add(new Token(Token.Type.SYMBOL, line, start, pos, line.substring(start, pos)));
			}
		}
		return tokens;
	}
}
