/*
 * Parses TriG, Turtle or N-Triples text by recursive descent straight from characters, with no
 * separate token stage. Each triple is passed to the QuadHandler as processQuad(subject,
 * predicate, object, graph), with every term already in N-Triples form. parse resets all
 * per-document state, calls handler.init, reads statements until end of input and then calls
 * handler.commit; a ParseException or handler exception stops it before commit. The grammar
 * methods share one cursor, reading through peek and next over a buffer that fill refills, and
 * line and col track that cursor for error messages. Because these fields are shared, one instance
 * must finish a parse before starting another.
 */
package oracle.spatial.rdf.server.parser.ttl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oracle.spatial.rdf.server.QueryUtils;
import oracle.spatial.rdf.server.RDFException;
import oracle.spatial.rdf.server.parser.QuadHandler;

/**
 * Reads RDF data in TriG, Turtle or N-Triples (each a subset of the one before) and hands every
 * triple, with its graph, to a {@link QuadHandler}. Terms are handed on in N-Triples form; blank
 * node labels are renamed so that those of one document never meet those of another.
 */
public class TtlParser
{
  private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
  private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#";

  private Reader in;
  /**
   * The unread input lies from pos up to len. fill shifts that part to the front before reading
   * more, so lookahead can never exceed this array's size.
   */
  private final char[] buf = new char[65536];
  private int pos;
  private int len;
  /**
   * These hold the 1-based line and column of the next unread character. next advances them, and
   * they are used only to build error messages.
   */
  private int line;
  private int col;
  private String base;
  private final Map<String, String> prefixes = new HashMap<String, String>();
  /**
   * This maps each source blank node label to its renamed form, so every use of the same label
   * within one document yields the same term.
   */
  private final Map<String, String> bnodes = new HashMap<String, String>();
  private String docId;
  /**
   * One counter serves both freshBlank and the suffixes that separate clashing renamed labels. It
   * is reset for each document.
   */
  private int bnodeCount;
  private QuadHandler handler;
  /**
   * This is the graph for the triples being emitted, where null stands for the default graph.
   * wrappedGraph sets it for a block and restores the outer value afterwards.
   */
  private String graph;

  private TtlParser()
  {
  }

  public static TtlParser getParser()
  {
    // Each call returns a new parser with its own buffer and maps.
    return new TtlParser();
  }

  /**
   * Parses UTF-8 data from the stream. The handler is initialized first and committed after the
   * last triple.
   */
  public void parse(InputStream data, QuadHandler quadHandler) throws ParseException, RDFException
  {
    parse(new InputStreamReader(data, StandardCharsets.UTF_8), quadHandler, null);
  }

  /**
   * @param baseURI the IRI relative IRIs are resolved against, or null
   */
  public void parse(Reader data, QuadHandler quadHandler, String baseURI) throws ParseException, RDFException
  {
    this.in = data;
    this.pos = 0;
    this.len = 0;
    this.line = 1;
    this.col = 1;
    this.base = baseURI;
    this.prefixes.clear();
    this.bnodes.clear();
    // The document id is the first 12 hex characters of a random UUID with its dashes removed. For
    // example, a UUID beginning 1b4e28ba-2fa1 gives 1b4e28ba2fa1. Every blank node name in this
    // document carries this id.
    this.docId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    this.bnodeCount = 0;
    this.handler = quadHandler;
    this.graph = null;
    // init runs before any statement is read, and commit is reached only when every statement has
    // parsed.
    handler.init();
    skipWs();
    // peek returns -1 only at end of input, so this loop ends exactly when the data runs out after
    // whitespace and comments.
    while (peek() >= 0)
    {
      statement();
      skipWs();
    }
    handler.commit();
  }

  // ------------------------------------------------------------------------- grammar

  private void statement() throws ParseException, RDFException
  {
    // @prefix and @base are matched case-sensitively and must end with '.', while the PREFIX, BASE
    // and GRAPH keywords below are matched case-insensitively and take no '.'.
    int c = peek();
    if (c == '@')
    {
      String kw = atKeyword();
      if (kw.equals("prefix"))
      {
        prefixDecl();
      }
      else if (kw.equals("base"))
      {
        skipWs();
        // The new base is itself resolved against the previous base, so a relative @base builds on
        // the one before it.
        base = resolve(iriRef());
      }
      else
      {
        throw error("Unknown directive @" + kw);
      }
      skipWs();
      expect('.');
      return;
    }
    if (startsWord("PREFIX"))
    {
      word();
      prefixDecl();
      return;
    }
    if (startsWord("BASE"))
    {
      word();
      skipWs();
      base = resolve(iriRef());
      return;
    }
    if (startsWord("GRAPH"))
    {
      word();
      skipWs();
      String g = graphLabel();
      skipWs();
      wrappedGraph(g);
      return;
    }
    if (c == '{')
    {
      wrappedGraph(null);
      return;
    }
    // A bracketed subject may stand alone, as in [ p o ] . with nothing after it, so the property
    // list here is optional; a collection subject below still needs one.
    if (c == '[')
    {
      String s = bracketSubject();
      skipWs();
      if (peek() != '.')
      {
        predicateObjectList(s);
        skipWs();
      }
      expect('.');
      return;
    }
    if (c == '(')
    {
      String s = collection();
      skipWs();
      predicateObjectList(s);
      skipWs();
      expect('.');
      return;
    }
    // Otherwise the subject is an IRI, prefixed name or labelled blank node. If '{' follows, that
    // term names a TriG graph block instead of starting triples.
    String s = iriOrBlank();
    skipWs();
    if (peek() == '{')
    {
      if (s.startsWith("_:"))
      {
        throw error("A graph name must be an IRI");
      }
      wrappedGraph(s);
      return;
    }
    predicateObjectList(s);
    skipWs();
    expect('.');
  }

  private void prefixDecl() throws ParseException
  {
    skipWs();
    String name = nameUntilColon();
    expect(':');
    skipWs();
    // A later declaration of the same prefix replaces the earlier one, and only names read after
    // it use the new IRI.
    prefixes.put(name, resolve(iriRef()));
  }

  private String graphLabel() throws ParseException
  {
    // An empty [ ] label gives null, so the block's triples go to the same null graph as triples
    // outside any block.
    if (peek() == '[')
    {
      next();
      skipWs();
      expect(']');
      return null;
    }
    String g = iriOrBlank();
    if (g.startsWith("_:"))
    {
      throw error("A graph name must be an IRI");
    }
    return g;
  }

  private void wrappedGraph(String g) throws ParseException, RDFException
  {
    expect('{');
    // The enclosing graph is saved and restored at the end, so after the closing '}' triples again
    // go to the graph that was current before the block.
    String saved = graph;
    graph = g;
    skipWs();
    while (peek() != '}')
    {
      if (peek() < 0)
      {
        throw error("Unterminated graph");
      }
      String s;
      if (peek() == '[')
      {
        s = bracketSubject();
        skipWs();
        // Inside a block, a bracketed subject may be followed directly by '.' or '}', as in { [ p
        // o ] }.
        if (peek() != '.' && peek() != '}')
        {
          predicateObjectList(s);
        }
      }
      else
      {
        s = peek() == '(' ? collection() : iriOrBlank();
        skipWs();
        predicateObjectList(s);
      }
      skipWs();
      // The '.' after the last triple in a block is optional: { s p o } and { s p o . } both
      // parse.
      if (peek() == '.')
      {
        next();
        skipWs();
      }
      else if (peek() != '}')
      {
        throw error("Expected '.' or '}'");
      }
    }
    // This consumes the closing '}'; the loop stops only when it is the next character.
    next();
    graph = saved;
  }

  /**
   * Emits one triple per object. For example, s p o1, o2 ; q o3 emits (s p o1), (s p o2) and (s q
   * o3). Runs of ';' are skipped, and a trailing ';' before '.', ']', '}' or end of input ends the
   * list.
   */
  private void predicateObjectList(String subject) throws ParseException, RDFException
  {
    while (true)
    {
      String p = verb();
      skipWs();
      while (true)
      {
        String o = object();
        emit(subject, p, o);
        skipWs();
        if (peek() == ',')
        {
          next();
          skipWs();
          continue;
        }
        break;
      }
      if (peek() != ';')
      {
        return;
      }
      while (peek() == ';')
      {
        next();
        skipWs();
      }
      int c = peek();
      if (c == '.' || c == ']' || c == '}' || c < 0)
      {
        return;
      }
    }
  }

  private String verb() throws ParseException
  {
    // 'a' means rdf:type only when a delimiter follows it, so a:b and abc fall through to
    // iriOrBlank as names.
    if (peek() == 'a' && isDelimiter(peek(1)))
    {
      next();
      return "<" + RDF_NS + "type>";
    }
    String p = iriOrBlank();
    if (p.startsWith("_:"))
    {
      throw error("A predicate must be an IRI");
    }
    return p;
  }

  private String object() throws ParseException, RDFException
  {
    int c = peek();
    if (c == '[')
    {
      return bracketSubject();
    }
    if (c == '(')
    {
      return collection();
    }
    if (c == '"' || c == '\'')
    {
      return literal();
    }
    // A leading sign or '.' always goes to number, which throws if no digit follows.
    if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9'))
    {
      return number();
    }
    // startsWord needs a non-name, non-colon character after the word, so true:x is read below as
    // a prefixed name.
    if ((startsWord("true") || startsWord("false")))
    {
      String w = word();
      return "\"" + w + "\"^^<" + XSD_NS + "boolean>";
    }
    return iriOrBlank();
  }

  /**
   * [ ... ]: a fresh blank node, with the triples of its property list emitted.
   */
  private String bracketSubject() throws ParseException, RDFException
  {
    expect('[');
    String bn = freshBlank();
    skipWs();
    if (peek() != ']')
    {
      predicateObjectList(bn);
      skipWs();
    }
    expect(']');
    return bn;
  }

  /**
   * For example, ( a b ) returns node n1 and emits (n1 first a), (n1 rest n2), (n2 first b) and
   * (n2 rest nil). The empty list ( ) emits nothing and returns rdf:nil itself.
   */
  private String collection() throws ParseException, RDFException
  {
    expect('(');
    skipWs();
    String head = null;
    String prev = null;
    while (peek() != ')')
    {
      if (peek() < 0)
      {
        throw error("Unterminated collection");
      }
      // The list node is numbered before its item is parsed, so blank nodes nested in the item get
      // higher counter values, and their triples are emitted before this node's rest and first
      // links.
      String node = freshBlank();
      String item = object();
      if (prev == null)
      {
        head = node;
      }
      else
      {
        emit(prev, "<" + RDF_NS + "rest>", node);
      }
      emit(node, "<" + RDF_NS + "first>", item);
      prev = node;
      skipWs();
    }
    next();
    if (prev == null)
    {
      return "<" + RDF_NS + "nil>";
    }
    emit(prev, "<" + RDF_NS + "rest>", "<" + RDF_NS + "nil>");
    return head;
  }

  private void emit(String s, String p, String o) throws RDFException
  {
    // An RDFException from the handler passes straight out and ends the parse without commit.
    handler.processQuad(s, p, o, graph);
  }

  // ------------------------------------------------------------------------- terms

  private String iriOrBlank() throws ParseException
  {
    int c = peek();
    if (c == '<')
    {
      return "<" + resolve(iriRef()) + ">";
    }
    if (c == '_' && peek(1) == ':')
    {
      next();
      next();
      String label = localName();
      if (label.length() == 0)
      {
        throw error("Empty blank node label");
      }
      String mapped = bnodes.get(label);
      if (mapped == null)
      {
        // Characters outside A-Za-z0-9_ become '_', so the labels a.b and a-b both map to
        // _:b<docId>xa_b. containsValue then gives the second one a counter suffix, such as _3, so
        // the two stay distinct.
        mapped = "_:b" + docId + "x" + label.replaceAll("[^A-Za-z0-9_]", "_");
        if (bnodes.containsValue(mapped))
        {
          mapped = mapped + "_" + (++bnodeCount);
        }
        bnodes.put(label, mapped);
      }
      return mapped;
    }
    // This branch matches [] only with no space inside; [ ] with a space is handled by the callers
    // through bracketSubject.
    if (c == '[' && peek(1) == ']')
    {
      next();
      next();
      return freshBlank();
    }
    // The prefix may be empty, so :x looks up the prefix declared as ':'.
    String prefix = nameUntilColon();
    if (peek() != ':')
    {
      throw error("Expected an IRI, a prefixed name or a blank node");
    }
    next();
    String ns = prefixes.get(prefix);
    if (ns == null)
    {
      throw error("Undefined prefix " + prefix + ":");
    }
    return "<" + ns + localName() + ">";
  }

  private String freshBlank()
  {
    // Fresh nodes use 'n' after the document id where renamed labels use 'x', so within one
    // document a generated name never equals a renamed label.
    return "_:b" + docId + "n" + (++bnodeCount);
  }

  private String resolve(String iri)
  {
    if (base == null)
    {
      return iri;
    }
    try
    {
      URI u = new URI(iri);
      return u.isAbsolute() ? iri : new URI(base).resolve(u).toString();
    }
    catch (URISyntaxException e)
    {
      return iri;
    }
  }

  private String iriRef() throws ParseException
  {
    expect('<');
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      int c = next();
      if (c < 0)
      {
        throw error("Unterminated IRI");
      }
      if (c == '>')
      {
        return sb.toString();
      }
      if (c == '\\')
      {
        int e = next();
        if (e != 'u' && e != 'U')
        {
          throw error("Invalid escape in IRI");
        }
        int cp = hex(e == 'u' ? 4 : 8);
        if (cp <= 0x20 || "<>\"{}|^`\\".indexOf(cp) >= 0)
        {
          throw error("Invalid character in IRI");
        }
        sb.appendCodePoint(cp);
        continue;
      }
      // Control characters, space and <"{}|^` end the IRI with an error, while a literal backslash
      // never gets this far because the branch above handles it.
      if (c <= 0x20 || "<\"{}|^`".indexOf(c) >= 0)
      {
        throw error("Invalid character in IRI");
      }
      sb.append((char) c);
    }
  }

  /**
   * Reads exactly n characters as a hexadecimal number, so 00E9 gives 233. At end of input, next
   * returns -1, Character.digit returns -1 for it, and the method throws.
   */
  private int hex(int n) throws ParseException
  {
    int v = 0;
    for (int i = 0; i < n; i++)
    {
      int d = Character.digit(next(), 16);
      if (d < 0)
      {
        throw error("Invalid hexadecimal escape");
      }
      v = v * 16 + d;
    }
    return v;
  }

  private String literal() throws ParseException, RDFException
  {
    int q = next();
    // q is the opening quote character; two more of the same mark a long string, which may hold
    // line breaks and single quotes. For example, """a"b""" holds a"b.
    boolean isLong = peek() == q && peek(1) == q;
    if (isLong)
    {
      next();
      next();
    }
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      int c = next();
      if (c < 0)
      {
        throw error("Unterminated string");
      }
      if (c == q)
      {
        if (!isLong)
        {
          break;
        }
        if (peek() == q && peek(1) == q)
        {
          next();
          next();
          break;
        }
        sb.append((char) c);
        continue;
      }
      if (!isLong && (c == '\n' || c == '\r'))
      {
        throw error("Line end in string");
      }
      if (c == '\\')
      {
        int e = next();
        switch (e)
        {
          case 't':
            sb.append('\t');
            break;
          case 'b':
            sb.append('\b');
            break;
          case 'n':
            sb.append('\n');
            break;
          case 'r':
            sb.append('\r');
            break;
          case 'f':
            sb.append('\f');
            break;
          case '"':
          case '\'':
          case '\\':
            sb.append((char) e);
            break;
          case 'u':
            sb.appendCodePoint(hex(4));
            break;
          case 'U':
            sb.appendCodePoint(hex(8));
            break;
          default:
            throw error("Invalid escape in string");
        }
        continue;
      }
      sb.append((char) c);
    }
    // The decoded content goes through QueryUtils.escapeSpecialChars before it is wrapped in
    // double quotes, whichever quote character the source used.
    String lit = "\"" + QueryUtils.escapeSpecialChars(sb.toString()) + "\"";
    if (peek() == '@')
    {
      next();
      StringBuilder lang = new StringBuilder();
      while (Character.isLetterOrDigit(peek()) || peek() == '-')
      {
        lang.append((char) next());
      }
      // The tag must be letters, optionally followed by '-'-separated runs of letters or digits:
      // en-GB passes, while -en and en- fail.
      if (lang.length() == 0 || !lang.toString().matches("[A-Za-z]+(-[A-Za-z0-9]+)*"))
      {
        throw error("Invalid language tag");
      }
      return lit + "@" + lang;
    }
    if (peek() == '^' && peek(1) == '^')
    {
      next();
      next();
      // The datatype can be written as an IRI or as a prefixed name; a blank node is rejected.
      String dt = iriOrBlank();
      if (dt.startsWith("_:"))
      {
        throw error("A datatype must be an IRI");
      }
      return lit + "^^" + dt;
    }
    return lit;
  }

  /**
   * The type follows the form: 12 is an integer, 1.5 or .5 is a decimal, and 1e3 or 1.5E-2 is a
   * double. The lexical form is kept as written, so +01 stays +01.
   */
  private String number() throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    if (peek() == '+' || peek() == '-')
    {
      sb.append((char) next());
    }
    boolean digits = false;
    while (peek() >= '0' && peek() <= '9')
    {
      sb.append((char) next());
      digits = true;
    }
    String type = "integer";
    // A '.' counts as a decimal point only when a digit follows it, so in 12. the '.' is left to
    // end the statement.
    if (peek() == '.' && peek(1) >= '0' && peek(1) <= '9')
    {
      sb.append((char) next());
      while (peek() >= '0' && peek() <= '9')
      {
        sb.append((char) next());
      }
      digits = true;
      type = "decimal";
    }
    if (peek() == 'e' || peek() == 'E')
    {
      sb.append((char) next());
      if (peek() == '+' || peek() == '-')
      {
        sb.append((char) next());
      }
      if (!(peek() >= '0' && peek() <= '9'))
      {
        throw error("Invalid number");
      }
      while (peek() >= '0' && peek() <= '9')
      {
        sb.append((char) next());
      }
      type = "double";
    }
    // This rejects a lone sign and forms such as -e5, since neither has a digit before the
    // exponent.
    if (!digits)
    {
      throw error("Invalid number");
    }
    return "\"" + sb + "\"^^<" + XSD_NS + type + ">";
  }

  // ------------------------------------------------------------------------- names

  private static boolean isNameChar(int c)
  {
    // The c >= 0 test makes the end-of-input value -1 a non-name character. The middle dot counts
    // as a name character.
    return c >= 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '\u00B7');
  }

  /**
   * verb uses this to decide whether a bare 'a' stands alone.
   */
  private static boolean isDelimiter(int c)
  {
    return c < 0 || Character.isWhitespace(c) || c == '<' || c == '[' || c == '(' || c == '"' || c == '\'' || c == '_';
  }

  private String nameUntilColon() throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    // A '.' is taken only when a name character follows it, so a prefix never ends with '.'. The
    // ':' itself is left for the caller.
    while (isNameChar(peek()) || (peek() == '.' && isNameChar(peek(1))))
    {
      sb.append((char) next());
    }
    return sb.toString();
  }

  /**
   * The local part of a prefixed name or a blank node label; it does not end with '.'.
   */
  private String localName() throws ParseException
  {
    StringBuilder sb = new StringBuilder();
    while (true)
    {
      int c = peek();
      // ':' is allowed inside the local part, so p:a:b gives the local name a:b.
      if (isNameChar(c) || c == ':')
      {
        sb.append((char) next());
      }
      else if (c == '.' && (isNameChar(peek(1)) || peek(1) == ':' || peek(1) == '%' || peek(1) == '\\'))
      {
        sb.append((char) next());
      }
      else if (c == '%')
      {
        // '%' and the two characters after it are copied as they stand.
        sb.append((char) next()).append((char) next()).append((char) next());
      }
      else if (c == '\\')
      {
        // The backslash is dropped and the character after it is kept, so a\.b gives a.b.
        next();
        sb.append((char) next());
      }
      else
      {
        return sb.toString();
      }
    }
  }

  private String atKeyword() throws ParseException
  {
    expect('@');
    StringBuilder sb = new StringBuilder();
    // Only letters are read, and statement compares the result case-sensitively, so @PREFIX is
    // reported as an unknown directive.
    while (Character.isLetter(peek()))
    {
      sb.append((char) next());
    }
    return sb.toString();
  }

  /**
   * Compares case-insensitively without consuming anything. For example, graph <g> matches GRAPH,
   * but GRAPHS and GRAPH:x do not.
   */
  private boolean startsWord(String w) throws ParseException
  {
    for (int i = 0; i < w.length(); i++)
    {
      int c = peek(i);
      if (c < 0 || Character.toUpperCase(c) != Character.toUpperCase(w.charAt(i)))
      {
        return false;
      }
    }
    int after = peek(w.length());
    return !isNameChar(after) && after != ':';
  }

  private String word()
  {
    StringBuilder sb = new StringBuilder();
    // After a startsWord match, this consumes exactly the matched keyword, because startsWord
    // checked that no name character follows it.
    while (isNameChar(peek()))
    {
      sb.append((char) next());
    }
    return sb.toString();
  }

  // ------------------------------------------------------------------------- characters

  private int peek()
  {
    return peek(0);
  }

  private int peek(int ahead)
  {
    if (pos + ahead >= len)
    {
      // Asking for ahead + 1 characters makes sure the requested position is buffered unless the
      // input ends first.
      fill(ahead + 1);
    }
    return pos + ahead < len ? buf[pos + ahead] : -1;
  }

  private int next()
  {
    // At end of input, nothing moves and -1 is returned again, so repeated calls are harmless.
    int c = peek();
    if (c >= 0)
    {
      pos++;
      if (c == '\n')
      {
        line++;
        col = 1;
      }
      else
      {
        col++;
      }
    }
    return c;
  }

  private void fill(int need)
  {
    if (pos > 0)
    {
      // The unread characters are moved to the front so the whole array after them is free for the
      // next read.
      System.arraycopy(buf, pos, buf, 0, len - pos);
      len -= pos;
      pos = 0;
    }
    try
    {
      // read may return fewer characters than asked for, so reading repeats until need characters
      // are buffered, the array is full or read returns -1.
      while (len < need && len < buf.length)
      {
        int n = in.read(buf, len, buf.length - len);
        if (n < 0)
        {
          return;
        }
        len += n;
      }
    }
    catch (IOException e)
    {
      // The IOException becomes TokenMgrError, an unchecked Error, so it passes through callers
      // that catch only ParseException or RDFException.
      throw new TokenMgrError("Unable to read RDF data: " + e.getMessage());
    }
  }

  private void skipWs()
  {
    while (true)
    {
      int c = peek();
      if (c == '#')
      {
        // A '#' comment runs to the end of the line. The newline itself is left for the whitespace
        // branch on the next pass.
        while (c >= 0 && c != '\n')
        {
          next();
          c = peek();
        }
      }
      else if (c >= 0 && Character.isWhitespace(c))
      {
        next();
      }
      else
      {
        return;
      }
    }
  }

  private void expect(char c) throws ParseException
  {
    if (peek() != c)
    {
      throw error("Expected '" + c + "'");
    }
    next();
  }

  private ParseException error(String message)
  {
    int c = peek();
    String found = c < 0 ? "<EOF>" : "'" + (char) c + "'";
    return new ParseException(message + ": encountered " + found + " at line " + line + ", column " + col);
  }
}
