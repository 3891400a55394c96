package oracle.arbori.util;

import java.text.MessageFormat;
import java.util.List;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

// Helpers for database object names, based on the lexer
interface DbObjNames
{
    static String handleMixedCase(final String name) 
        { return handleMixedCase(name, true); }

    // Transform any unquoted elements to uppercase
    // @param name Original name, can have quoted parts
    // @return Modified name, where unquoted elements have been made uppercase
    static String handleMixedCase(final String name, final boolean unquote) 
    {
        if (name == null)
            return (null);
        // Token contents are appended back in lexer order, so the result is just the tokens' text
        // with case and quotes adjusted.
        final List<LexerToken> out = Lexer.parse(name, true);
        final StringBuilder ret = new StringBuilder();
        for (LexerToken t: out) {
            String s = t.content;
            if (t.type == Token.DQUOTED_STRING) { // quoted name: Keep case, remove quotes
                // Only strips when there are at least two characters, so a lone quote character is
                // kept as is.
                if (unquote && 1 < s.length())
                    s = s.substring(1, s.length() -1);
            }
            else // unquoted names: uppercase
                s = s.toUpperCase();
            ret.append(s);
        }
        return (ret.toString());
    }

    // Add `"` around identifer, if needed
    static String addDoubleQuote(final String s) {
        return (quoteIdentifier(s, '"')); }

/** Put quotes around identifer name. if needed.
   *
   * @param s The identifer name.  It *should* not contain quotes of any kind
   * @param quoteChar The quote character ( ` or ")
   * @return Quoted string if needed, otherwise the original
   *
   */
    static String quoteIdentifier(String s, char quoteChar)
    {
        boolean quote = false;
        String quoteString = String.valueOf(quoteChar);
        String legitimateChars = "$#_";

        if (s == null)
            return (null);
        // `quote` is still false here, so this branch only skips names that already start with the
        // quote character.
        if (s.startsWith(quoteString) || quote) { }
        else {
            char[] chars = new char[s.length()];
            s.getChars(0, chars.length, chars, 0);
            // A leading digit forces quoting. Otherwise any character outside A-Z, 0-9 and "$#_"
            // does, lowercase included. Example: "ABC" stays ABC, while "abc" and "1A" are quoted.
            if (chars.length > 0 && '0' <= chars[0] &&
                    chars[0] <= '9')
                quote = true;
            else
                for (char c : chars)
                    if (legitimateChars.indexOf(c) >= 0 ||
                            '0' <= c && c <= '9' || 'A' <= c &&
                            c <= 'Z')
                        continue;
                    else {
                        quote = true;
                        break;
                    }
        }

        // '_', '$' and '#' are allowed inside a name but still force quoting when they come first.
        if ((s.startsWith("_"))
            || (s.startsWith("$"))
            || (s.startsWith("#")))
            quote = true;
        if (!quote)
            return (s);
        return (MessageFormat.format("{0}{1}{0}", quoteString, s));
    };

///
/// Reduces the length of identifers to `idSize`.  It will attempt to
/// keep the identifers (mostly) unique.  This handles both table names
/// and attributes (columns) names.
enum CLEAN_TYPE { OFF, TRANSFORM30, TRANSFORM128,
    QUOTE30, QUOTE128, UNIQUE }
/**
 * With `uniqueIds` null this only truncates. Otherwise every id it returns is added to
 * `uniqueIds`.
 */
static String shortenIdentifier(String id,
    List<String> uniqueIds, int idSize)
{
    if (uniqueIds == null)
    {
       if (id.length() <= idSize) return (id);
       return (id.substring(0, idSize));
    }
    String candiId = id, newId = id;
    int suffix = 1;
    if (id.length() <= idSize)
        if (!uniqueIds.contains(id))
        {
            uniqueIds.add(id);
            return (id);
        }
        else
            while (newId.length() <= idSize)
            {
                suffix++;
                newId = candiId + suffix;
                if (newId.length() <= idSize && !uniqueIds.contains(newId))
                {
                    uniqueIds.add(newId);
                    return (newId);
                }
            }
    else
    {
        newId = candiId.substring(0, idSize);
        if (!uniqueIds.contains(newId))
        {
            uniqueIds.add(newId);
            return (newId);
        }
    }
    // The suffix continues from wherever the loop above stopped. Example: idSize 5, "ABCDEFG" with
    // "ABCDE" taken gives "ABCD2".
    while (Integer.toString(suffix).length() <= idSize)
    {
        // truncate so the numeric suffix still fits within idSize
        suffix++;
        newId = candiId.substring(0,
            idSize - Integer.toString(suffix).length());
        newId += suffix;
        if (!uniqueIds.contains(newId))
        {
            uniqueIds.add(newId);
            return (newId);
        }
    }
    // Reached only once the suffix needs more digits than idSize. The id is then not added to
    // `uniqueIds`.
    return (id); // unmodified
}
}
