/*
 * Handles Language Server Protocol requests and notifications for SQL documents. Each handler
 * reads a parsed JSON parameter tree, decodes the quoted document URI into lastUrl, and looks up
 * the BackgroundParser stored in the parsers map under that URI. Most handlers then wait for that
 * parser to finish before building a response object or JSON string from its registry, tokens and
 * parse tree. Database connections live in establishedConnections, keyed by connection string and
 * holding either a Connection or the SQLException from the attempt. Commands go first to a static
 * table of named remote procedures filled in the static initializer, then to the document's code
 * lenses, and executed statements can be appended to a history.sql document.
 */
package oracle.dbtools.lsp;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import oracle.dbtools.app.Completer;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.Format;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.lsp.commands.CodeLens;
import oracle.dbtools.lsp.dictionary.ArboriCatalog;
import oracle.dbtools.lsp.dictionary.Item;
import oracle.dbtools.lsp.dictionary.OracleDictionary;
import oracle.dbtools.lsp.dictionary.Registry;
import oracle.dbtools.lsp.dictionary.SymbolContext;
import oracle.dbtools.lsp.features.CodeAction;
import oracle.dbtools.lsp.features.Color;
import oracle.dbtools.lsp.features.ColorInformation;
import oracle.dbtools.lsp.features.ColorPresentation;
import oracle.dbtools.lsp.features.Command;
import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.lsp.features.DocumentSymbol;
import oracle.dbtools.lsp.features.FoldingRange;
import oracle.dbtools.lsp.features.Location;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.lsp.features.SemanticTokens;
import oracle.dbtools.lsp.features.SymbolInformation;
import oracle.dbtools.lsp.features.WorkspaceEdit;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.NamedValue;
import oracle.dbtools.parser.json.ResponseError;
import oracle.dbtools.parser.json.Util;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.scripting.Script;
import oracle.dbtools.scripting.ScriptingUtils;
import oracle.dbtools.util.Service;

/**
 * The engine calls one of the methods after receiving
 * respective requests or notifications.
 *
 */
public class LanguageServer {
  public LSP getLSP() {return lsp;}
  /**
   * Engine that owns this server; handlers use it to create files, log, post asynchronous
   * responses and check for cancelled or superseded requests.
   */
  private LSP lsp;
  
  /**
   * async parsers mapped to URL
   */
  public HashMap<String,BackgroundParser> parsers = new HashMap<String,BackgroundParser>();
  /**
   * Map connection string to Connection, or to the SQLException from connecting
   */
  HashMap<String,Object> establishedConnections = new HashMap<String,Object>();
  /**
   * Returns one of three things: a live Connection, the SQLException recorded when connecting
   * failed, or null when the string was never opened. Callers such as colorInfo and codeAction
   * tell these apart with instanceof.
   */
  public Object getConnection(String connStr) {
    Object ret = establishedConnections.get(connStr);
    return ret;    
  }
  /**
   * Decoded URI of the most recent document a handler touched, still wrapped in its JSON quotes so
   * it matches the parsers keys. The command callbacks and logStatement act on this document
   * rather than on one passed to them.
   */
  protected String lastUrl = null;
  /**
   * Set by initialize from clientInfo.name, with the surrounding quotes removed.
   */
  public String clientName;
  public String getLastUrl() {return lastUrl;}
  /**
   * Pick up associated full connect string.
   */
  public String associatedFullConnStr(String url) {
    // The url must be in the quoted key form. Returns null when no parser is open for it;
    // otherwise the registry supplies the string.
    BackgroundParser parser = parsers.get(url);
    if (parser == null) { 
      return null;
    }
    Registry registry = parser.getRegistry();
    return registry.fullConnString();
  }
  /**
   * Pick up Registry associated with a URL.
   */
  public Registry getAssociatedRegistry(String url) {
    // Same lookup as associatedFullConnStr, returning the registry itself or null when no parser
    // is open for the url.
    BackgroundParser parser = parsers.get(url);
    if (parser == null) { 
      return null;
    }
    return parser.getRegistry();    
  }
  /**
   * Register connection in LanguageServer
   */
  public void addConnection(String connectionString, Object conn) {
    // Any earlier entry is overwritten, so a reconnect replaces either a prior Connection or a
    // prior recorded failure.
    establishedConnections.put(connectionString,conn); // update always since endpoint be re-established
  }
  /**
   * Open Connection to connectionString
   */
  public void openConnection(String connectionString) {
    // A failed attempt is stored as its SQLException instead of being thrown, so later lookups can
    // show an error state that differs from "never connected".
    try {
      Connection connection = DriverManager.getConnection(connectionString);
      addConnection(connectionString,connection);
    } catch (SQLException e) {
      addConnection(connectionString,e);
    }
  }
  /**
   * Close Connection to connectionString
   */
  public void closeConnection(String connectionString) {
    // Registries tied to the string are liquidated before the entry is removed and the Connection
    // closed; SQLExceptions from close are ignored, and a stored failure is simply dropped.
    liquidateConnection(connectionString);
    Object conn = establishedConnections.remove(connectionString);
    if (conn instanceof Connection) {
      try { ((Connection)conn).close(); } catch (SQLException e) {}
    }
  }
  /**
   * Liquidate the registries whose connection matches connstr
   * @param connstr connection string
   */
  public void liquidateConnection(String connstr) {
    // Matching uses the redacted form on both sides: OracleDictionary.redactedConnectString for
    // the argument and redactedConnString for each registry. Registries that report no connection
    // string are skipped, and every match is liquidated, not just the first.
    for (BackgroundParser parser : parsers.values()) {
      Registry registry = parser.getRegistry(); 
      registry.getConnection();
      String candidate = registry.redactedConnString();
      if (candidate == null) { continue; }
      if (OracleDictionary.redactedConnectString(connstr).equals(candidate)) {
        registry.liquidate();
      }
    }
  }
  
  public BackgroundParser getParser(String url) throws IOException {
    // add quotes around the URL to match the parser keys
    if (url.charAt(0) != '"') {
      url =  "\"" + url + "\""; 
    }
    BackgroundParser ret = parsers.get(url);
    if (ret == null) {
      // retry with forward slashes
      return parsers.get(url.replace("\\","/")); 
    } else {
      return ret;
    }
  }

  public LanguageServer(LSP lsp) {
    this.lsp = lsp;
  }

  /**
   * @param workspaceFolders JSON block to harvest
   * @return the harvested dictionary root URI, or null
   */
  private String extractDictUri(NamedValue workspaceFolders) {
    // Scans the folders for the first whose quoted name equals OracleDictionary.dictFolder,
    // ignoring case. It decodes that folder's uri and strips the quotes. Returns null for a null
    // block or when no folder matches.
    String ret = null;
    if (workspaceFolders == null) { return ret; }
    for (NamedValue el: workspaceFolders.composite) {
      NamedValue name = el.child("\"name\"");
      if (name == null || !name.atomic.equalsIgnoreCase("\"" + OracleDictionary.dictFolder + "\"") ) {
        continue;  
      } 
      NamedValue uri = el.child("\"uri\""); 
      String uriStr = URLDecoder.decode(uri.atomic);
      // uriStr = "file://localhost/folder/dbdict"
      ret = uriStr.substring(1,uriStr.length() - 1); // peel off quotes
      String suffix = ret.substring(ret.length() - OracleDictionary.dictFolder.length());
      if (suffix.equalsIgnoreCase(OracleDictionary.dictFolder)) {
        // Place "dbdict" folder in the parent folder
        ret = ret.substring(0,ret.length() - OracleDictionary.dictFolder.length() - 1);
      }
      break;
    }
    return ret;
  }

  /**
   * Records rootUri without quotes and picks dictionaryUri from workspaceFolders, falling back to
   * rootUri. It also stores the client name and returns the capabilities JSON that governs how the
   * client sends later requests.
   */
  public String initialize(NamedValue param) {
    NamedValue rootUri = param.child("\"rootUri\"");
    // A JSON null arrives as the bare text null without quotes, while strings keep theirs;
    // inmemory:/ is substituted so the quote-stripping below still works.
    if ("null".equals(rootUri.atomic)) {
      // for no-directory projects
      rootUri.atomic = "\"inmemory:/\"";        
    }
    this.rootUri = rootUri.atomic.substring(1,rootUri.atomic.length() - 1); // peel off quotes
    try {
      dictionaryUri = extractDictUri(param.child("\"workspaceFolders\""));
    } catch (Throwable exc) {}
    if (dictionaryUri == null) {
      dictionaryUri = this.rootUri;  // default
    }
    NamedValue clientInfo = param.child("\"clientInfo\"");
    NamedValue name = clientInfo.child("\"name\"");
    clientName = name.atomic.substring(1,name.atomic.length() - 1);
// Builds comma-separated quoted lists for the semantic token legend; types {a,b} give "a","b". The
// order must stay that of the SemanticTokens arrays, because LSP clients decode token types and
// modifiers by their index in the legend.
StringBuilder tokenTypes = new StringBuilder();
for (int i=0; i<SemanticTokens.semanticTokenTypes.length; i++) { if (0<i) { tokenTypes.append(','); } tokenTypes.append('"'); tokenTypes.append(SemanticTokens.semanticTokenTypes[i]); tokenTypes.append('"'); }     
StringBuilder tokenModifiers = new StringBuilder();
for (int i=0; i<SemanticTokens.semanticTokenModifiers.length; i++) { if (0<i) { tokenModifiers.append(','); } tokenModifiers.append('"');  tokenModifiers.append(SemanticTokens.semanticTokenModifiers[i]); tokenModifiers.append('"'); }     
    // Change kind 1 is full-document sync in LSP, which is why didChangeTextDocument reads only
    // the first content change as the whole new text. The "." trigger character makes clients
    // request completion after a qualifier dot.
    return ""
    +"{\"capabilities\": { "
    +"\"completionProvider\": {\"triggerCharacters\":[\".\"],\"hoverProvider\":true} "          
    +", \"codeLensProvider\": {\"resolveProvider\":true}  "          
    +",\"dynamicRegistration\": true  "          
    +",\"hoverProvider\" : true  "          
    +",\"definitionProvider\" : true  "          
    +",\"documentFormattingProvider\": true  "          
    +",\"foldingRangeProvider\": true  "          
    +",\"hasDiagnosticRelatedInformationCapability\": true "          
    +", \"hasConfigurationCapability\": true  "          
    +",\"colorProvider\": true  "          
    +",\"documentSymbolProvider\": true  "          
    +", \"renameProvider\": true  "          
    +", \"codeActionProvider\": true  "          
    +",  \"textDocumentSync\": {\"openClose\":true, \"change\": 1 }   "          
    +",  \"executeCommandProvider\": {\"commands\":[\"workspace/executeCommand\",\"run-command\"]}   "          
    +",\"semanticTokensProvider\": {\"full\": true,\"legend\": {\"tokenTypes\":[ "
    + tokenTypes.toString()
    + " ],\"tokenModifiers\":["
    + tokenModifiers.toString().toString()
    + "]} } "          
    +",\"workspace\": {\"workspaceFolders\": {\"changeNotifications\": true}} "          
    +"} }"          
    ;
  }
  
  /**
   * When set, initWorkspace() does nothing.
   */
  private static boolean skipInitWorkspace = true;
  
  /**
   * Workspace root without quotes, or inmemory:/ for projects without a folder. It is the base for
   * copied workspace files, for the default init.js path and for the default dictionaryUri.
   */
  public String rootUri = null;
  /**
   * When enabled, copies init.js into rootUri/menu, runs it, then copies two SQL files. The copy
   * must come before runInitJS: with no dbtools.lsp.init property, runInitJS reads
   * rootUri/menu/init.js.
   */
  private void initWorkspace() {
    if (skipInitWorkspace) { return; }
    // init.js
    copyIntoWorkspace("menu/init.js");
    runInitJS();
    // autotrace.sql
    copyIntoWorkspace("menu/autotrace.sql");
    // connections.sql
    copyIntoWorkspace("menu/connections.sql");
  }
  /**
   * Reads a resource under workspace/ relative to this class and creates it at rootUri/filename
   * through the engine. An IOException is printed, and initWorkspace goes on with its next step.
   */
  private void copyIntoWorkspace(String filename) {        
    try {
      String content = Service.readFile(this.getClass(), "workspace/"+filename);
      getLSP().createFile(rootUri+"/"+filename, content, false);
    } catch (IOException exc) {
      exc.printStackTrace();
    }
  }
  /**
   * Run Javascript code from "dbtools.lsp.init" property location, or from rootUri+"/menu/init.js".
   * 
   */
  protected void runInitJS() {      
    // Resolves the script path. A dbtools.lsp.init value ending in a slash or backslash is a
    // folder, so /opt/x/ gives /opt/x/menu/init.js; any other value is the file itself. With no
    // property, the path is rootUri/menu/init.js.
    try {
      String content = null;
      String filename = "menu/init.js";
      {
        Properties pr = System.getProperties();
        String m=(String)pr.get("dbtools.lsp.init");
        if (m != null) {
          if (m.endsWith("/") || m.endsWith("\\")) {
            filename = m + filename; 
          } else {
            filename = m;
          }
        } else {
          filename = rootUri + "/" + filename;
        }
      }
      // A missing file is logged as severe, leaving content null, so the method returns without
      // running anything.
      try {
        content = Service.readFile(filename);
      } catch (IOException exc) {
        getLSP();
        LSP.Log.severe(filename + " not found"); 
      }
      
      if (content == null) { return; }
      // The script runs as JavaScript with two bindings, lsp for the engine and server for this
      // instance, so it can call back into both.
      Script s = new Script();
      s.setExtension("js");
      s.setScript(content);  
      Map<String, Object > map = new HashMap<String, Object >();
      map.put("lsp", getLSP());
      map.put("server", this);
      ScriptingUtils.runScript(s, map);            
    } catch (AssertionError exc) {
      getLSP();
      LSP.Log.log(Level.SEVERE,exc.getMessage(),exc);
    } catch (Exception exc) {
      exc.printStackTrace();
      getLSP();
      LSP.Log.log(Level.SEVERE,exc.getMessage(),exc);        
    }
  }

  /**
   * Runs initWorkspace on a new thread so the notification returns at once; nothing orders that
   * work against requests that follow.
   */
  public void initialized() {
    new Thread() {
      public void run() {
        initWorkspace();
      }
    }.start();
  }

  public void shutdown() {
    throw new RuntimeException("VT: shutdown");
    
  }

  public void didChangeConfiguration(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }

  /**
   * Dictionary root URI, e.g., file:///db/dict
   */
  public String dictionaryUri = null;
  /**
   * 'textDocument/didOpen' notification 
   * - open document
   */
  public PublishDiagnosticsParams didOpenTextDocument(NamedValue param) {
    // Creates a parser only when none exists for the decoded URI. Reopening a URI that is still
    // registered keeps the existing parser and its text rather than the text just sent. It then
    // blocks until parsing finishes and returns the diagnostics; factory failures are rethrown as
    // AssertionError.
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    NamedValue text = doc.child("\"text\"");
    String input = Util.cleanText(text.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    if (parser == null)  {
      try {
        parser = BackgroundParser.factory(input, lastUrl, this);
        parsers.put(lastUrl,parser);
      } catch (Exception exc) {
        throw new AssertionError(exc);
      }
    }
    PublishDiagnosticsParams ret = checkErrors(lastUrl);
    return ret;
  }
  
  /**
   * Update the text of parser[url] and pull its diagnostics. Wait parsing to finish.
   */
  public PublishDiagnosticsParams didChangeTextDocument(NamedValue param) {
    // Only the first element of contentChanges is read; under the full sync advertised by
    // initialize, that element carries the whole new document. The parser must already exist from
    // didOpenTextDocument.
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue contentChanges = param.child("\"contentChanges\"");
    // cannot handle partials
    NamedValue text = contentChanges.firstChild().child("\"text\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    String input = Util.cleanText(text.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    parser.updateText(input);
    return checkErrors(lastUrl);
  }

  /**
   * Returns null when waitForParsingFinish reports that it did not finish, so no diagnostics are
   * published for that round.
   */
  private PublishDiagnosticsParams checkErrors(String url) {
    BackgroundParser parser =  parsers.get(url);
    boolean done = parser.waitForParsingFinish();
    if (!done) { return null; }
    // post linting and parsing
    return parser.publishDiagnostics();            
  }

  public void willSaveTextDocument(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }

  public String willSaveWaitUntilTextDocument(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }

  public void didSaveTextDocument(NamedValue param) {
  }

  /**
   * Unknown URIs are ignored. For a known one, the parser's quit flag is set and its entry is
   * removed, so later handlers for that URI find no parser.
   */
  public void didCloseTextDocument(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");      
    String uriStr = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(uriStr); // no synchronization for now
    if (parser != null) {
      parser.quit = true;
      parsers.remove(uriStr);
    }
  }

  public void didChangeWatchedFiles(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }

  // isPrefixWildcard to be set externally
  public boolean isPrefixWildcard = true;
  /**
   * Query text with three bind positions for DBMS_METADATA.GET_DDL, which takes object type,
   * object name and schema in that order.
   */
  public static final String  definitionQuery="select DBMS_METADATA.GET_DDL(?,?,?) FROM dual\n";
  private static final String ASSOCIATE_CONNECTION = "ASSOCIATE_CONNECTION";
  private static final String DISSOCIATE_CONNECTION = "DISSOCIATE_CONNECTION";

  /**
   * Raises the static SqlCompleter limits to 999 on every call, which affects every completer
   * because they are static. Returns an empty list when the parser has no completer. The wildcard
   * prepended to prefixes is % or empty, depending on isPrefixWildcard.
   */
  public CompletionList completion(NamedValue param) throws SQLException {
    SqlCompleter.maxUsers = 999;
    SqlCompleter.maxObjects = 999;
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    Completer completer = parser.getCompleter();
    if (completer == null) { return new CompletionList(); }
    if (isPrefixWildcard) {
      completer.prefixWildcard = "%";
    } else {
      completer.prefixWildcard = "";
    }
    String input = parser.text;
    NamedValue position = param.child("\"position\"");
    int line = Integer.parseInt(position.child("\"line\"").atomic);
    int character = Integer.parseInt(position.child("\"character\"").atomic);
    parser.lastCharPos = parser.lineNo2CharPos1(line + 1) + character;
    System.out.println("completion lastPos="+parser.lastCharPos);
    return completer.complete(input, parser.lastCharPos);
  }

  public String resolveCompletionItem(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }

  /**
   * Double single quotes for use inside a SQL string literal.
   */
  private static String escapeLiteral(String s) {
    // Doubles every single quote so the value can sit inside a quoted SQL literal, so it's becomes
    // it''s; null passes through unchanged.
    return s == null ? null : s.replace("'", "''");
  }

  /**
   * Returns null without waiting while the parser is still parsing or has no registry. The cursor
   * is mapped to a token index with char2lex, and the symbol registered at that index decides the
   * hover text.
   */
  public String hover(int id, NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    if (parser.isParsing()) { return null; }
    NamedValue position = param.child("\"position\"");
    int line = Integer.parseInt(position.child("\"line\"").atomic);
    int character = Integer.parseInt(position.child("\"character\"").atomic);
    Registry catalog = parser.getRegistry();
    if (catalog == null) { return null; }
    int charPos = parser.lineNo2CharPos1(line + 1) + character;
    int from = LexerToken.char2lex(parser.src, charPos);
    SymbolContext symbol = catalog.getSymbol(from);
    if (symbol == null) {
      charPos = parser.lineNo2CharPos1(line + 1) + character;
      from = LexerToken.char2lex(parser.src, charPos);
      symbol = catalog.getSymbol(from);
      if (symbol == null) {
        return null;
      }
    }
    // Only the first candidate type picks the branch; when the registry offers several, a "?" is
    // appended to the type shown in the fallback text.
    String type = symbol.types[0].toUpperCase();
    StringBuilder ret = new StringBuilder("{\"contents\":");
    ret.append("{ ");
    ret.append(" \"kind\": \"markdown\",");
    ret.append(" \"value\": \"");
    String postfix = "\"} }";
    if (("TABLE".equals(type) || "VIEW".equals(type)) 
        && (catalog.getConnection() != null && catalog.getConnection() instanceof Connection)) {
      // The 300 ms pause lets a cancel, or a newer hover for the same id, reach the engine before
      // the dictionary query is sent. In either case the method returns the engine's cancel marker
      // string instead of running the query.
      try { Thread.sleep(300); } catch (InterruptedException exc) {}
      if (getLSP().hasCancelMethod(id)) {
        return "cancelResponce";
      }
      if (getLSP().hasPendingMethod("textDocument/hover",id)) {
        return "cancelResponce";
      }
      if (catalog instanceof OracleDictionary) {
        try {
          // Lists the table's columns for the symbol's owner, SYS or SYSTEM, with name and owner
          // passed through escapeLiteral. Each row fills Item.name with the column name and
          // Item.type with the data type.
          String query = "select 'N/A' owner, column_name object_name, data_type object_type \n"
                       + " from all_tab_cols \n"
                       + " where table_name = '"+escapeLiteral(symbol.name)  +"' and owner in ('"+escapeLiteral(symbol.owner) +"','SYS', 'SYSTEM')";
          LinkedList<Item> cols = ((OracleDictionary)catalog).query(query);
          if (0 < cols.size()) {
            // Builds a markdown table; line breaks are written as backslash-n because the text is
            // embedded in a JSON string. An empty column list instead shows the name struck
            // through, followed by "Table doesn't exist".
            ret.append("#### " + Util.sugarcoatText(symbol.name) + " \\n");
            ret.append("| Column:       |  Type:         |\\n");          
            ret.append("| :------------ | :------------  |\\n");
            for (Item col : cols) {
              ret.append("| " + Util.sugarcoatText(col.name) + " | " + col.type
                  + " |\\n");
            }
          } else {
            ret.append("~~" + symbol.name + "~~\\n\\n");
            ret.append("*Table doesn't exist*");
         }
          ret.append(postfix);
          return ret.toString();
        } catch (SQLException exc) {
          exc.printStackTrace();
        }
      }
    }
    // Fallback text shows the name and type in backticks, for example EMP    TABLE, with ?
    // appended when the symbol has more than one type.
    ret.append("`");
    ret.append(symbol.name);
    ret.append("    ");
    ret.append(type);
    ret.append(1 < symbol.types.length ? "?" : "");
    ret.append("`\\n\\n");
    // The "(Not connected)" note is added only when the registry has no live Connection and the
    // type is one of OracleDictionary.allDatatypes().
    if (catalog.getConnection() != null && catalog.getConnection() instanceof Connection ) {
      
    } else {
      if (OracleDictionary.allDatatypes().contains(type)) {
        ret.append("(Not connected)");
      }
    }
    ret.append(postfix);
    return ret.toString();
  }


  public String signatureHelp(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }


  /**
   * Waits for parsing, converts the position to a token index, and keeps that token's text for
   * messages, or N/A when the index is out of range. When no symbol is found,
   * SyntaxError.checkSyntax runs over the current text and start symbol; a syntax error is logged
   * with its details and null returned. Otherwise the registry's locate gives the answer.
   */
  public Object gotoDefinition(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    NamedValue position = param.child("\"position\"");
    int line = Integer.parseInt(position.child("\"line\"").atomic);
    int character = Integer.parseInt(position.child("\"character\"").atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    Registry catalog = parser.getRegistry();
    parser.waitForParsingFinish();
    parser.lastCharPos = parser.lineNo2CharPos1(line + 1) + character;
    int from = LexerToken.char2lex(parser.src, parser.lastCharPos);
    String tokenContent = "N/A";
    try{
      LexerToken token = parser.src.get(from);
      tokenContent = token.content;
    } catch(Throwable th){}

    SymbolContext symbol = catalog.getSymbol(from);
    if (symbol == null) {
      SyntaxError err = SyntaxError.checkSyntax(parser.text,new String[]{parser.topSymbol},parser.src,parser.earley,parser.matrix);
      String msg = "Didn't find the object " + tokenContent;
      if (err != null) {
          msg += ". " + err.getDetailedMessage();
          LSP.Log.log(Level.WARNING,msg,"");
          return null;
      } else {
        parser.lastCharPos = parser.lineNo2CharPos1(line + 1) + character;
        from = LexerToken.char2lex(parser.src, parser.lastCharPos);
        symbol = catalog.getSymbol(from);
        if (symbol == null) {
          msg = "Didn't find the object " + tokenContent;
          LSP.Log.log(Level.WARNING,msg,"");
          return null;
        } else {
          return parser.getRegistry().locate(symbol);
        }
      }
    }
    return parser.getRegistry().locate(symbol);
  }


  public String findReferences(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }


  /**
   * Returns an empty array when parsing did not finish or produced no tokens. Otherwise
   * parser.filter walks the parse tree from root to collect the outline entries.
   */
  public DocumentSymbol[] documentSymbol(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    boolean done = parser.waitForParsingFinish();
    if (!done) { return new DocumentSymbol[0]; }
    if (parser.src.size() == 0) { return new DocumentSymbol[0]; }
    DocumentSymbol[] ret = parser.filter(parser.root).toArray(new DocumentSymbol[0]);
    return ret;
  }


  /**
   * The query value is read but plays no part; the same two fixed entries come back for every
   * request.
   */
  public SymbolInformation[] workspaceSymbols(NamedValue param) {
    param.child("\"query\"");
    // placeholder symbols
    SymbolInformation[] ret = {
        new SymbolInformation("a",1,new Location("file:///Users/sample/Documents/test.sql",new Range(new Position(1,1),new Position(1,2))))
       ,new SymbolInformation("b",2,new Location("/Users/sample/Documents/scratch.json",new Range(new Position(1,1),new Position(1,2))))
       };
    return ret;
  }


  public CodeAction[] codeAction(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);        
    parser.waitForParsingFinish();
    NamedValue range = param.child("\"range\"");
    NamedValue start = range.child("\"start\"");
    int line = Integer.parseInt(start.child("\"line\"").atomic);
    int character = Integer.parseInt(start.child("\"character\"").atomic);
    if (line == 0 && character == 0) {
      // action 'associate connection' on top of the document
      List<CodeAction> ret = new LinkedList<CodeAction>();
      String fullConnSt = parser.associatedFullConnStr();
      if (fullConnSt == null) {
        for (String c : parser.languageServer.establishedConnections.keySet()) {
          if (parser.languageServer.establishedConnections.get(c) instanceof Connection) {
            // The command argument is a backtick-quoted one-liner. Given connection string c, it
            // is `ASSOCIATE_CONNECTION` `c`, which executeCommand splits on backticks into the
            // callback name and argument1 = c.
            ret.add(new CodeAction("Associate "+OracleDictionary.conn2dirName(c),new Diagnostics[]{new Diagnostics(LSP.oneRange, "xxx")}, new Command("workspace/executeCommand","arbori.oneLinerCommand","`ASSOCIATE_CONNECTION` `" + c + "`")));                    
          }
        }                
      } else {
        ret.add(new CodeAction("Dissociate "+parser.getRegistry().abbreviatedConnString(),new Diagnostics[]{new Diagnostics(LSP.oneRange, "xxx")}, new Command("workspace/executeCommand","arbori.oneLinerCommand","`DISSOCIATE_CONNECTION` `[0,0)` `"+parser.getRegistry().fullConnString()+"`")));                     
      }
      return ret.toArray(new CodeAction[ret.size()]);
    }
    return null;
  }


  /**
   * Answers asynchronously. A thread polls for the parser up to 10 times, 500 ms apart (about 5
   * s), which covers a request arriving before didOpenTextDocument registered the URI. Every path
   * puts one entry under id into asyncResponses: an empty array when the parser never appears,
   * lenses are disabled, or a parse or Arbori wait fails, and parser.codeLens otherwise.
   */
  public void codeLens(NamedValue param, int id) {        
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    // The thread captures this copy because lastUrl can be overwritten by later requests before
    // the thread runs.
    final String url = lastUrl;
    new Thread() {public void run() {
      BackgroundParser parser = parsers.get(url);       
      int i = 0;
      while (i < 10 && parser == null) {
        try { 
          Thread.sleep(500); 
        } catch (Exception exc) {
          getLSP().asyncResponses.put(id, new CodeLens[0]);
          return;
        }
        parser = parsers.get(url); 
        i += 1;
      }
      if (parser == null) {
        getLSP().asyncResponses.put(id, new CodeLens[0]);
        return;
      } else {
        if (!parser.enableCodeLens) {
          getLSP().asyncResponses.put(id, new CodeLens[0]);
          return; 
        }
        boolean done = parser.waitForParsingFinish();
        if (!done) {
          getLSP().asyncResponses.put(id, new CodeLens[0]);
          return; 
        }
        done = parser.waitForArboriFinish();
        if (!done) { 
          getLSP().asyncResponses.put(id, new CodeLens[0]);
          return; 
        }
        getLSP().asyncResponses.put(id, parser.codeLens);
      }        
    }}.start();
  }


  public CodeLens resolveCodeLens(NamedValue param) {
    // Lenses are fully resolved after 'codeLens' call
    throw new AssertionError("Not implemented");    
  }


  public String prepareRename(NamedValue param) {
    throw new AssertionError("Not implemented");    
  }


  /**
   * Renames every registered symbol that shares the declaration of the symbol under the cursor.
   * The declaration index is the symbol's declaration when positive, otherwise the cursor token
   * itself. newName arrives quoted and is inserted with its quotes stripped.
   */
  public WorkspaceEdit rename(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    NamedValue position = param.child("\"position\"");
    int line = Integer.parseInt(position.child("\"line\"").atomic);
    int character = Integer.parseInt(position.child("\"character\"").atomic);
    int offset = parser.lineNo2CharPos1(line + 1) + character;
    String newName = param.child("\"newName\"").atomic;
    int from = LexerToken.char2lex(parser.src, offset);
    // rename every symbol sharing the declaration of the symbol under the cursor;
    // the token itself is the declaration when none is known
    Registry registry = parser.getRegistry();
    SymbolContext sym = registry.getSymbol(from);
    int decl = -1;
    if (sym != null && 0 < sym.declaration) {
      decl = sym.declaration;
    } else {
      decl = from;  
    }
    Map<Range,String> changes = new HashMap<Range,String>();
    Map<Integer,SymbolContext> allSymbols = registry.getSymbols();
    for (SymbolContext s: allSymbols.values()) {
      if (s.declaration == decl) {
        LexerToken t = parser.src.get(s.pos);
        int l = parser.charPos2LineNo0(t.begin);
        int cb = t.begin - parser.lineNo2CharPos0(l);
        int ce = t.end - parser.lineNo2CharPos0(l);
        Range range = new Range(new Position(l,cb),new Position(l,ce));
        changes.put(range,  newName.substring(1,newName.length() -1));
      }
    }
    // With no sharing symbol the result is null. Otherwise the declaration token's own range is
    // added too, and the edit targets the URL without its quotes.
    if (changes.size() == 0) { return null; }
    LexerToken t = parser.src.get(decl);
    int l = parser.charPos2LineNo0(t.begin);
    int cb = t.begin - parser.lineNo2CharPos0(l);
    int ce = t.end - parser.lineNo2CharPos0(l);
    Range range = new Range(new Position(l,cb),new Position(l,ce));
    changes.put(range,  newName.substring(1,newName.length() -1));    
    return new WorkspaceEdit(lastUrl.substring(1, lastUrl.length()-1), changes);
  }
  
  
  /**
   * An added dictionary folder becomes dictionaryUri and stops processing; a removed one resets
   * dictionaryUri to rootUri. If neither list contains the folder, the value is unchanged.
   */
  public void didChangeWorkspaceFolders(NamedValue param) {
    NamedValue event =  param.child("\"event\""); 
    {
      NamedValue added =  event.child("\"added\""); 
      String addedUri = extractDictUri(added);
      if (addedUri != null) {
        dictionaryUri = addedUri;
        return;
      }
    }
    {
      NamedValue removed =  event.child("\"removed\""); 
      String removedUri = extractDictUri(removed);
      if (removedUri != null) {
        dictionaryUri = rootUri;
        return;
      }
    }
  }

  /**
   * Formatter used by formatting()
   */
  public Format format = new Format();
  public Format getFormat() { return format; }

  /**
   * Format the document
   */
  public String formatting(NamedValue param) throws IOException {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);
    String input = parser.text;
    String formatted = format.format(input);
    int lastLine = parser.charPos2LineNo1(input.length());
    // The formatted text goes inside a JSON string literal, so it passes through
    // Util.sugarcoatText first, as the other handlers that embed text in JSON do.
    String result = Util.sugarcoatText(formatted);
    return "[{"
       +"\"range\":{\"start\":{\"line\":0,\"character\":0},\"end\":{\"line\":"+lastLine+",\"character\":0}}, "
       +"\"newText\":\""+ result + "\""
       +"}]";
  }
  
  /**
   * Called from a request
   * read [lastUrl]
   * @param id is from the request
   */
  public void documentColor(NamedValue param, int id) {
    // Same asynchronous pattern as codeLens: it polls up to 10 times at 500 ms, and exactly one
    // array is posted under id, empty when the parser never appears.
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    final String url = lastUrl;
    new Thread() {public void run() {
      BackgroundParser parser = parsers.get(url);       
      int i = 0;
      while (i < 10 && parser == null) {
        try { 
          Thread.sleep(500); 
        } catch (Exception exc) {
          getLSP().asyncResponses.put(id, new ColorInformation[0]);
          return;
        }
        parser = parsers.get(url); 
        i += 1;
      }
      if (parser == null) {
        getLSP().asyncResponses.put(id, new ColorInformation[0]);
        return;
      } else {
        getLSP().asyncResponses.put(id, colorInfo(parser));
      }        
    }}.start();            
  }
  
  /**
   * Walks parse nodes in next() order from the root and returns at the first node that spans no
   * tokens. Each colored range covers the single character where the node's first token begins.
   * The grammar symbol indexes may be absent, so each one is null-checked before contains is
   * called.
   */
  private ColorInformation[] colorInfo(BackgroundParser parser) {
    boolean done = parser.waitForParsingFinish();
    if (!done) { return new ColorInformation[0]; }
    Set<ColorInformation> ret = new HashSet<ColorInformation>();
    Integer connect = parser.earley.symbolIndexes.get("connect");
    Integer parse = parser.earley.symbolIndexes.get("parse");
    Integer CONNECT = parser.earley.symbolIndexes.get("CONNECT");
    for (ParseNode p = parser.root; p != null; p = p.next()) {
      if (p.from == p.to) { return ret.toArray(new ColorInformation[0]); }
      int pos = parser.src.get(p.from).begin;
      int line = parser.charPos2LineNo1(pos);
      int lineStart = parser.lineNo2CharPos1(line);
      Position start = new Position(line-1,pos-lineStart);
      Position end = new Position(line-1,pos-lineStart+1);
      Range range = new Range(start,end);
      if (null != CONNECT && p.contains(CONNECT)) {
        // The node's source text is parsed into a connection string and looked up. An unknown
        // string shows disconnected and a live Connection shows connected; a recorded SQLException
        // or a parse failure shows error.
        String connectCmd = parser.text.substring(parser.src.get(p.from).begin, parser.src.get(p.to-1).end);
        Object connection;
        try {
          connection = getConnection(OracleDictionary.parseConnectCommand(connectCmd));
          if (connection == null) {
            ret.add(new ColorInformation(range,Color.disconnected));                          
          } else {
            if (connection instanceof Connection) {
              ret.add(new ColorInformation(range,Color.connected));                          
            } else {
              ret.add(new ColorInformation(range,Color.error));                                          
            }
          }
        } catch (Throwable exc) {
          ret.add(new ColorInformation(range,Color.error));
        }
      }
      // For connect or parse commands, the second token is canonicalized as a file URL. Any entry
      // counts as connected here, including a recorded failure.
      if ((null!=connect && p.contains(connect)) || (null != parse && p.contains(parse))) {
        List<LexerToken> command = parser.src.subList(p.from, p.to);
        String connStr = command.get(1).content;
        boolean isConnected = getConnection(ArboriCatalog.canonicalFileURL(connStr)) != null;
        ret.add(new ColorInformation(range,isConnected ? Color.connected:Color.disconnected));                           
      }
    }
    return ret.toArray(new ColorInformation[0]);
  }
  
  /**
   * Single fixed presentation "(+)".
   */  
  public Jsonable[] colorPresentation(NamedValue params)
  {
    ColorPresentation[] ret = {
        new ColorPresentation("(+)")
    };
    return ret;
  }


  /**
   * Returns an empty array when parsing did not finish; otherwise the folding ranges the parser
   * computed.
   */
  public FoldingRange[] foldingRange(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);        
    boolean done = parser.waitForParsingFinish();
    if (!done) { return new FoldingRange[0]; }
    return parser.foldingRanges.toArray(new FoldingRange[0]);
  }


  /**
   * Waits only for lexing, not for parsing, and returns null when that wait does not finish.
   */
  public SemanticTokens semanticTokensFull(NamedValue param) {
    NamedValue doc = param.child("\"textDocument\"");
    NamedValue uri = doc.child("\"uri\"");
    lastUrl = URLDecoder.decode(uri.atomic);
    BackgroundParser parser = parsers.get(lastUrl);        
    boolean done = parser.waitForLexingFinish();
    if (!done) { return null; }
    return new SemanticTokens(parser);
  }


  public String documentLink(NamedValue param) {
    // not implemented
    throw new AssertionError("Not implemented");    
  }

  public void doAsyncWork() {
  }

  /**
   * Takes the first argument from the client's arguments, or from params itself when the call is
   * internal. It tokenizes that text with backtick as the quote character and strips each token's
   * first and last character. For example, `ToggleCodeLens` gives the name ToggleCodeLens with all
   * three arguments left as the string empty.
   */
  public Object executeCommand(NamedValue params) {
    NamedValue args = params.child("\"arguments\"");
    if (args == null) {
      // no arguments. params are sent internally from commands
      args = params;
    }
    NamedValue cmd = args.firstChild();
    String cmdPlusArg = Util.cleanText(cmd.atomic);
    List<LexerToken> src = Lexer.parse(cmdPlusArg, "`");
    String classNameOrRPCName = src.get(0).content.substring(1,src.get(0).content.length() - 1);
    String argument1 = "empty";
    if (1 < src.size()) {
      argument1 = src.get(1).content.substring(1,src.get(1).content.length() - 1);
    }
    String argument2 = "empty";
    if (2 < src.size()) {
      argument2 = src.get(2).content.substring(1,src.get(2).content.length() - 1);
    }
    String argument3 = "empty";
    if (3 < src.size()) {
      argument3 = src.get(3).content.substring(1,src.get(3).content.length() - 1);
    }
    // Waits on the parser of lastUrl, the most recent document, because both the callbacks and the
    // code-lens lookup act on that document.
    BackgroundParser parser = parsers.get(getLastUrl());      
    parser.waitForParsingFinish();            
    String ret = executeCommand(classNameOrRPCName,argument1, argument2, argument3);
    // A registered callback's non-null result wins. Otherwise the code lens matching the name and
    // first two arguments runs; failure yields error -32601, the JSON-RPC "method not found" code.
    if (ret != null) {return ret; } 
    try {
      CodeLens codeLens = CodeLens.find(parser.codeLens,classNameOrRPCName,argument1,argument2);
      return codeLens.executeCommand();                
    } catch (Exception exc) {
      String msg = "Didn't find the object "+argument1 + "("+argument2+")";
      LSP.Log.log(Level.SEVERE,msg,"");
      return new ResponseError(-32601,Util.sugarcoatText(msg),"");        
    }
  }
  /**
   * Remote procedures mapped to command name
   */
  private static HashMap<String, RemoteProcedure> callbackRegistry = new HashMap<String, RemoteProcedure>();
  /**
   * The table is static and shared by every instance; registering the same name again replaces the
   * earlier procedure.
   */
  public static void registerCallback(String name, RemoteProcedure proc) {
    callbackRegistry.put(name,proc);
  }
  /**
   * Returns null when no procedure is registered, letting the caller fall back to code lenses;
   * procedures always receive a three-element array.
   */
  private String executeCommand(String cmd, String argument1, String argument2,String argument3) {
    RemoteProcedure proc =  callbackRegistry.get(cmd);
    if (proc != null) {
      String[] args = new String[]{argument1,argument2,argument3};
      return proc.run(args);
    } else {
      return null;
    }
  }

  /**
   * Touch all documents in the workspace
   */
  public void documentsBump() {
    // Bumps every open document through the engine, skipping those whose text is empty.
    for (String u : parsers.keySet()) {
      BackgroundParser bp = parsers.get(u);
      if (0 < bp.text.length()) {
        lsp.documentBump(bp);
      }
    }
  }
  
  /**
   * Location of the sql history script. See logStatement().
   */
  private String historyUrl = null;
  
  /**
   * Starting value restored by set history on when no length was ever given; with history off at
   * startup, ON gives 200.
   */
  private final int defaultHistoryLength = 200;
  /**
   * Length to restore on ON; OFF saves the current length here unless history was already off.
   */
  private int lastHistoryLength = defaultHistoryLength;
  
  /**
   * History length; below 1 means history is off.
   * 'set history on' puts back the last value of lastHistoryLength
   */
  private int historyLength = -1;
  
  static {
    // Flips enableCodeLens on the most recent document's parser and bumps it. While lenses are
    // disabled, codeLens answers with empty arrays.
    registerCallback("ToggleCodeLens", new RemoteProcedure() {
      public String run(String[] arguments) {
        BackgroundParser parser = LSP.getServer().parsers.get(LSP.getServer().getLastUrl());      
        parser.enableCodeLens = !parser.enableCodeLens;
        parser.documentBump();
        return "OK";
      }     
    });
    // arguments[0] is the connection string from the Associate code action. Diagnostics are reset
    // and the document bumped after the registry switches connections.
    registerCallback("ASSOCIATE_CONNECTION", new RemoteProcedure() {
      public String run(String[] arguments) {
        BackgroundParser parser = LSP.getServer().parsers.get(LSP.getServer().getLastUrl());      
        parser.getRegistry().associateConnection(arguments[0]);
        parser.resetDiagnostics();
        parser.documentBump();
        return "OK";
      }   
    });
    registerCallback("DISSOCIATE_CONNECTION", new RemoteProcedure() {
      public String run(String[] arguments) {
        BackgroundParser parser = LSP.getServer().parsers.get(LSP.getServer().getLastUrl());      
        parser.getRegistry().associateConnection(arguments[0]);
        parser.resetDiagnostics();
        parser.documentBump();
        return "OK";
      }   
    });        
    /*
     * Run command at [cursorPos]
     */
  registerCallback("RunStatement", new RemoteProcedure() {
      // Uses lastCharPos, set by completion, gotoDefinition or CURSOR_POS. Runs the first code
      // lens whose span contains it, from its first token's begin to its last token's end,
      // inclusive at both ends so a cursor just after a statement still matches. Otherwise it
      // shows a message of type 1, which is Error in LSP.
      public String run(String[] arguments) {
        BackgroundParser parser = LSP.getServer().parsers.get(LSP.getServer().getLastUrl());      
        int charPos = parser.getLastCharPos();
        int line = parser.charPos2LineNo1(charPos);
        for (CodeLens command : parser.codeLens) {
          if (parser.src.get(command.node.from).begin <= charPos && charPos <= parser.src.get(command.node.to-1).end) {
            LSP.Log.log(Level.INFO,"Executing statement at line "+line,"");
            command.executeCommand();
            return "OK";
          }
        }
        LSP.windowShowMessage("Didn't find command at line "+line, 1);
        return "Not OK";
      }   
    });                
  /**
   * Update cursor location (0-based).
   */
  registerCallback("CURSOR_POS", new RemoteProcedure() {
    public String run(String[] arguments) {
      BackgroundParser parser = LSP.getServer().parsers.get(LSP.getServer().getLastUrl());      
      int line = Integer.parseInt(arguments[0]);
      int pos = Integer.parseInt(arguments[1]);
      parser.lastCharPos = parser.lineNo2CharPos0(line) + pos;
      System.out.println("onDidChangeTextEditorSelection lastPos="+parser.lastCharPos);
      return "OK";
    }
  });
  /**
   * RPCs
   */
  registerCallback("Query select user,sysdate from dual", new RemoteProcedure() {                                                                                                  
    // arguments[0] is used directly as a JDBC URL. A fresh connection is opened outside
    // establishedConnections and closed by try-with-resources. Returns a JSON object with the
    // first row's user and sysdate, "OK" for no rows, or the exception message on failure.
    public String run(String[] arguments) {
      String connectionStr = arguments[0];
      String query = "select user,sysdate from dual";
      try (Connection c = DriverManager.getConnection(connectionStr)) {
        PreparedStatement stmt = c.prepareStatement(query);
        ResultSet rs = stmt.executeQuery();
        if (!rs.next()) {                                                  
          return "OK";
        } else {                                                                                                            
          return "{ \"user\":\"" + rs.getString(1) + "\",\"sysdate\":\"" + rs.getString(2) + "\"}";
        }
      } catch (SQLException e) {
        e.printStackTrace();
        return e.getMessage();
      }
    }
  });
   
  }
  
  /**
   * Set History LEN|ON|OFF
   */
  public void setHistory(String mode) {
    // ON restores lastHistoryLength, OFF saves the current length and sets -1, and any other text
    // is parsed as the new length. For example, 50, then OFF, then ON gives 50 again. Non-numeric
    // text other than ON or OFF throws NumberFormatException.
    if ("ON".equalsIgnoreCase(mode)) {
      historyLength = lastHistoryLength;
    } else if ("OFF".equalsIgnoreCase(mode)) {
      if (historyLength != -1) {
        lastHistoryLength = historyLength;
      }
      historyLength = -1;
    } else {
      int len = Integer.parseInt(mode);  
      historyLength = len;
    }
  }
  /**
   * Log statement to sql history 'history.sql' in the folder of the last document.
   * If there is no history document yet, create it with the connect command and the statement.
   * Otherwise, truncate the oldest entries when over the limit, 
   * add the connect command if it differs from the last one, and append the statement.
   */
  public void logStatement(String sql) {
    if (historyLength < 1) { return; } 
    if (historyUrl == null) { 
      int cut = getLastUrl().lastIndexOf('/');
      historyUrl = getLastUrl().substring(1, cut+1)+"history.sql";
    }
    String connStr = associatedFullConnStr(getLastUrl());
    String historyUri = "\""+historyUrl+"\"";
    String connectCmd = "connect "+connStr;
    Date date = new Date();
    // The parsers map is keyed by the quoted form, so the history parser is looked up with quotes
    // added.
    BackgroundParser historyParser = parsers.get(historyUri);
    if (historyParser == null) {
      // The first entry consists of the connect line, a blank line, a timestamp comment, and the
      // statement terminated by a semicolon.
      String content = connectCmd+"\n\n/* "+date+" */\n"+sql+";\n\n"; 
      BackgroundParser parser = parsers.get(lastUrl);       
      if (parser == null)  {
        try {
          parser = BackgroundParser.factory(content, historyUrl, this);
          parsers.put(historyUri,parser);
        } catch (Exception exc) {
          throw new AssertionError(exc);
        }
      }
      getLSP().createFile(historyUrl, content);
      return;
    } else {
      Range delete = LSP.zeroRange;
      // Code lenses delimit the entries, so Arbori processing must finish first; if it does not,
      // the statement is dropped with a note on stderr.
      boolean done = historyParser.waitForArboriFinish();
      if (!done) { 
        System.err.println("**** historyParser.waitForArboriFinish()=false");
        System.err.println("historyParser.text=" + historyParser.text+ ".");        
        return; 
      }
      if (historyLength < historyParser.codeLens.length) {
        // Over the limit. Need to truncate
        CodeLens command = CodeLens.rangedCommandAt(historyParser.codeLens, 2);
        if (command.node.contains("CONNECT")) {
          // remove 1-st and 2-nd command
          Range r0 = CodeLens.rangedCommandAt(historyParser.codeLens, 0).getRange();
          Range r1 = CodeLens.rangedCommandAt(historyParser.codeLens, 1).getRange();
          Position end = new Position(r1.end.line+1,0);
          delete = new Range(r0.start,end);
        } else {
          // remove 2-nd command
          Range r1 = CodeLens.rangedCommandAt(historyParser.codeLens, 1).getRange();
          Position start =  new Position(r1.start.line-2,0);
          Position end = new Position(r1.end.line+1,0);
          delete = new Range(start,end);
        }
      }
      // find the last connect command in the history buffer
      String lastConnect = "";
      // Scans backward for the latest CONNECT command and takes its source text. If it matches the
      // new connect line ignoring case, no connect line is repeated; otherwise the new one is
      // followed by a blank line.
      for (int i=historyParser.codeLens.length - 1; 0 <= i; i--) {
        CodeLens command = historyParser.codeLens[i];
        if (command.node.contains("CONNECT")) {
          lastConnect = historyParser.text.substring(historyParser.src.get(command.node.from).begin, historyParser.src.get(command.node.to-1).end);            
          break;
        }
      }
      if (lastConnect.equalsIgnoreCase(connectCmd)) {
        connectCmd = "";
      } else {
        connectCmd = connectCmd + "\n\n";
      }
      // One call both removes the truncation range, which is LSP.zeroRange when nothing is cut,
      // and appends the new entry.
      getLSP().documentInsert(delete, LSP.fullRange, historyUrl, "",  connectCmd+"/* "+date+" */\n"+sql+";\n\n");
    }
  }

  /**
   * Sets skipInitWorkspace so initialized() neither copies files nor runs init.js, then starts the
   * engine.
   */
  public static void main(String[] args) throws Exception {
    skipInitWorkspace = true;
    LSP.main(args);
  }
}
