/*
 * Walks a JavaScript parse tree and sorts the nodes it reaches into lists of imports, exports,
 * functions, classes, variable statements and error nodes. It then offers static helpers that turn
 * those nodes into nested, ordered maps. The visit methods for exports, functions, classes and
 * variables return without calling super, so their subtrees are not walked further. Import
 * expressions inside them are found instead by a descendant search with getChildWithClass.
 * getComments separately collects source comments from the token stream, keyed by the line where
 * each comment ends.
 */
package oracle.dbtools.mle_js;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.mle_js.antlr_base_js.JavaScriptParser;
import oracle.dbtools.mle_js.antlr_base_js.JavaScriptParserBaseVisitor;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

/**
 * Visitor to check for particular statements
 *
 */
public class ImpExpVisitor extends JavaScriptParserBaseVisitor<Value> {

  public static final String EXPORT_ITEMS_FROM_MODULE = "exportItemsFromModule";
  public static final String EXPORT_NAMESPACE_FROM_MODULE = "exportNamespaceFromModule";
  final static String EXPORT_ITEMS = "exportItems";
  final static String EXPORT_DEFAULT = "exportDefault";
  final static String EXPORT_INDIRECT = "exportIndirect";
  final static public String IMPORT_NAMESPACE = "importNamespace";
  final static public String IMPORT_ITEMS = "importItems";
  final static public String EXPORT_POSSIBLE_IMPORT = "exportPossibleImport";
  /**
   * Holds import statements and import expressions, plus the enclosing VariableStatementContext
   * (or the bare ImportExpressionContext) for import expressions found under functions and
   * variable statements.
   */
  List<ParseTree> imports = new ArrayList<ParseTree>();
  /**
   * Holds whole export declarations, replaced by the inner function, class or variable declaration
   * when one of those is visited with an export ancestor.
   */
  List<ParseTree> exports = new ArrayList<ParseTree>();
  List<ErrorNode> errors = new ArrayList<ErrorNode>();
  List<ParseTree> functions = new ArrayList<ParseTree>();
  List<ParseTree> classes = new ArrayList<ParseTree>();
  List<ParseTree> vars = new ArrayList<ParseTree>();
  List<ParseTree> varClasses = new ArrayList<ParseTree>();
  Set<ParseTree> used = new HashSet<ParseTree>();

  /**
   * Calls super so the statement's children are still visited after the statement itself is
   * recorded.
   */
  @Override
  public Value visitImportStatement(JavaScriptParser.ImportStatementContext ctx) {
      imports.add(ctx);
      return super.visitImportStatement(ctx);
  }
  
  @Override
  public Value visitImportExpression(JavaScriptParser.ImportExpressionContext ctx) {
      imports.add(ctx);
      return super.visitImportExpression(ctx);
  }

  /**
   * Records the whole declaration and returns without visiting children, so nothing beneath it
   * reaches the other visit methods during this walk.
   */
  @Override
  public Value visitExportDeclaration(JavaScriptParser.ExportDeclarationContext ctx) {
      exports.add(ctx);
      return Value.FALSE;
  }

  @Override
  public Value visitErrorNode(ErrorNode node) {
	  errors.add(node);
      return super.visitErrorNode(node);
  }
  /**
   * Depth-first, pre-order search of rule-node descendants, matching on the simple class name's
   * suffix; ctx itself and terminals are never matched, and the first match in child order wins,
   * or null if none. For example, the suffix "ImportExpressionContext" matches
   * JavaScriptParser.ImportExpressionContext, while a suffix like "StatementContext" would match
   * any statement kind.
   */
  public static ParseTree getChildWithClass(ParseTree ctx, String className) {
    for (int i=0; i<ctx.getChildCount(); i++) {
        ParseTree node = ctx.getChild(i);
        if (node instanceof ParserRuleContext) {
            String sname=node.getClass().getSimpleName();
            if (sname.endsWith(className)) {
                return (node);
            } else {
                ParseTree n2 = getChildWithClass(node, className);
                if (n2!=null) {
                    return (n2);
                }
            }
        }
    }
    return (null);
  }
  /**
   * Climbs from the parent to the root and returns the nearest ancestor whose simple class name
   * ends with className, or null when the root is passed without a match.
   */
  public static ParseTree getParentWithClass(ParseTree ctx, String className) {
    ParseTree parent = ctx.getParent();
    while (parent != null) {
        String sname = parent.getClass().getSimpleName();
        if (sname.endsWith(className)) {
            return(parent);
        }
        parent = parent.getParent();
    }
    return(null);
  }
  /**
   * Records a function either as an export or as a function, then registers any import expression
   * beneath it. This visitor does not descend further into the function.
   */
  @Override
  public Value visitFunctionDeclaration(JavaScriptParser.FunctionDeclarationContext ctx) {
        // Both lookups search all ancestors, so an export or variable declaration any distance
        // above counts, not just the direct parent.
        ParseTree exp = getParentWithClass(ctx, "ExportDeclarationContext");
        ParseTree var = getParentWithClass(ctx, "VariableDeclarationContext");
        if (exp != null) {
            // List.remove drops only the first occurrence of the export entry; the narrower node
            // is then added in its place.
            exports.remove(exp);
            if (var != null) {
                exports.add(var);
            } else {
                exports.add(ctx);
            }
            ParseTree node = getChildWithClass(ctx, "ImportExpressionContext");
            if (node!=null) {
                ParseTree vars = getParentWithClass(node, "VariableStatementContext");
                if (vars != null) {
                    imports.add(vars);
                } else {
                    imports.add(node);
                }
            }
            return (Value.FALSE);
        }
        // Without an enclosing variable declaration, the function is listed only when its direct
        // parent's class name ends with StatementContext; a function nested in an expression is
        // not listed.
        if (var==null) {
            String sname = ctx.parent.getClass().getSimpleName();
            if (sname.endsWith("StatementContext")) {
                functions.add(ctx);
            }
        } else {
                if (exp==null) {
                    functions.add(var);
                }
        }
        // Import expressions are registered by their enclosing variable statement when there is
        // one, so `const m = import(...)` is listed as the whole statement.
        ParseTree node = getChildWithClass(ctx, "ImportExpressionContext");
        if (node!=null) {
            ParseTree vars = getParentWithClass(node, "VariableStatementContext");
            if (vars != null) {
                imports.add(vars);
            } else {
                imports.add(node);
            }
        }
        return (Value.FALSE);
      }

  /**
   * Same classification as visitFunctionDeclaration, except that a function expression that
   * directly wraps a function declaration is listed as that declaration.
   */
  @Override
  public Value visitFunctionExpression(JavaScriptParser.FunctionExpressionContext ctx) {
        ParseTree exp = getParentWithClass(ctx, "ExportDeclarationContext");
        ParseTree var = getParentWithClass(ctx, "VariableDeclarationContext");
        if (exp != null) {
            exports.remove(exp);
            if (var != null) {
                exports.add(var);
            } else {
                exports.add(ctx);
            }
            ParseTree node = getChildWithClass(ctx, "ImportExpressionContext");
            if (node!=null) {
                ParseTree vars = getParentWithClass(node, "VariableStatementContext");
                if (vars != null) {
                    imports.add(vars);
                } else {
                    imports.add(node);
                }
            }
            return (Value.FALSE);
        }
        if (var==null) {
            // Relies on the first child being a rule node; its own first child is checked for a
            // FunctionDeclarationContext.
            RuleContext p = (RuleContext)ctx.getChild(0);
            boolean added = false;
            if (p!=null) {
                Object n = p.getChild(0);
                boolean isrule = n instanceof RuleContext;
                if (n!=null && isrule) {
                    String sname=n.getClass().getSimpleName();
                    if (sname.endsWith("FunctionDeclarationContext")) {
                        functions.add((ParseTree)n);
                        added = true;
                    }
                }
            }
            if (!added) {
                functions.add(ctx);
            }
        } else {
            if (exp==null) {
                functions.add(var);
            }
        }
        ParseTree node = getChildWithClass(ctx, "ImportExpressionContext");
        if (node!=null) {
            ParseTree vars = getParentWithClass(node, "VariableStatementContext");
            if (vars != null) {
                imports.add(vars);
            } else {
                imports.add(node);
            }
        }
        return (Value.FALSE);
    }
  
  /**
   * Same export and variable handling as the function visitors, but with no search for import
   * expressions.
   */
  @Override
  public Value visitClassExpression(JavaScriptParser.ClassExpressionContext ctx) {
        ParseTree exp = getParentWithClass(ctx, "ExportDeclarationContext");
        ParseTree var = getParentWithClass(ctx, "VariableDeclarationContext");
        if (exp!=null) {
            exports.remove(exp);
            if (var != null) {
                exports.add(var);
            } else {
                exports.add(ctx);
            }
            return (Value.FALSE);
        }
        if (var==null) {
            String sname = ctx.parent.getClass().getSimpleName();
            if (sname.endsWith("StatementContext")) {
                classes.add(ctx);
            }
        } else {
            if (exp==null) {
                classes.add(var);
            }
        }
        return (Value.FALSE);
  }

  /**
   * Returning without recursion means nothing below a variable declaration is visited when the
   * walk reaches one directly.
   */
  @Override
  public Value visitVariableDeclaration(JavaScriptParser.VariableDeclarationContext ctx) {
      return(Value.FALSE);
  }

  /**
   * Every variable statement is listed in vars; when any descendant is an import expression, the
   * statement is also listed as an import. Children are not visited.
   */
  @Override
  public Value visitVariableStatement(JavaScriptParser.VariableStatementContext ctx) {
      vars.add(ctx);
      ParseTree node = getChildWithClass(ctx, "ImportExpressionContext");
      if (node!=null) {
          imports.add(ctx);
      }
      return(Value.FALSE);
  }

    /**
     * The whole default export is recorded and its children are not visited.
     */
    @Override
  public Value visitExportDefaultDeclaration(JavaScriptParser.ExportDefaultDeclarationContext ctx) {
    exports.add(ctx);
      return(Value.FALSE);
  }

    /**
     * Mirrors visitClassExpression for class declarations.
     */
    @Override
    public Value visitClassDeclaration(JavaScriptParser.ClassDeclarationContext ctx) {
        ParseTree exp = getParentWithClass(ctx, "ExportDeclarationContext");
        ParseTree var = getParentWithClass(ctx, "VariableDeclarationContext");
        if (exp!=null) {
            exports.remove(exp);
            if (var != null) {
                exports.add(var);
            } else {
                exports.add(ctx);
            }
            return (Value.FALSE);
        }
        if (var==null) {
            String sname = ctx.parent.getClass().getSimpleName();
            if (sname.endsWith("StatementContext")) {
                classes.add(ctx);
            }
        } else {
            if (exp==null) {
                classes.add(var);
            }
        }
        return(Value.FALSE);
  }

  /**
   * Text of one comment token, the line it starts on and how many lines its text spans.
   */
  public static class Comment {
      public String comment;
      public long startLine;
      public long lines;
  }
  public static Map<Long, Comment> getComments(CommonTokenStream tokens) {
      Map<Long, Comment> map = new Hashtable();

      for (int index = 0;index<tokens.size() ; index++) {
                  Token token = tokens.get(index);
                  int t_type = token.getType();
                  // comments are collected only from the hidden tokens in front of these token types
                  if (t_type == 89
                      || t_type == 105
                      || t_type == 104
                      || t_type == 79
                      || t_type == 100
                      || t_type == 119
                    ) {
                      List<Token> hiddenTokensToLeft = tokens.getHiddenTokensToLeft(index);
                      if (hiddenTokensToLeft != null && hiddenTokensToLeft.size() > 0) {
                          for (int i = 0; i < hiddenTokensToLeft.size(); i++) {
                              int type = hiddenTokensToLeft.get(i).getType();
                              boolean isComment = isCommentType(type);
                              if (isComment) {
                                  Token tok = hiddenTokensToLeft.get(i);
                                  Comment comment = new Comment();
                                  comment.comment = tok.getText();
                                  comment.startLine = tok.getLine();
                                  // Counts lines in the comment text itself, so a block comment
                                  // holding one line break spans 2.
                                  comment.lines = comment.comment.lines().count();
                                  long last = comment.startLine+comment.lines-1;
                                  map.put(last, comment);
                              }
                          }
                      }
                  }
        }
        return(map);
  }
    /**
     * Accepts only the two hidden-token types that getComments treats as comments.
     */
    static boolean isCommentType(int type) {
      switch (type) {
          case 2:
          case 3:
              return(true);
      }
      return(false);
    }
      /**
       * Adds to exps a clone of each import whose normalized name is a key in names, then removes
       * that key so names is consumed as matches are found. If names maps the key to "y" and the
       * import's name is "x", the clone gets name "y" and name_in_code "x"; if the names are
       * equal, the clone is unchanged. A clone failure is printed and that import is skipped.
       */
      public static void resolveExportImportedItems(List<ExpNode> exps, List<ExpNode> imps, Map<String, String> names) {
        for (ExpNode n : imps) {
            try {
                if (n.name != null) {
                    String rname = MLEJS_Util.getName(n.name);
                    String name = names.get(rname);
                    if (name != null) {
                        ExpNode x = (ExpNode)n.clone();
                        if (!n.name.equals(name)) {
                            x.name=name;
                            x.name_in_code=n.name;
                        }
                        exps.add(x);
                        names.remove(rname);
                    }
                }
            } catch(CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared factory created with no configuration, used by getJsonObject.
     */
    public static JsonReaderFactory JSF = Json.createReaderFactory(null);

    /**
     * Encodes str as UTF-8 and reads it as a single JSON object. Any Throwable, including a null
     * str or input that is not a JSON object, is printed, and null is returned.
     */
    public static JsonObject getJsonObject(String str) {
        JsonObject jdoc=null;
        try (InputStream stream = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8.name()));) {
            JsonReader reader = JSF.createReader(stream);
            jdoc = reader.readObject();
        } catch(Throwable e) {
            e.printStackTrace();
        }
        return(jdoc);
    }

    /**
     * start and stop are 1-based, inclusive line numbers; lines are joined with no separator, and
     * numbers past the end of the list add nothing. For example, start 2 and stop 3 yields
     * lines.get(1) + lines.get(2).
     */
    static String getCode(List<String> lines, int start, int stop) {
        String res="";
        for (int i = start - 1; i<stop; i++) {
            if (i<lines.size()) {
                res+=lines.get(i);
            }
        }
        return(res);
    }

    public static Map<String, Object> toMap(ParseTree tree) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        traverse(tree, map);
        return(map);
    }
    /**
     * A terminal becomes {type, text}. A rule node becomes one key, its class's simple name with a
     * trailing "Context" removed and the first letter lowercased (FunctionBodyContext gives
     * "functionBody"), mapped to a list with one map per child, in order.
     */
    public static void traverse(ParseTree tree, Map<String, Object> map) {
        if (tree instanceof TerminalNodeImpl) {
            TerminalNodeImpl terminalNode = (TerminalNodeImpl)tree;
            Token token = terminalNode.getSymbol();
            map.put("type", Integer.valueOf(token.getType()));
            map.put("text", token.getText());
        } else {
            List children = new ArrayList();
            String name=tree.getClass().getSimpleName();
            name = name.replaceAll("Context$", "");
            map.put("" + Character.toLowerCase(name.charAt(0))+name.substring(1), children);

            for (int i=0; i<tree.getChildCount(); i++) {
                Map nested = new LinkedHashMap();
                children.add(nested);
                traverse(tree.getChild(i), nested);
            }
        }
    }
    /**
     * Produces {"imports": [...], "exports": [...]}, with one cut-down tree map per node, in list
     * order.
     */
    public static Map<String, Object> toMap(List<ParseTree> imports, List<ParseTree> exports) {
        List<Map<String,Object>> imps = new ArrayList<>();
        List<Map<String,Object>> exps = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap();
        map.put("imports", imps);
        map.put("exports", exps);
        for (ParseTree node : imports) {
            Map<String,Object> nested = new LinkedHashMap();
            imps.add(nested);
            traverseAndCut(node, nested);
        }
        for (ParseTree node : exports) {
            Map<String,Object> nested = new LinkedHashMap();
            exps.add(nested);
            traverseAndCut(node, nested);
        }
        return(map);
    }
    /**
     * Same as the two-list form, with functions, classes and vars added. The keys are inserted in
     * the order imports, exports, functions, classes, vars, and the LinkedHashMap keeps that
     * order.
     */
    public static Map<String, Object> toMap(List<ParseTree> imports, List<ParseTree> exports, List<ParseTree> functions, List<ParseTree> classes, List<ParseTree> vardefs) {
        List<Map<String,Object>> imps = new ArrayList<>();
        List<Map<String,Object>> exps = new ArrayList<>();
        List<Map<String,Object>> funcs = new ArrayList<>();
        List<Map<String,Object>> classesList = new ArrayList<>();
        List<Map<String,Object>> vars = new ArrayList<>();
        Map<String, Object> map = new LinkedHashMap();
        map.put("imports", imps);
        map.put("exports", exps);
        map.put("functions", funcs);
        map.put("classes", classesList);
        map.put("vars", vars);
        for (ParseTree node : imports) {
            Map<String,Object> nested = new LinkedHashMap();
            imps.add(nested);
            traverseAndCut(node, nested);
        }
        for (ParseTree node : exports) {
            Map<String,Object> nested = new LinkedHashMap();
            exps.add(nested);
            traverseAndCut(node, nested);
        }
        for (ParseTree node : functions) {
            Map<String,Object> nested = new LinkedHashMap();
            funcs.add(nested);
            traverseAndCut(node, nested);
        }
        for (ParseTree node : classes) {
            Map<String,Object> nested = new LinkedHashMap();
            classesList.add(nested);
            traverseAndCut(node, nested);
        }
        for (ParseTree node : vardefs) {
            Map<String,Object> nested = new LinkedHashMap();
            vars.add(nested);
            traverseAndCut(node, nested);
        }
        return(map);
    }

    /**
     * Like traverse, with three differences. ClassElement, ExportFromBlock, VariableDeclaration
     * and MethodDefinition nodes also get the start and stop lines of their source span; the name
     * test ignores case. Terminals of a few token types carry their parent rule's start and stop
     * lines. FunctionBody subtrees are dropped.
     */
    public static void traverseAndCut(ParseTree tree, Map<String, Object> map) {
        String name=tree.getClass().getSimpleName();
        name = name.replaceAll("Context$", "");
        if ("classElement".equalsIgnoreCase(name)
            || "exportFromBlock".equalsIgnoreCase(name)
            || "variableDeclaration".equalsIgnoreCase(name)
            || "methodDefinition".equalsIgnoreCase(name)
           ) {
            if (tree instanceof ParserRuleContext) {
                ParserRuleContext prc = (ParserRuleContext) tree;
                map.put("start", prc.start.getLine());
                map.put("stop", prc.stop.getLine());
            }
        }

        if (tree instanceof TerminalNodeImpl) {
            TerminalNodeImpl terminalNode = (TerminalNodeImpl)tree;
            Token token = terminalNode.getSymbol();
            map.put("type", Integer.valueOf(token.getType()));
            map.put("text", token.getText());
            if (tree.getParent() instanceof ParserRuleContext) {
                ParserRuleContext prc = (ParserRuleContext) tree.getParent();
                if (89 == token.getType()
                        || 100 == token.getType()
                        || 60 == token.getType()
                        || 119 == token.getType()
                        ) {
                    map.put("start", prc.start.getLine());
                    map.put("stop", prc.stop.getLine());
                }
            }
        } else {
            List children = new ArrayList();
            // function bodies are cut from the output
            if (!"FunctionBody".equalsIgnoreCase(name)) {
                map.put("" + Character.toLowerCase(name.charAt(0))+name.substring(1), children);

                for (int i=0; i<tree.getChildCount(); i++) {
                    Map nested = new LinkedHashMap();
                    children.add(nested);
                    traverseAndCut(tree.getChild(i), nested);
                }
            }
        }
    }
}
