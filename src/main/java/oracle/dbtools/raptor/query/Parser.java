/*
 * Finds bind variables (a colon followed by an identifier or digits) and question-mark
 * placeholders in SQL using the shared Lexer, and can inline bind values back into the text.
 * getBinds walks the tokens once with a few flags: a pending colon, whether TRIGGER has appeared
 * (so :OLD and :NEW are skipped), brace nesting and quoted-string context (so JSON-style colons
 * are ignored), and a countdown after RETURN or RETURNING that marks a nearby bind as RETURNING
 * mode. Each instance keeps a cache of lexed tokens for recent inputs, and getInstance shares one
 * instance.
 */
package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

public class Parser {
    /**
     * Prints the bind names found in a bundled SQL resource, one per line.
     */
    public static void main(String[] args) throws Exception {
    	String input = Service.readFile(Parser.class, "testBindsParser.sql");
    	for (String bind : Parser.getInstance().getBindNames(input)) {
    		System.out.println(bind);
    	}
    }

    private static Object LOCK = new Object();
    private static Parser _instance;

    /**
     * Lazily creates the shared instance while holding LOCK, so concurrent first calls still end
     * up with one instance and one shared cache.
     */
    public static Parser getInstance() {
        synchronized (LOCK) {
            if (_instance == null) {
                _instance = new Parser();
            }
        }
        return _instance;
    }

    public ArrayList<String> getBindNames(String in) {
        return getBindNames(in, false);
    }

    public ArrayList<String> getBindNames(String in, boolean all) {
        ArrayList<Bind> binds = getBinds(in, all);
        ArrayList<String> ret = new ArrayList<String>();
        for (Bind b: binds) {
            // Names are interned, so equal bind names share one String instance.
            ret.add(b.getName().intern());
        }
        return ret;
    }

    
    public ArrayList<Bind> getBinds(String in) {
        return getBinds(in, false);
    }
    
    public ArrayList<Bind> getBinds(String input, boolean all) {
        ArrayList<Bind> ret = new ArrayList<Bind>();
        if (input == null) {
        	return ret;
        }

        // Without any colon there can be no bind, so lexing and caching are skipped entirely.
        if (input.indexOf(':') < 0) {
            return ret;
        }

        List<LexerToken> src = null;
        synchronized (lexCache) {        	
            src = lexCache.get(input);
        }
        // On a cache miss the input is lexed again; either way the token list is stored in the
        // cache below.
        if (src == null) {
        	src = Lexer.parse(input); 
        }
        boolean sawColon = false;  // Just saw a colon
        boolean sawTrigger = false;
        boolean sawJsonAttribute = false;
        int curlyNesting = 0;
        int colonStart = 0;
        int allowedDistance = -1;
        for (LexerToken t: src) {
            // Decremented for every token, so after RETURN or RETURNING sets it to 6, a bind name
            // that arrives k tokens later has 6 - k left and counts as close only while k is at
            // most 6.
            allowedDistance--;
            if (sawColon) {
                // Unless all is true, a name already collected is skipped, so each name is
                // reported once; with all, every occurrence is returned with its own offsets.
                if (all || !contains(ret, t.content)) {
                    if (t.type == Token.IDENTIFIER || t.type == Token.DIGITS) {
                        // Once TRIGGER has appeared anywhere earlier, :OLD and :NEW, in any case,
                        // are not reported as binds.
                        if(sawTrigger &&(t.content.equalsIgnoreCase("OLD")||t.content.equalsIgnoreCase("NEW"))){
                            sawColon = false;
                            continue;
                        }
                        boolean isClose = (0 <= allowedDistance);
                    	Bind b = new Bind(t.content, null, t.content, "NULL_VALUE", t.content, isClose ? Bind.Mode.RETURNING : Bind.Mode.UNKNOWN);
                    	// Resetting the countdown means only the first bind after RETURN or
                    	// RETURNING gets RETURNING mode.
                    	allowedDistance= -1;
                        // The span runs from the colon's start to the name's end, so for ":x" it
                        // covers both characters.
                        b.setBegin(colonStart);
                        b.setEnd(t.end);
                        ret.add(b);
                    }
                }
                // The pending colon is consumed by exactly the next token; if that token is not a
                // name, no bind is recorded.
                sawColon = false;
            }// if we are not inside a json block and we see a colon, note that we saw a colon
            else if ("{".equals(t.content)) {
            	curlyNesting++;
            }
            else if ("}".equals(t.content)) {
            	curlyNesting--;
            }
            else if (":".equals(t.content) && !sawJsonAttribute) {
                sawColon = true;
                colonStart = t.begin;
            } else if("TRIGGER".equalsIgnoreCase(t.content)){
                sawTrigger = true;
            } else if ("return".equals(t.content.toLowerCase()) || "returning".equals(t.content.toLowerCase())) {
            	allowedDistance = 6; // 6 tokens ahead of this is possibly a bind
            	sawColon = false;
            }            
            // Recomputed for every token, so it describes only the token just before the next one;
            // a colon right after a quoted string, or after an identifier inside braces, is then
            // read as a JSON key separator and not as a bind.
            sawJsonAttribute = t.type == Token.QUOTED_STRING || t.type == Token.DQUOTED_STRING || (0<curlyNesting && t.type == Token.IDENTIFIER);
        }
        
        // Inputs are queued in insertion order, and the oldest is evicted once more than 20 are
        // queued, which bounds the cache size.
        synchronized (lexCache) {
        	cacheQueue.addLast(input);
        	lexCache.put(input, src);        	
            if (20< cacheQueue.size()) {
            	String nuked = cacheQueue.removeFirst();
            	lexCache.remove(nuked);
            } 
        }
        return ret;
    }

    /**
     * Queue of cached inputs, oldest first. It is paired with lexCache, and both are changed only
     * while synchronized on lexCache.
     */
    private LinkedList<String> cacheQueue = new LinkedList<String>();
    private Map<String, List<LexerToken>> lexCache = new TreeMap<String, List<LexerToken>>();

    /**
     * Returns the start offsets of '?' tokens in text order; null input gives an empty list.
     */
    public List<Integer> getQuestionMarks(String input) {
        List<Integer> ret = new LinkedList<Integer>();
        if (input == null) {
            return ret;
        }

        List<LexerToken> src = Lexer.parse(input, true);
        for (LexerToken t : src) {
            if ("?".equals(t.content)) {
                ret.add(t.begin);
            }
        }
        return ret;
    }

    /**
     * Find all binds and replace it with appropriate values
     *
     * @param input SQL query/script which may contain binds
     * @return the same SQL but with binds being replaced by their values
     */
    public String inlineBinds( String input, Map<String,String> bindValues ) {
        // Rebuilds the text from lexer tokens, replacing each :name with its value. Integer values
        // are written bare; anything else becomes a single-quoted literal with embedded quotes
        // doubled, so O'Brien becomes 'O''Brien'.
        StringBuilder ret = new StringBuilder();
        List<LexerToken> src = Lexer.parse( input, true );

        boolean sawColon = false;  // Just saw a colon
        for( LexerToken t : src ) {
            if( sawColon ) {
                if( t.type == Token.IDENTIFIER || t.type == Token.DIGITS ) {
                	Object value = bindValues.get( t.content );
                    if (value instanceof Integer) {
                        ret.append(value);
                    } else {                    
                        ret.append("'"+String.valueOf(value).replace("'", "''")+"'");
                    }
                } else {
                    // A colon that is not followed by a name is written back unchanged, together
                    // with the token after it.
                    ret.append(":").append(t.content);
                }
                sawColon = false;
            }
            else if( ":".equals( t.content ) ) {
                sawColon = true;
            }
            else {
                ret.append( t.content );
            }
        }

        return ret.toString();
    }

    /**
     * Linear, case-sensitive name lookup used to drop duplicates in getBinds.
     */
    private static boolean contains(ArrayList<Bind> binds, String name) {
        for (Bind bind: binds) {
            if (bind.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
