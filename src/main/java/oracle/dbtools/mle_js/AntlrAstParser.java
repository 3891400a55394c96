/*
 * Turns JavaScript source into module metadata: what the module exports, what it imports, names it
 * exports but never defines, and the variables that indirect exports depend on.
 * getModuleMetadataFromJS lexes and parses the code with ANTLR, collects source comments and runs
 * ImpExpVisitor over the tree. Jackson serialises the visitor's collections to JSON, and parseJSON
 * reads that back with Jakarta JSON, walking fixed array positions of the dumped tree to build
 * ExpNode lists. Inside parseJSON a shared names map (name in code to exported name) is filled
 * from export lists, then drained as variables, functions and classes are matched, and whatever
 * remains is reported as unresolved. The class also reads stored metadata JSON back into
 * ModuleMetadata and writes ExpNode lists out as JSON text.
 */
package oracle.dbtools.mle_js;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.scheduling.JSONToPropertiesObject;
import oracle.dbtools.mle_js.antlr_base_js.JavaScriptLexer;
import oracle.dbtools.mle_js.antlr_base_js.JavaScriptParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * A holder of static helpers with no instance state: every method receives the JSON tree and the
 * lists or maps it fills as arguments.
 */
public class AntlrAstParser {
    
    /**
     * Result of the modifier scans in getFuncType, getClassElementSubType and getSubType. It
     * carries the flags found, a joined subtype string, and in count an index into the scanned
     * array that callers use to find the element after the modifiers.
     */
    static class FuncHelp {
        boolean async;
        boolean generator;
        boolean private_def;
        boolean static_def;
        String identifier;
        String type; 
        /**
         * For getFuncType this is the index of the last modifier token; for the class-element and
         * method scans it is the index of the first element that is not a modifier.
         */
        int count = 0;
        /**
         * -1 until getFuncType finds the "function" token and copies that token's positions into
         * start and stop.
         */
        int start = -1;
        int stop = -1;
    }
    
    
    public static void main(String []args) {
    }
    
    
    /**
     * Runs the whole pipeline from source text to ModuleMetadata. Any Throwable is printed and
     * null is returned, so callers must treat null as "could not analyse". The code is encoded to
     * UTF-8 bytes and decoded again for the ANTLR char stream.
     */
    public static ModuleMetadata getModuleMetadataFromJS(String code) {
        try (InputStream stream = new ByteArrayInputStream(code.getBytes(StandardCharsets.UTF_8.name()))) {
            JavaScriptLexer lexer = new JavaScriptLexer(CharStreams.fromStream(stream, StandardCharsets.UTF_8));
            CommonTokenStream tokens = new CommonTokenStream(lexer);
            // fill() loads every token before getComments scans the stream for comments; the
            // parser is then built on the same, already filled, token stream.
            tokens.fill();
            Map<Long,ImpExpVisitor.Comment> comments = ImpExpVisitor.getComments(tokens);
            JavaScriptParser parser = new JavaScriptParser(tokens);
            ParseTree tree =parser.program();
            
            ImpExpVisitor visitor = new ImpExpVisitor();
            visitor.visit(tree);
            
            // toMap gathers the visitor's imports, exports, functions, classes and vars into one
            // map. The pretty-printed JSON written from it is the only input parseJSON reads, so
            // the JSON key names it contains ("exports", "vars", "functions", "classes",
            // "imports") must match what the process* methods look up.
            Map<String,Object> map = ImpExpVisitor.toMap(visitor.imports, visitor.exports, visitor.functions, visitor.classes, visitor.vars);
            ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
            String json = ow.writeValueAsString(map);
            List<ExpNode> exps = new ArrayList<ExpNode>();
            List<ExpNode> imps = new ArrayList<ExpNode>();
            List<ExpNode> notResolved = new ArrayList<ExpNode>();
            List<ExpNode> requiredVars = new ArrayList<ExpNode>();
            
            // String.lines() drops line terminators, so each line gets System.lineSeparator()
            // appended again. For example "a\r\nb" becomes ["a"+sep, "b"+sep], and the last line
            // gains a separator even if the source had none. These lines are what
            // ImpExpVisitor.getCode cuts code snippets from.
            List<String> lines = new ArrayList<>();
            code.lines().forEach(line -> lines.add(line + System.lineSeparator()));
            
            // Fills the four lists in place; the ModuleMetadata built below just takes references
            // to them.
            parseJSON(json,exps,imps,notResolved,requiredVars, comments,lines);
  
            ModuleMetadata meta = new ModuleMetadata();
            meta.exports = exps;
            meta.imports = imps;
            meta.notResolved = notResolved;
            meta.requiredVars = requiredVars;
            return meta;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
    

    
    /**
     * Writes `"name":[` and then each element's own toJson indented one tab deeper. The first flag
     * puts a comma only between elements, so a list [a, b] gives a, ",", newline, b, and an empty
     * list gives just the opening and closing brackets on separate lines. The name is inserted
     * between quotes as given.
     */
    static String listToJson(String name, List<ExpNode> exps, int baseTab) {
        ExpNode.StringAdd s=new ExpNode.StringAdd();
        s.addNL_Tabs("\""+name+"\":[", baseTab);
        boolean first = true;
        for(ExpNode exp: exps) {
            if (first) {
                s.addNL().addText(exp.toJson(baseTab+1));
                first = false;
            } else {
                s.addText(",").addNL().addText(exp.toJson(baseTab+1));
            }
        }
        s.addNL().addNL_Tabs("]", baseTab);
        return s.toString();
    }
    
    /**
     * Same as the full overload with lines set to null, so ImpExpVisitor.getCode is never called
     * and no node gets a code snippet.
     */
    public static JsonObject parseJSON(String str, List<ExpNode> exps, List<ExpNode> imps, List<ExpNode> notResolved, List<ExpNode> requiredVars, Map<Long,ImpExpVisitor.Comment> comments) {
        return parseJSON(str,exps,imps,notResolved,requiredVars, comments,null);
    }
    
    
    /**
     * Resolution order matters because every step reads or removes entries in the names map.
     * Exports are read first, the variables, functions and classes matching exported names are
     * added to exps, and leftovers become possible imports. Imports and nameless nodes are handled
     * last. The parsed JsonObject is returned, or null if the JSON cannot be read; an exception in
     * a later step is printed and leaves the lists partly filled.
     */
    public static JsonObject parseJSON(String str, List<ExpNode> exps, List<ExpNode> imps, List<ExpNode> notResolved, List<ExpNode> requiredVars, Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        JsonObject jdoc = null;
        try (InputStream stream = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8.name()))) {
            jdoc = ImpExpVisitor.JSF.createReader(stream).readObject();
            Map<String, ExpNode> vardefs = new HashMap<String, ExpNode>();
            // Exports
            processExports(jdoc,exps,comments,lines);
            // After processExports, plain export lists are turned into map entries and removed
            // from exps. Each "exportItems" item becomes name-in-code to exported name, for
            // example `export { add as plus, sub }` gives {add: plus, sub: sub}. An
            // "exportDefault" node adds its identifier mapped to "default". Nodes typed
            // "exportItemsFromModule" have a different type and stay in exps.
            List<ExpNode> t = new ArrayList<>();
            Map<String, String> names = new Hashtable<String, String>();
            for(ExpNode node: exps) {
                if ("exportItems".equals(node.type)) {
                    t.add(node);
                    addExportItems(node.expItems,names);
                } else if ("exportDefault".equals(node.type)) {
                    names.put(node.name_in_code, node.name);
                }
            }
            if (t.size() > 0) {
                exps.removeAll(t);
            }
            
            // Vars
            List<ExpNode> vars = new ArrayList<ExpNode>();
            // Collects object-literal variables whose properties re-export names (type
            // "exportIndirect") plus every variable those properties reference; all of them end up
            // in requiredVars.
            List<ExpNode> reqVars = new ArrayList<ExpNode>();
            Map<String, ExpNode> varsMap = new HashMap<String, ExpNode>();
            // The snapshot is taken before processVaribles runs, because object literals add their
            // properties to names and function-expression variables remove entries from it. The
            // copy therefore holds only the names from explicit export lists and defaults.
            Map<String, String> namesCopy = new HashMap<String, String>(names);
            processVaribles(jdoc,vars,names, comments,lines,vardefs);
            List<ExpNode> indirectExp = new ArrayList<>();
            // varsMap is keyed by variable name, so a later variable with the same name replaces
            // an earlier one; unnamed nodes are not indexed.
            for (ExpNode exp : vars) {
                if (exp.name != null) {
                    varsMap.put(exp.name, exp);
                }
                if ("exportIndirect".equals(exp.type)) {
                    indirectExp.add(exp);
                    if (!reqVars.contains(exp)) reqVars.add(exp); // the variable may be absent from the export list
                }
            }
            
            // set  exportIndirect items
            for (ExpNode exp : indirectExp) {
                // processIndirectExports also merges the literal's properties into names and
                // follows each referenced variable, so chains of literals are collected in one
                // pass.
                if (exp.expItems != null  && exp.expItems.size() > 0) {
                    processIndirectExports(exp, varsMap, reqVars, names);
                }
            }
            requiredVars.addAll(reqVars);
            // A variable named in an explicit export list becomes an export and is removed from
            // names. When the export renames it, the code name moves to name_in_code and the alias
            // becomes name, so `var x; export { x as y }` yields name "y", name_in_code "x".
            for (ExpNode exp : vars) {
                if (exp.name != null) {
                    String alias = namesCopy.get(exp.name);
                    if (alias != null) {
                        exps.add(exp);
                        names.remove(exp.name);
                        if (!alias.equals(exp.name)) {
                            exp.name_in_code = exp.name;
                            exp.name = alias;
                        }
                    }
                }
            }
            
            // functions
            processFunctions(jdoc,exps,names,comments,lines);
            
            // classes
            processClasses(jdoc,exps,names,comments,lines);
            
            // Required variables count as resolved, and so does every identifier their properties
            // point to. Each item's code-side name, the text before " as ", is removed from names
            // so it is not reported as a possible import. For example the item "start as run"
            // removes "start".
            for (ExpNode exp: requiredVars) {
               if (exp.name != null) {
                   names.remove(exp.name);
               }
               List<String> items = exp.expItems;
               if (items != null && items.size() > 0) {
                   for(String name: items) {
                       name = name.strip();
                       // indexOf(...) > 0 needs text before " as "; if the split does not give
                       // exactly two parts, the whole stripped item is used as the key.
                       if (name.indexOf(" as ") > 0) {
                           String[] parts = name.split(" as ");
                           if (parts.length == 2) {
                               name = parts[0];
                           }
                       }
                       names.remove(name);
                   }
               }
            }
            // Any name still in the map was exported but matched nothing declared in this module;
            // each becomes an "exportPossibleImport" node in notResolved, and the map is emptied.
            createPossibleImports(notResolved, names);
            //imports
            processImports(jdoc,imps);
            // remove items
            processNotResolved(exps, notResolved); // items with no name
            processNotResolved(imps, notResolved); // items with no name
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jdoc;
    }
    
    
    /**
     * Splits the node's items into a code-name-to-exported-name map and merges it into names. It
     * then visits each referenced variable that is not itself an indirect export, adding it once
     * to reqVars and recursing into it. The recursion only goes further for nodes that carry
     * items; plain variables stop at the guard.
     */
    static void processIndirectExports(ExpNode exp, Map<String, ExpNode> varsMap, List<ExpNode> reqVars, Map<String, String> names) {
        if( exp.expItems != null  && exp.expItems.size() > 0) {
            Map<String, String> exps = new HashMap<String, String>();
            addExportItems(exp.expItems,exps);
            names.putAll(exps);
            for(Map.Entry<String, String> ent:exps.entrySet()) {
                ExpNode node = varsMap.get(ent.getKey());
                if (node != null && !"exportIndirect".equals(node.type)){
                    if (!reqVars.contains(node)) reqVars.add(node); 
                    processIndirectExports( node, varsMap, reqVars, names) ;
                }
            }
        }
    }

    
    /**
     * Nodes are gathered in temp first and removed afterwards, because removing from source while
     * iterating over it would throw ConcurrentModificationException. Only nodes with a null name
     * that are not built-in modules move, and they keep their order.
     */
    static void processNotResolved(List<ExpNode> source, List<ExpNode>notResolved) {
        List<ExpNode> temp = new ArrayList<>();
        for(ExpNode node: source) {
            if (!node.isBuiltInModule() && node.name == null) {
                temp.add(node);
            }
        }
        source.removeAll(temp);
        notResolved.addAll(temp);
    }
    
    
    /**
     * Clears exps first, so anything the caller put there is discarded. Each element of the
     * "exports" array is dispatched on the single key it holds: exportDeclaration,
     * exportDefaultDeclaration, or a bare function, variable or class declaration. names is passed
     * as null, so every declaration found here is accepted under its own name.
     */
    static void processExports(JsonObject jdoc,List<ExpNode> exps, Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        exps.clear();
        JsonArray ja = jdoc.getJsonArray("exports");
        if (ja != null) {
            int size = ja.size();
            for (int i=0;i<size;i++) {
                JsonObject job = ja.getJsonObject(i);
                JsonArray ar = job.getJsonArray("exportDeclaration");
                if (ar != null) {
                    processExportDeclaration(ar,exps,comments,lines);
                } else {
                    // export default function setPoolEnabled(isEnabled) { ...
                    JsonArray decl = job.getJsonArray("exportDefaultDeclaration");
                    if (decl != null) {
                        
                        // The default-exported expression is read from index 2 of the declaration
                        // array. An identifierExpression there means an existing name is
                        // re-exported; otherwise only a functionExpression is handled.
                        JsonArray are = decl.getJsonObject(2).getJsonArray("identifierExpression");
                        if (are != null) { //  export default someOtherMethod;
                            JsonObject obj =  are.getJsonObject(0).getJsonArray("identifier").getJsonObject(0);
                            String name = obj.getString("text");
                            ExpNode exp = new ExpNode();
                            exps.add(exp);
                            exp.type = "exportDefault";
                            exp.name_in_code = name;
                            // name is the exported name and name_in_code the local identifier;
                            // parseJSON later turns this into the names entry identifier to
                            // "default", which lets the referenced declaration be matched.
                            exp.name = "default";
                            // Positions, comment and code are optional extras here: a missing
                            // start or stop is printed and the node is still kept.
                            try {
                                int start = obj.getInt("start");
                                int stop = obj.getInt("stop");
                                if (comments != null) {
                                    // A comment is attached when the comments map has an entry
                                    // keyed one below the identifier's start position.
                                    ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
                                    if (c !=  null) {
                                        exp.comment = c.comment;
                                    }
                                }
                                if (lines != null) {
                                 exp.code = ImpExpVisitor.getCode (lines, start, stop);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {  //  export default function () {
                            // The function is processed with names null, so it is always accepted.
                            // Its own name, which is "" when anonymous or an arrow function, moves
                            // to name_in_code and the exported name becomes "default".
                            JsonArray jarr = decl.getJsonObject(2).getJsonArray("functionExpression");
                            if (jarr != null) {
                                String name = "default";
                                ExpNode exp = processFunctionExpression(jarr,exps,null,comments,lines,name);
                                if (exp != null) {
                                    exp.name_in_code = exp.name;
                                    exp.name = name;
                                    exp.type = "function";
                                    exps.add(exp);
                                }
                            }
                        }
                    } else {
                        // A bare function declaration in the exports array is always accepted
                        // under its own name.
                        ar = job.getJsonArray("functionDeclaration");
                        if (ar != null) {
                            ExpNode exp =  processFunctionDeclaration(ar,exps,null,comments,lines,null);
                            if (exp != null) {
                                exps.add(exp);
                            }
                        } else {
                           // export const NODE_POOL_DEFAULT_MIN_SIZE = 45;
                           ar = job.getJsonArray("variableDeclaration");
                           if (ar != null) {
                               ExpNode exp = processVariableDeclaration(ar,exps,null,comments,lines);
                               if (exp != null) {
                                   exps.add(exp);
                               }
                           } else {
                               ar = job.getJsonArray("classDeclaration");
                               if (ar != null) {
                                   ExpNode exp = processClass(ar,exps,null,comments,lines,null);
                                   if (exp != null) {
                                       exps.add(exp);
                                   }
                               }
                           }
                        }
                            
                    }
                }
            }
        }
    }
    
    
    /**
     * Unlike processExports, names is passed through, so object-literal initialisers record their
     * properties in it and function-valued variables are checked against it. Nodes go into vars,
     * not exps; parseJSON decides which of them are exported.
     */
    static void processVaribles(JsonObject jdoc,List<ExpNode> vars, Map<String, String> names, Map<Long,ImpExpVisitor.Comment> comments,List<String> lines, Map<String, ExpNode> vardefs) {
        JsonArray ja = jdoc.getJsonArray("vars");
        if (ja != null) {
            int size = ja.size();
            for (int i=0;i<size;i++) {
                JsonObject job = ja.getJsonObject(i);
                JsonArray arf = job.getJsonArray("variableStatement");
                if (arf != null) {
                    ExpNode exp = processVariableStatement(arf,vars,names,comments,lines);
                    if (exp != null) {
                        vars.add(exp);
                    }
                } else {
                    // export const NODE_POOL_DEFAULT_MIN_SIZE = 45;
                    JsonArray jarr = job.getJsonArray("variableDeclaration");
                    if (jarr != null) {
                        ExpNode exp = processVariableDeclaration(jarr,vars,names,comments,lines);
                        if (exp != null) {
                            vars.add(exp);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reads the declaration at index 1 of the declaration list (index 0 holds the var/let/const
     * modifier), so later declarators in the same statement, such as b in `const a = 1, b = 2`,
     * produce no node. It adds the statement's positions, comment, code and keyword as subtype.
     */
    static ExpNode processVariableStatement(JsonArray arf,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        JsonArray var =  arf.getJsonObject(0).getJsonArray("variableDeclarationList");
        JsonArray vdecl = var.getJsonObject(1).getJsonArray("variableDeclaration");
        if (vdecl != null) {
            ExpNode exp = processVariableDeclaration(vdecl,exps,names,comments,lines);
            if ( exp != null ) {
                try{
                    // processVariableDeclaration leaves type null for plain initialisers and for
                    // object literals without items; those become "var".
                    if (exp.type == null) {
                        exp.type = "var";
                    }
                    try {
                        int start = var.getJsonObject(1).getInt("start");
                        int stop = var.getJsonObject(1).getInt("stop");
                        // There is no null check on comments here: a null map throws, and the
                        // inner catch prints it, leaving comment and code unset.
                        ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
                        if (c !=  null) {
                            exp.comment = c.comment;
                        }
                        if (lines != null) {
                            exp.code = ImpExpVisitor.getCode (lines, start, stop);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The modifier is either a token with "text" (var or const) or a nested "let_"
                    // array. For the first, toString() gives the quoted JSON form of the value,
                    // which is then passed through MLEJS_Util.getName; the result is stored as
                    // subtype.
                    JsonObject job = var.getJsonObject(0);
                    JsonArray var_m = job.getJsonArray("varModifier");
                    if (var_m != null) {
                        JsonValue val = var_m.getJsonObject(0).get("text");
                        if ( val != null) {
                            exp.subtype = val.toString();
                            exp.subtype = MLEJS_Util.getName(exp.subtype);
                        } else {
                            JsonArray valarr = var_m.getJsonObject(0).getJsonArray("let_");
                            if (valarr != null) { // "let_
                                exp.subtype = valarr.getJsonObject(0).getString("text");
                                exp.subtype = MLEJS_Util.getName(exp.subtype);
                            }
                        }
                    }
                } catch (Exception e) {
                    
                }
                return exp;
            }
        }
        return null;
    }

    
    /**
     * Returns null when the assignable is not a plain identifier, so destructuring declarations
     * are skipped. The initialiser at index 2 chooses the node. A class or function expression
     * that names accepts becomes "var_class" or "var_function" under the variable name. An object
     * literal with items becomes "exportIndirect". Any other initialiser gives an untyped node,
     * and a declaration without one gives "var".
     */
    static ExpNode processVariableDeclaration(JsonArray vdecl,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        if(vdecl != null) {
            boolean process = true;
            String type = "var";
            String name = null;
            try {
                JsonArray jar =  vdecl.getJsonObject(0).getJsonArray("assignable");
                if (jar != null && jar.size() >0) {
                    JsonArray ja = jar.getJsonObject(0).getJsonArray("identifier");
                    if (ja != null) {
                        name = ja.getJsonObject(0).getString("text");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (name == null) {
                return null;
            }
            
            String alias = null;
            if (names != null) {
                alias = names.get(name);
            }
            
            if (process) {
                if (vdecl.size() > 2) {
                    JsonObject def = vdecl.getJsonObject(2);
                    if (def == null) {
                        ExpNode exp = new ExpNode();
                        exp.type = type;
                        exp.name = name;
                        return exp;
                    } else {
                        JsonArray jarr = def.getJsonArray("classExpression");
                        if (jarr != null) {
                            // processClass only accepts the class when names is null or holds the
                            // variable name. If it returns null, control falls through to the
                            // plain "var" node at the end, so an unexported class-valued variable
                            // is still returned as a "var".
                            ExpNode exp = processClass(jarr, exps, names, comments, lines,name);
                            if (exp != null) {
                                exp.name = name; // the variable name overrides the class name
                                exp.type = "var_class";
                                return exp;
                            }
                        } else {
                            jarr = def.getJsonArray("functionExpression");
                            if (jarr != null) {
                                // As with classes, a function the names map rejects falls through
                                // to a plain "var" node, which processFunctions then ignores
                                // because it only keeps "var_function".
                                ExpNode exp = processFunctionExpression(jarr,exps,names,comments,lines,name);
                                if ( exp != null ) {
                                    exp.name = name; // the variable name overrides the function name
                                    exp.type = "var_function";
                                    return exp;
                                }
                            } else {
                                jarr = def.getJsonArray("objectLiteralExpression" );
                                if (jarr != null) {
                                    // The literal writes each property into names, and the node
                                    // becomes "exportIndirect" only when at least one property
                                    // produced an item; an empty or unusable literal leaves type
                                    // null.
                                    ExpNode exp = processObjectLiteralExpression(jarr, names);
                                    if ( exp != null ) {
                                        exp.name = name;
                                        if (exp.expItems != null && exp.expItems.size() > 0) exp.type = "exportIndirect";
                                        return exp;
                                    }
                                } else {
                                    ExpNode exp = new ExpNode();
                                    exp.name = name;
                                    return exp;
                                }
                            }
                        }
                    }
                }
                
                ExpNode exp = new ExpNode();
                exp.type = type;
                exp.name = name;
                return exp;
            }
        }
        return null;
    }
    
    
    
    /**
     * Export view: items read "value as key" and names gets value mapped to key.
     */
    static ExpNode processObjectLiteralExpression(JsonArray arf, Map<String, String> names) {
        return processObjectLiteralExpression(arf, names, false);
    }
    
    // vscjs.cronjobs = {
    //         "setMaxPoolSize": {
    //             value: setMaxPoolSize,
    //             enumerable: true
    //         },
    static ExpNode processObjectLiteralExpression(JsonArray arf, Map<String, String> names , boolean for_import) {
        // Builds one expItems entry per property whose key is a plain identifier or keyword, using
        // the identifier value. `{ run: start }` gives "start as run" in export view or "run as
        // start" in import view, and a shorthand `{ x }` gives "x as x". Properties with
        // string-literal keys, as in the example above, or non-identifier values add nothing. Each
        // property is wrapped in its own try, so one bad entry does not stop the rest.
        if (arf != null) {
            // "objectLiteralExpression" [ "objectLiteral"
            JsonArray arr = arf.getJsonObject(0).getJsonArray("objectLiteral");
            if (arr != null) {
                ExpNode exp = new ExpNode();
                exp.expItems = new ArrayList<String>();
                for(JsonValue jo: arr) {
                    if ( jo instanceof JsonObject ) {  //  impl  propertyDefinition "," 
                        JsonObject job = (JsonObject)jo;
                        JsonArray decl = job.getJsonArray("propertyExpressionAssignment");
                        try {
                            // An assignment property is [propertyName, ":", value], so at least
                            // three elements are needed and the value sits at index 2.
                            if (decl != null && decl.size() > 2) {
                                String name = null;
                                String alias = null;
                                try {
                                    JsonArray are = decl.getJsonObject(0).getJsonArray("propertyName");
                                    if (are != null) {
                                        JsonArray ar1 = are.getJsonObject(0).getJsonArray("identifierName");
                                        if (ar1 != null) {
                                            JsonArray ar2 = ar1.getJsonObject(0).getJsonArray("identifier");
                                            if (ar2 != null) {
                                                alias = ar2.getJsonObject(0).getString("text");
                                            }
                                        }
                                    }
                                    are = decl.getJsonObject(2).getJsonArray("identifierExpression");
                                    if (are != null) { 
                                        name = are.getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                
                                if (alias != null && name != null) {
                                    if (for_import) {
                                        exp.expItems.add(alias + " as " + name); // for import direct not it's exports view
                                    } else {
                                        exp.expItems.add(name + " as " + alias);
                                    }
                                    // The referenced identifier is mapped to the property name, so
                                    // a later pass resolves the declaration of start as exported
                                    // under "run".
                                    if (names != null) {
                                        names.put(name, alias);
                                    }
                                }
                            } else {
                                decl = job.getJsonArray("propertyShorthand");
                                if (decl != null) {
                                    JsonArray are = decl.getJsonObject(0).getJsonArray("identifierExpression");
                                    if (are != null) { 
                                        String name = are.getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                        exp.expItems.add(name + " as " + name);
                                        if (names != null) {
                                            names.put(name, name);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return exp;
            }
        }
        return null;
    }
    
    
    
    /**
     * Index 0 is skipped and every later element is checked, in turn, for a declaration, an
     * export-from block or a default export. Declarations found here go through with names null,
     * so each is accepted under its own name.
     */
    static void processExportDeclaration(JsonArray ar,List<ExpNode> exps,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        if (ar != null) {
            JsonArray decl = null;
            int count = ar.size();
            for(int j = 1;j < count;j++) {
                JsonObject jo = ar.getJsonObject(j);
                decl = jo.getJsonArray("declaration");
                if (decl != null) {
                    // The inner declaration can be a function, a variable statement, a single
                    // variable declaration or a class; any other kind adds nothing.
                    JsonArray arf = decl.getJsonObject(0).getJsonArray("functionDeclaration");
                    if (arf != null) {
                        ExpNode exp = processFunctionDeclaration(arf,exps,null,comments,lines,null);
                        if (exp != null) {
                            exps.add(exp);
                        }
                    } else {
                        arf =  decl.getJsonObject(0).getJsonArray("variableStatement");
                        if (arf != null) {
                            ExpNode exp = processVariableStatement(arf,exps,null,comments,lines);
                            if (exp != null) {
                                exps.add(exp);
                            }
                        } else {
                            // "variableDeclaration",[{"start":116,"stop":162,
                            arf =  decl.getJsonObject(0).getJsonArray("variableDeclaration");
                            if (arf != null) { // export const NODE_POOL_DEFAULT_MIN_SIZE = 45;
                                ExpNode exp = processVariableDeclaration(arf,exps,null,comments,lines);
                                if (exp != null) {
                                    exps.add(exp);
                                }
                            } else {
                                //  declaration [ {
                                //          "classDeclaration": [ [
                                //    "A",    export class A {
                                arf =  decl.getJsonObject(0).getJsonArray("classDeclaration");
                                if (arf != null) {
                                    ExpNode exp = processClass(arf,exps,null,comments,lines,null);
                                    if (exp != null) {
                                        exps.add(exp);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //   [ {
                         //   "moduleItems": [ {
                        //     "aliasName": [ {
                         //       "identifierName": [ {
                        //         "identifier": [ [ "add" ], -1] 
                        //       } ] 
                        //     }, ",", {
                        //     "identifierName": [ {
                        //       "identifier": [ [ "sub" ], ";"] } ] }, ",", { 
                        //       "identifierName": [ { 
                         //        "identifier": [ [ "mul" ], ";"] } ] }]}, "from", {
                        //     "importFrom": [ "from", {
                         //       "text": "\"./math.js\""}], ";" ]}]
                    decl = jo.getJsonArray("exportFromBlock");    // "export { add }", "export { add as "new" }", export { add, sub as s };
                    // A moduleItems block becomes one "exportItems" node with an item per entry,
                    // "name" or "name as alias". If an importFrom follows, the node becomes
                    // "exportItemsFromModule" with the module name, and parseJSON leaves it in
                    // exps instead of folding it into names.
                    if (decl != null) {
                        JsonArray are = decl.getJsonObject(0).getJsonArray("moduleItems");
                        if (are != null) {
                            ExpNode exp = new ExpNode();
                            exps.add(exp);
                            exp.expItems = new ArrayList<String>();
                            exp.type = "exportItems";
                            for(JsonValue p: are) {
                                JsonArray po = ((JsonObject)p).getJsonArray("aliasName");
                                if (po != null) {
                                    // An aliasName array of more than two elements is read as
                                    // [name, "as", alias], with the alias at index 2.
                                    int pos = po.size();
                                    String name = po.getJsonObject(0).getJsonArray("identifierName").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                    if (pos > 2) {         // { name as "alias" }
                                        JsonObject id_ob = po.getJsonObject(2).getJsonArray("identifierName").getJsonObject(0);
                                        JsonArray iar = id_ob.getJsonArray("identifier");
                                        if (iar != null) {
                                            String alias = iar.getJsonObject(0).getString("text");
                                            if (alias != null) {
                                                name = name + " as "+alias;
                                            }
                                        } else {    ///export { Buffer as default };
                                            try {
                                                iar = id_ob.getJsonArray("reservedWord");
                                                if (iar != null) {
                                                    String alias = iar.getJsonObject(0).getJsonArray("keyword").getJsonObject(0).getString("text");
                                                    if (alias != null) {
                                                        name = name + " as "+alias;
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    exp.expItems.add(name);
                                }
                            }
                            // A block without a "from" part has no importFrom at index 1; the
                            // exception is ignored and the node stays "exportItems".
                            try {
                                JsonArray imp = decl.getJsonObject(1).getJsonArray("importFrom");
                                if (imp != null) {
                                    exp.imp_name = imp.getJsonObject(1).getString("text");
                                    exp.imp_name = MLEJS_Util.getName(exp.imp_name);
                                    exp.type = "exportItemsFromModule";
                                }
                            } catch (Exception e) {
                                
                            }
                        } else {
                            // "export * from "my-math""                   // exportFromBlock [ {"importNamespace": [ "*",[-1]]}...
                            /// "export * as math from "my-math""                   // exportFromBlock [ {"importNamespace": [ "*","as",[{"identifierName": [ [{"identifier": [[ "mat"],[-1]]}]]}
                            are = decl.getJsonObject(0).getJsonArray("importNamespace")  ;
                            if(are != null) {
                                ExpNode exp = new ExpNode();
                                exps.add(exp);
                                exp.type = "exportNamespace";
                                exp.scope = are.getJsonObject(0).getString("text"); //*
                                try {
                                    JsonArray imp = decl.getJsonObject(1).getJsonArray("importFrom");
                                    if (imp != null) {
                                        exp.imp_name = imp.getJsonObject(1).getString("text");
                                        exp.imp_name = MLEJS_Util.getName(exp.imp_name);
                                        exp.type = "exportNamespaceFromModule";
                                    }
                                } catch (Exception e) {
                                    
                                }
                            }
                        }
                    } else {
                        // Unlike the same case in processExports, no comment or code snippet is
                        // attached to this default export.
                        decl = jo.getJsonArray("exportDefaultDeclaration");       //    export default class AbstractContainerCell ..
                        if (decl != null) {
                            JsonArray are = decl.getJsonObject(2).getJsonArray("identifierExpression");
                            if (are != null) {
                                String name = are.getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                ExpNode exp = new ExpNode();
                                exps.add(exp);
                                exp.type = "exportDefault";
                                // As in processExports, name_in_code holds the identifier and the
                                // node is exported as "default".
                                exp.name_in_code = name;
                                exp.name = "default";
                            }
                        }
                    }
                }
            }
        }
    }
     /**
      * Each element of "imports" has one of three shapes: a variable statement that assigns a
      * dynamic import, an import statement, or a bare dynamic importExpression. Each produces at
      * most one node per block, and nodes are added in order.
      */
     static void processImports(JsonObject jdoc,List<ExpNode> imps) {
        JsonArray ja = jdoc.getJsonArray("imports");
        if (ja != null) {
            int size = ja.size();
            for (int i=0;i<size;i++) {
                JsonObject job = ja.getJsonObject(i);
                JsonArray ar = job.getJsonArray("variableStatement");
                if (ar != null) {
                    // "import this" or "import cjs from "commonjs/index.js"; import * as mods from "cjs:commonjs" ;";
                    ExpNode exp = processImportVariableStatement(ar); // "importExpression", ["import",["(",{"identifierExpression": [ [{ "identifier": [["this"]]}]]},[")"]]],
                    if ( exp != null ) {
                        imps.add(exp);
                    }
                } else {
                    ar = job.getJsonArray("importStatement");        // "import {inflate} from "pako""  /////  impl: importStatement ["import", {"importFromBlock": [ [ {"importFrom": ["from",{"text": "\"commonjs/index.js\""}], ";" ]}]}
                    if (ar != null) {
                        JsonArray decl = null;
                        // defaultName is kept across loop iterations, so when it is set before the
                        // block, "default as x" becomes the first item of the next importItems
                        // node.
                        String defaultName = null;
                        int count = ar.size();
                        for(int j = 1;j < count;j++) {
                            JsonObject jo = ar.getJsonObject(j);
                            // "import x, {a} from 'm'": the default binding stands before the block that names the module.
                            JsonArray def = jo.getJsonArray("importDefault");
                            if (def != null) {
                                defaultName = def.getJsonObject(0).getJsonArray("identifierName").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                            }
                            decl = jo.getJsonArray("importFromBlock");
                            // Element 0 of an importFromBlock holds moduleItems or
                            // importNamespace, and element 1 holds the importFrom with the module
                            // string.
                            if (decl != null && decl.size() > 0) {
                                JsonObject obj = decl.getJsonObject(0);
                                JsonArray are = null;
                                if (obj != null) {
                                    are = obj.getJsonArray("moduleItems");
                                }
                                if (are != null) {
                                    ExpNode exp = new ExpNode();
                                    imps.add(exp);
                                    exp.expItems = new ArrayList<String>();
                                    exp.type = "importItems";
                                    if (defaultName != null) {
                                        exp.expItems.add("default as "+defaultName);
                                    }
                                    for(JsonValue p: are) {                      // import {get} from ...
                                        JsonArray po = ((JsonObject)p).getJsonArray("aliasName");
                                        if (po != null) {
                                            int pos = po.size();
                                            String name = po.getJsonObject(0).getJsonArray("identifierName").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                            // As in exports, more than two elements means [name,
                                            // "as", alias]; `import {get as some_get}` gives the
                                            // item "get as some_get".
                                            if (pos > 2) {         // import {get as some_get} from ...
                                                String alias = po.getJsonObject(2).getJsonArray("identifierName").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                                if (alias != null) {
                                                    name = name + " as "+alias;
                                                }
                                            }
                                            exp.expItems.add(name);
                                        }
                                    }
                                    try {
                                        JsonArray imp = decl.getJsonObject(1).getJsonArray("importFrom");
                                        if (imp != null) {
                                            // Index 1 of importFrom is the module string after
                                            // "from", normalised by MLEJS_Util.getName.
                                            exp.imp_name = imp.getJsonObject(1).getString("text");
                                            exp.imp_name = MLEJS_Util.getName(exp.imp_name);
                                        }
                                    } catch (Exception e) {
                                        
                                    }
                                    
                                } else {
                                    // "import * as mods from "cjs:commonjs" ;"                   
                                    are = decl.getJsonObject(0).getJsonArray("importNamespace")  ;          // {"importNamespace": [ "*", "as",[{ "identifierName": [[{"identifier": [[ "mods"]]}]]}]]},
                                    if(are != null) {
                                        ExpNode exp = new ExpNode();
                                        imps.add(exp);
                                      try {
                                          JsonObject jid = are.getJsonObject(0);
                                          JsonArray id_ar = jid.getJsonArray("identifierName");
                                          // When the importNamespace slot holds an identifierName,
                                          // the statement is a default import and is stored as the
                                          // single item "default as name". Both this branch and
                                          // the "*" branch then read the module name from the same
                                          // importFrom lookup.
                                          if (id_ar != null) {                     //  import cjs from "commonjs/index.js";
                                              exp.type = "importItems";
                                              String impname = id_ar.getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                              exp.expItems = new ArrayList<String>();
                                              String name = "default as "+impname;
                                              exp.expItems.add(name);
                                          } else {                                  // import * as mods from "cjs:commonjs" ;"
                                              exp.scope = are.getJsonObject(0).getString("text"); //*
                                              exp.type = "importNamespace";
                                              // For `* as mods` the alias sits at index 2, after
                                              // "*" and "as".
                                              if (are.size() > 2) {
                                                  exp.imp_alias =  (are.getJsonObject(2).getJsonArray("identifierName")).getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                              }                                       
                                          }
                                      } catch (Throwable e) {
                                          e.printStackTrace();
                                      }
                                        try {
                                            JsonArray imp = decl.getJsonObject(1).getJsonArray("importFrom");
                                            if (imp != null) {
                                                exp.imp_name = imp.getJsonObject(1).getString("text");
                                                exp.imp_name = MLEJS_Util.getName(exp.imp_name);
                                            }
                                        } catch (Exception e) {
                                            
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        //////// [ {"importExpression": ["import", [ "(",  {"literalExpression": [ [{"literal": [[ "\"my-math\""]]}]]},  [ ")"]]},   {"exportDefault": [[ "default", ";" ]]}]]]
                        JsonArray jar = job.getJsonArray("importExpression"); //  dynamic import else static import 
                        if(jar!= null) {
                            // The module string is read from the literal at element 2 of the
                            // importExpression; the node is a dynamic "*" namespace import.
                            String module = jar.getJsonObject(2).getJsonArray("literalExpression").getJsonObject(0).getJsonArray("literal").getJsonObject(0).getString("text");
                            ExpNode exp = new ExpNode();
                            imps.add(exp);
                            exp.type = "importNamespace";
                            exp.scope = "*"; //*
                            exp.imp_name = module;
                            exp.imp_name = MLEJS_Util.getName(exp.imp_name);
                            exp.setDynamicImport(true);
                        }
                        
                    }
                }
            }
        }
    }
    
    //   [ "var", {"importExpression": ["import", [ "(",  {"literalExpression": [ [{"literal": [[ "\"my-math\""]]}]]},  [ ")"]]},   {"exportDefault": [[ "default", ";" ]]}]]]
    static ExpNode processImportVariableStatement(JsonArray arf){
        JsonArray var =  arf.getJsonObject(0).getJsonArray("variableDeclarationList");
        JsonArray vdecl = var.getJsonObject(1).getJsonArray("variableDeclaration");
        if (vdecl != null) {
            ExpNode exp = processImportVariableDeclaration(vdecl);
            if ( exp != null ) {
                try{
                    JsonValue ie = getChildWithName(vdecl,"importExpression"); // dynamic import  {"importExpression": ["import", [ "(",  {"literalExpression": [ [{"literal": [[ "\"my-math\""]]}]]},  [ ")"]]}
                    if (ie != null && ie instanceof JsonArray) {
                        JsonArray jar = (JsonArray)ie;
                        String module = jar.getJsonObject(2).getJsonArray("literalExpression").getJsonObject(0).getJsonArray("literal").getJsonObject(0).getString("text");
                        exp.imp_name = module;
                        exp.imp_name = MLEJS_Util.getName(exp.imp_name);
                        exp.setDynamicImport(true);
                    } 
                    
                    JsonObject job = var.getJsonObject(0);
                    JsonArray var_m = job.getJsonArray("varModifier");
                    if (var_m != null) {
                        JsonValue val = var_m.getJsonObject(0).get("text");
                        if ( val != null) {
                            exp.subtype = val.toString();
                            exp.subtype = MLEJS_Util.getName(exp.subtype);
                        } else {
                            JsonArray valarr = var_m.getJsonObject(0).getJsonArray("let_");
                            if (valarr != null) { // "let_
                                exp.subtype = valarr.getJsonObject(0).getString("text");
                                exp.subtype = MLEJS_Util.getName(exp.subtype);
                            }
                        }
                    }
                } catch (Exception e) {
                    
                }
                return exp;
            }
        }
        return null;
    }
    
    /**
     * Depth-first search over an array: objects and nested arrays are searched in order and the
     * first match wins; strings, numbers and other scalars are skipped. Returns null when nothing
     * matches.
     */
    static JsonValue getChildWithName(JsonArray arr, String name) {
        for(JsonValue val: arr) {
            if (val instanceof JsonObject) {
                JsonObject obj = (JsonObject)val;
                JsonValue t = getChildWithName(obj, name);
                if (t != null) return t;
            } else if (val instanceof JsonArray) {
                JsonValue t = getChildWithName((JsonArray)val, name);
                if (t != null) return t;
            }
        }
        return null;
    }
    
    /**
     * The object's own key is checked before any of its values is searched, so a direct child
     * beats a deeper match inside the same object.
     */
    static JsonValue getChildWithName(JsonObject jobj, String name) {
        JsonValue t = jobj.get(name);
        if (t  != null) {
            return t;
        }
        for(JsonValue val : jobj.values()) {
            if (val instanceof JsonArray) {
                t = getChildWithName((JsonArray) val,name);
                if (t != null) return t;
            } else  if (val instanceof JsonObject) {
                t = getChildWithName((JsonObject) val,name);
                if (t != null) return t;
            }
        }
        return null;
    }


    // {"importExpression": ["import", [ "(",  {"literalExpression": [ [{"literal": [[ "\"my-math\""]]}]]},  [ ")"]]},   {"exportDefault": [[ "default", ";" ]]}]]]
    // this
    // cjs
    // {take*}
    static ExpNode processImportVariableDeclaration(JsonArray vdecl){
        if(vdecl != null) {
            String name = null;
            ExpNode exp = null;
            try {
                JsonArray jar =  vdecl.getJsonObject(0).getJsonArray("assignable");
                if (jar != null && jar.size() >0) {
                    JsonArray ja = jar.getJsonObject(0).getJsonArray("identifier");
                    if (ja != null) { 
                        name = ja.getJsonObject(0).getString("text");
                        exp = new ExpNode();
                        exp.type = "importNamespace";
                        exp.scope = "*"; //*
                        exp.imp_alias = name;
                        return exp;
                    } else {    // {take*}
                        JsonArray jarr = jar.getJsonObject(0).getJsonArray("objectLiteral");
                        if (jarr != null) {
                            exp = processObjectLiteralExpression(jar, null, true);
                            if ( exp  != null) {
                                exp.type = "importItems";
                                return exp;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Function declarations are kept only when names maps their name. Variable declarations are
     * kept only when they come back as "var_function", which means a function expression whose
     * variable is in names. Plain "var" results for unexported function variables are dropped.
     */
    static void processFunctions(JsonObject jdoc,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        JsonArray ja = jdoc.getJsonArray("functions");
        if (ja != null) {
            int size = ja.size();
            for (int i=0;i<size;i++) {
                JsonObject job = ja.getJsonObject(i);
                //   [ { "functionDeclaration": [{ "start": -1,"stop": -1}, "function"]}]
                JsonArray arf = job.getJsonArray("functionDeclaration");
                if (arf != null) {
                    ExpNode exp =  processFunctionDeclaration(arf,exps,names,comments,lines,null);
                    if (exp != null) {
                        exps.add(exp);
                    }
                } else {
                    JsonArray vdecl = job.getJsonArray("variableDeclaration");
                    if (vdecl != null) {
                        ExpNode exp = processVariableDeclaration(vdecl,exps,names,comments,lines);
                        if (exp != null && "var_function".equals(exp.type)) {
                            exps.add(exp);
                        }
                    }
                }
            }
        }
    }
    
    // const a=function() {..
    static ExpNode processFunctionExpression(JsonArray arf,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,String varName){
        //  [[ { "functionDecl": [ [{ "anonymousFunctionDecl": [ [ "function", [], "(", { "start": 226, "stop": 232 },..]
        // let functionExpression  [[ { "functionDecl": [ ["function", { "start": 100, "stop": 112 }, "g1", "(", [ ")" ],...]]]]
        if (arf != null) {
            JsonArray arr = arf.getJsonObject(0).getJsonArray("functionDecl");
            if (arr  != null) {
                JsonArray decl = arr.getJsonObject(0).getJsonArray("functionDeclaration");
                if (decl != null) {
                    return processFunctionDeclaration(decl,exps,names,comments,lines,varName);
                }
            } else {
                arr = arf.getJsonObject(0).getJsonArray("anonymousFunctionDecl");
                if (arr  != null) {
                    return processFunctionDeclaration(arr,exps,names,comments,lines,varName);
                } else {                       // const z = x => x+1;
                   arr = arf.getJsonObject(0).getJsonArray("arrowFunction");
                   if (arr != null) {
                       return processArrowFunction(arr,exps,names,comments,lines,varName);
                   }
                }
            }
        }
        return null;
    }
    
    // getModuleApisInstalled<[Identifier of arrow function]>[[ "(", { "start": 188, "stop": 188 }, ]]) [ {
    static ExpNode processFunctionDeclaration(JsonArray arf,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,String varName) {
        if (arf != null) {
            boolean process = false;
            String alias = null;
            FuncHelp hlp = getFuncType(arf);
            int start = hlp.start;
            int stop = hlp.stop;
            
            
            int k = hlp.count + 1;
            JsonArray identif =  arf.getJsonObject(k).getJsonArray("identifier");
            String name = "";
            if (identif != null) {
                name = identif.getJsonObject(0).getString("text");
            }
            // With names null every function is accepted under its own name. Otherwise it is
            // accepted only when names maps the variable name (when called for a function
            // expression) or the function's own name. The mapped alias becomes the exported name
            // and the entry is removed, so later steps do not report it again.
            process = names == null;
            if (names != null) {
                if (varName != null) {
                    alias = names.get(varName);
                } else {
                    alias = names.get(name);
                }
                process = (alias != null);
            }
            
            if (process) {
                ExpNode exp = new ExpNode();
                exp.type = "function";
                if (hlp.async) {
                    exp.subtype = "async";
                }
                if (alias != null) {
                    exp.name = alias;
                    exp.name_in_code = name;
                } else {
                    exp.name = name;
                }
                ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
                if (c !=  null) {
                    exp.comment = c.comment;
                }
                if (names != null) {
                    if (varName != null) {
                        names.remove(varName);
                    } else {
                        names.remove(name);
                    }
                }
                if (lines != null) {
                    exp.code = ImpExpVisitor.getCode (lines, start, stop);
                }
                int arfs = arf.size();
                // Parameters are expected at index 3; if that slot holds no formalParameterList,
                // the array's object elements are searched for one. With four or fewer elements no
                // parameter list is read.
                if (arfs > 4) {
                    JsonArray par = arf.getJsonObject(3).getJsonArray("formalParameterList");
                    if (par == null) {
                        par = getJsonArraybyNameInObject(arf, "formalParameterList");
                    }
                    if (par != null) {
                        exp.params = new ArrayList<ExpNode.Param>();
                        for(JsonValue p: par) {
                            JsonArray po = ((JsonObject)p).getJsonArray("formalParameterArg");
                            // A destructuring pattern has no name and is left out.
                            if (po != null && po.getJsonObject(0).getJsonArray("assignable").getJsonObject(0).containsKey("identifier")) {
                                String pname = po.getJsonObject(0).getJsonArray("assignable").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                ExpNode.Param param = new ExpNode.Param();
                                param.name = pname;
                                exp.params.add(param);
                            }
                        }
                    }
                }
                return exp;
            }
        }
        return null;
    }


    /**
     * Returns the first element whose object has the key, checking each element as an object.
     * Returns null for a null array, a null or empty key, or no match.
     */
    static JsonArray getJsonArraybyNameInObject(JsonArray jar, String propName) {
        if ( jar != null && propName != null && !propName.isEmpty()) {
            for(int i=0;i < jar.size();i++) {
                JsonObject job = jar.getJsonObject(i);
                JsonArray ar = job.getJsonArray(propName);
                if (ar != null) {
                    return ar;
                }
            }
        }
        return null;
    }

    /**
     * The returned node always has name "", so callers set the real name. It is accepted when
     * names is null or holds the variable name; with names present and no varName it is rejected.
     * For `async (a) => a`, k moves from 0 past "async" to 1, and past the parameters to 2, where
     * start and stop are read.
     */
    static ExpNode processArrowFunction(JsonArray arf,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,String varName) {
        if (arf != null) {
            boolean process = false;
            
            // arrowFunctionParameters stands at index 0, or at 1 after "async". The element after
            // it holds the start/stop positions.
            int k = 0;
            if (arf.getJsonObject(k).containsKey("text")) k++;
            JsonArray fparam = arf.getJsonObject(k).getJsonArray("arrowFunctionParameters");
            if (fparam != null) k++;
            int start = arf.getJsonObject(k).getInt("start");
            int stop = arf.getJsonObject(k).getInt("stop");
            process = names == null || (varName != null && names.containsKey(varName));
            
            if (process) {
                ExpNode exp = new ExpNode();
                exp.name = "";
                exp.type = "function";
                
                ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
                if (c !=  null) {
                    exp.comment = c.comment;
                }
                if (names != null && varName != null) {
                    names.remove(varName);
                }
                if (lines != null) {
                    exp.code = ImpExpVisitor.getCode (lines, start, stop);
                }
                // A lone parameter written without parentheses has no formalParameterList.
                JsonArray par = fparam.size() > 1 ? fparam.getJsonObject(1).getJsonArray("formalParameterList") : null;
                if (par != null) {
                    exp.params = new ArrayList<ExpNode.Param>();
                    for(JsonValue p: par) {
                        JsonArray po = ((JsonObject)p).getJsonArray("formalParameterArg");
                        // A destructuring pattern has no name and is left out.
                        if (po != null && po.getJsonObject(0).getJsonArray("assignable").getJsonObject(0).containsKey("identifier")) {
                            String pname = po.getJsonObject(0).getJsonArray("assignable").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                            ExpNode.Param param = new ExpNode.Param();
                            param.name = pname;
                            exp.params.add(param);
                        }
                    }
                }
                return exp;
            }
        }
        return null;
    }
    
    /**
     * Mirrors processFunctions: class declarations are matched against names, and variable
     * declarations are kept only when they come back typed "var_class".
     */
    static void processClasses(JsonObject jdoc,List<ExpNode> exps,Map<String, String> names, Map<Long,ImpExpVisitor.Comment> comments,List<String> lines) {
        JsonArray ja = jdoc.getJsonArray("classes");
        if (ja != null) {
            int size = ja.size();
            for (int i=0;i<size;i++) {
                JsonObject job = ja.getJsonObject(i);
                // [ { "classDeclaration": [{"start": -1,"stop": -1},"class"]}]
                JsonArray arf = job.getJsonArray("classDeclaration");
                if (arf != null) {
                    ExpNode exp =  processClass(arf,exps,names,comments,lines,null);
                    if (exp != null) {
                        exps.add(exp);
                    }
                } else {
                    JsonArray jarr = job.getJsonArray("variableDeclaration");
                    if (jarr != null) {
                        ExpNode exp = processVariableDeclaration(jarr,exps,names,comments,lines);
                        if (exp != null && "var_class".equals(exp.type)) {
                            exp.type = "var_class";
                            exps.add(exp);
                        }
                    }
                }
            }
        }
    }
    
    // [ "class","AbstractContainerCell",{"classTail":[ [{"text": "\"extends\""}],{ 
    // "identifierExpression": [[{"identifier": [ ["ContainerCell"],
    
    static ExpNode processClass(JsonArray arf,List<ExpNode> exps,Map<String, String> names,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,String varName) {
        if (arf != null) {
            String alias = null;
            boolean process = false;
            int start = arf.getJsonObject(0).getInt("start");
            int stop = arf.getJsonObject(0).getInt("stop");
            int k = 1;
            JsonArray identif =  arf.getJsonObject(k).getJsonArray("identifier");
            String name = "";
            if (identif != null) {
                name = identif.getJsonObject(0).getString("text");
                k++;
            }
            process = names == null;
            if (names != null) {
                if (varName != null) {
                    alias = names.get(varName);
                } else {
                    alias = names.get(name);
                }
                process = (alias != null);
            }
            if (process) {
                ExpNode exp = new ExpNode();
                exp.type = "class";
                
                if (alias != null) {
                    exp.name_in_code = name;
                    exp.name = alias;
                } else {
                    exp.name = name;
                }
                ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
                if (c !=  null) {
                    exp.comment = c.comment;
                }
                if (lines != null ) {
                    exp.code = ImpExpVisitor.getCode (lines, start, stop);
                }
                if (names != null) {
                    if (varName != null) {
                        names.remove(varName);
                    } else {
                        names.remove(name);
                    }
                }
                // classTail
                JsonArray par = arf.getJsonObject(k).getJsonArray("classTail");
                if (par != null) {
                    JsonValue val = par.getJsonObject(0).get("text") ;  // "extends"
                    if ( val != null) {
                        // class expHolder extends ContainerCell { 
                        try{
                            String txt = val.toString();
                            // toString() of a JSON string includes its quotes, which is why the
                            // comparison is against "\"extends\"". The parent class identifier is
                            // then read from index 1 of the tail.
                            if ("\"extends\"".equals(txt)) {
                                String cname = par.getJsonObject(1).getJsonArray("identifierExpression").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                                exp.extendsClass = cname;
                            }
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                    // methods is always an empty list once a classTail exists, while properties
                    // stays null until the first property is found.
                    exp.methods = new ArrayList<ExpNode>();
                    for(JsonValue p: par) {
                        JsonArray po = ((JsonObject)p).getJsonArray("classElement");
                        if (po != null) {
                            // Each element is given the class's own range as a fallback;
                            // processMethod and procesProperty replace it with their own positions
                            // where they can.
                            start = arf.getJsonObject(0).getInt("start");
                            stop = arf.getJsonObject(0).getInt("stop");
                            ExpNode elem = processClassElement(po,exps,comments,lines,start,stop);
                            if (elem != null) {
                                if (elem.type.startsWith("method")) {
                                    if (exp.methods == null) {
                                        exp.methods = new ArrayList<ExpNode>();
                                    }
                                    exp.methods.add(elem);
                                } else if (elem.type.startsWith("property")) {
                                    if (exp.properties == null) {
                                        exp.properties = new ArrayList<ExpNode>();
                                    }
                                    exp.properties.add(elem);
                                }
                            }
                        }
                    }
                }
                return exp;
            }
        }
        return null;
    }
    
    //  "classElement", [ [{ "methodDefinition": [ [ { "propertyName": [ [{ "identifierName": [ [ { "identifier": [[ "sendUpdateToAllClients" ]]} ]]} ]]},
    // "classElement",[[{ "methodDefinition": [[{"getter": ["get",{"propertyName": [ [{ "identifierName": [ [ { "identifier": [ [ "x"
    // "classElement",[[ { "methodDefinition": [[{  "Static" ]]   .. "setter": [ "set",
    ////"classElement",[[{"methodDefinition": [[{ "Async" ]]   .. "propertyName":
    static ExpNode processClassElement(JsonArray arf,List<ExpNode> exps,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,int start,int stop) {
        if (arf != null && arf.size()>0) {
            String ce_sub = "";
            int count = 0;
            FuncHelp fh = getClassElementSubType(arf);
            if (fh != null) {
                ce_sub = fh.type;
                count = fh.count;
            }
            ExpNode exp = processMethod(arf,exps,comments,lines,start,stop,count);
            if (exp == null) {
                exp = procesProperty(arf,exps,comments,lines,start,stop,count);
            }
            if (exp != null) {
                exp.subtype = ce_sub == null ? exp.subtype : (exp.subtype == null ? ce_sub : ce_sub+"_"+exp.subtype);
            }
            return exp;
        }
        return null;
    }
    
    /**
     * The token that names a property: its identifier, or the keyword or literal word used as a
     * name ("delete", "default", "null"). A string, number or computed name gives null.
     */
    static JsonObject getNameToken(JsonArray propertyName) {
        JsonArray idn = propertyName.getJsonObject(0).getJsonArray("identifierName");
        if (idn == null) {
            return null;
        }
        JsonArray word = idn.getJsonObject(0).getJsonArray("identifier");
        if (word == null) {
            // A reservedWord that wraps a keyword is unwrapped one level; otherwise the first
            // element of reservedWord itself is taken as the token.
            word = idn.getJsonObject(0).getJsonArray("reservedWord");
            if (word != null && word.getJsonObject(0).containsKey("keyword")) {
                word = word.getJsonObject(0).getJsonArray("keyword");
            }
        }
        return word == null ? null : word.getJsonObject(0);
    }

   // "methodDefinition": [ [ { "propertyName": [ [{ "identifierName": [ [ { 
    // { "identifier": [[ "getPute" ]]}]} ]]}]]}, "(",
    static ExpNode procesProperty(JsonArray arf,List<ExpNode> exps,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,int start,int stop,int startIndex) {
        JsonArray mdef = arf.getJsonObject(startIndex).getJsonArray("propertyName");
        ExpNode exp = null;
        if (mdef != null) {
            int k = startIndex;
            JsonObject obj = getNameToken(mdef);
            String name = obj != null ? obj.getString("text") : "";       //"name": "getPute",
             try {
                start = obj.getInt("start");
                stop = obj.getInt("stop");
            } catch (Exception e) {
                
            }
             // A field is [propertyName, "=", value], so the value sits two places after the name.
             // A field without "=" ends after the name and its end of statement.
             k += 2;
             // Past the end of the array, an empty object stands in for the missing value so the
             // containsKey checks simply fail.
             JsonObject job = k < arf.size() ? arf.getJsonObject(k) : JsonValue.EMPTY_JSON_OBJECT;
             if (job.containsKey("functionExpression")){
                 JsonArray jar = job.getJsonArray("functionExpression");
                 exp = processFunctionExpression(jar, exps, null, comments, lines,null);
             } else if (job.containsKey("classExpression")) {
                 JsonArray jar = job.getJsonArray("classExpression");
                 exp = processClass(jar,exps, null,comments,lines,null);
             }
             if ( exp != null) {
                 exp.type = "property"+(exp.type == null ? "" : "_"+exp.type);
                 if (name != null) {
                     exp.name = name;
                 }
             } else {
                 exp = new ExpNode();
                 exp.name = name;
                 exp.type = "property";
             }
             ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
             if (c !=  null) {
                 exp.comment = c.comment;
             }
        }
        return exp;
    }
    
    // "methodDefinition": [  [{"propertyName": [[{"identifierName": [[ { "identifier": [[ "sendUpdateToAllClients"."text": "("   "start": -1,"stop": -1} ]]},
    // "methodDefinition": [ [{"Static" start..  "propertyName": [[ { "identifierName": [[ { "identifier": [ [ "knownBrowser"...
    // "methodDefinition": [ [{ "Async" ]]  arf.getJsonObject(10).getJsonArray("formalParameterArg").getJsonObject(0).getJsonArray("assignable").getJsonObject(0).getJsonArray("identifier").getJsonObject(0)
    static ExpNode processMethod(JsonArray arf,List<ExpNode> exps,Map<Long,ImpExpVisitor.Comment> comments,List<String> lines,int start,int stop,int startIndex) {
        JsonArray mdef = arf.getJsonObject(startIndex).getJsonArray("methodDefinition");
        if (mdef != null) {
            JsonNumber val = arf.getJsonObject(0).getJsonNumber("start");
            if (val != null) {
                start = val.intValue();
                val = arf.getJsonObject(0).getJsonNumber("stop");
                if (val != null) {
                    stop = val.intValue();
                }
            }
            int k = 0;
            FuncHelp fh = getSubType(mdef);
            k = fh.count;
            String name = "";
            String typeExt = null;
            String subType = fh.type;
            JsonObject kind = mdef.getJsonObject(k);
            JsonObject obj = null;
            if (kind.containsKey("propertyName")) {
                obj = getNameToken(kind.getJsonArray("propertyName"));
                name = obj != null ? obj.getString("text") : name;       //"name": "getPute",
            } else if (kind.containsKey("setter")) {
                // Setter and getter arrays hold "set" or "get" at index 0 and the property name at
                // index 1, or at index 2 after the "#" of a private accessor.
                obj = getNameToken(getJsonArraybyNameInObject(kind.getJsonArray("setter"), "propertyName"));
                name = obj != null ? obj.getString("text") : name;
                typeExt = "setter";
            } else if (kind.containsKey("getter")) {
                obj = getNameToken(getJsonArraybyNameInObject(kind.getJsonArray("getter"), "propertyName"));
                name = obj != null ? obj.getString("text") : name;       //"getter": ["get",{ "propertyName"
                typeExt = "getter";
            } 
            if ( obj != null) {
                try {
                    start = obj.getInt("start");
                    stop = obj.getInt("stop");
                } catch (Exception e) {
                    
                }
            }
            
            ExpNode exp = new ExpNode();
            exp.type = "method";
            exp.subtype = subType;
            if (typeExt != null) {
                exp.type = exp.type+"_"+typeExt;
            }
            
            exp.name = name;
            ImpExpVisitor.Comment c = comments.get(Long.valueOf(start-1));
            if (c !=  null) {
                exp.comment = c.comment;
            }
            int arfs = mdef.size();
            if (arfs > k+2) {
                k = k + 2;
                JsonArray par = mdef.getJsonObject(k).getJsonArray("formalParameterList");
                if (par != null) {
                    exp.params = new ArrayList<ExpNode.Param>();
                    for(JsonValue p: par) {
                        JsonArray po = ((JsonObject)p).getJsonArray("formalParameterArg");
                        // A destructuring pattern has no name and is left out.
                        if (po != null && po.getJsonObject(0).getJsonArray("assignable").getJsonObject(0).containsKey("identifier")) {
                            String pname = po.getJsonObject(0).getJsonArray("assignable").getJsonObject(0).getJsonArray("identifier").getJsonObject(0).getString("text");
                            ExpNode.Param param = new ExpNode.Param();
                            param.name = pname;
                            exp.params.add(param);
                        }
                    }
                }
            }
            return exp;
        }
        return null;
    }
    
    
    /**
     * Accepts either a wrapper object holding the metadata under ModuleMetadata._METADATA or the
     * bare metadata object, and lets JSONToPropertiesObject fill the fields. Returns null for null
     * or empty input and for any failure, which is swallowed without a trace.
     */
    public static ModuleMetadata getModuleMetaDataFromJSON(String json) {
        if ( json != null && !json.isEmpty()) {
            JsonObject jdoc = null;
            try (InputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8.name()))) {
                jdoc = ImpExpVisitor.JSF.createReader(stream).readObject();
                ModuleMetadata obj = new ModuleMetadata();
                JSONToPropertiesObject tr = new JSONToPropertiesObject();
                JsonObject mobj = jdoc.getJsonObject(ModuleMetadata._METADATA);
                if (mobj == null) {
                    mobj = jdoc;
                }
                tr.processProperties(obj,mobj);
                return obj;
            } catch (Throwable e) {
            }
        }
        return null;
    }
    
    /**
     * With the wrapper key present, the inner object fills the metadata and the whole document
     * fills the AllMetadata's own properties. Without it, only the metadata is filled and the
     * AllMetadata fields keep their defaults. Null or empty input and any failure give null.
     */
    public static ModuleMetadata.AllMetadata getAllMetaDataFromJSON(String json) {
        if ( json != null && !json.isEmpty()) {
            JsonObject jdoc = null;
            try (InputStream stream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8.name()))) {
                jdoc = ImpExpVisitor.JSF.createReader(stream).readObject();
                ModuleMetadata.AllMetadata allmeta  = new ModuleMetadata.AllMetadata();
                ModuleMetadata obj = new ModuleMetadata();
                JSONToPropertiesObject tr = new JSONToPropertiesObject();
                JsonObject mobj = jdoc.getJsonObject(ModuleMetadata._METADATA);
                if (mobj == null) {
                    tr.processProperties(obj,jdoc);
                } else {
                    tr.processProperties(obj,mobj);
                    tr.processProperties(allmeta, jdoc);
                }
                allmeta.metadata = obj;
                return allmeta;
            } catch (Throwable e) {
            }
        }
        return null;
    }
    
    
    /**
     * Returns null when analysis failed; requiredVars is not part of the written JSON.
     */
    public static String getMetadataFromJS(String code) {
        ModuleMetadata meta = getModuleMetadataFromJS(code);
        if (meta != null) {
            String res = toJsonMetadata(meta.exports,meta.imports,meta.notResolved);
            return res;
        }
        return null;
    }
    
    public static String getMetadataFromJS(ModuleMetadata meta) {
        if (meta != null) {
            String res = toJsonMetadata(meta.exports,meta.imports,meta.notResolved);
            return res;
        }
        return null;
    }
    
    
    /**
     * Exports and imports are always written, even when empty, while notResolved appears only when
     * it has elements. For example the output is {"exports":[...],"imports":[...]} when nothing is
     * unresolved. notResolved must not be null.
     */
    public static String toJsonMetadata(List<ExpNode> exps, List<ExpNode> imps,List<ExpNode> notResolved) {
        ExpNode.StringAdd s=new ExpNode.StringAdd();
        s.addText("{");

        s.addText(listToJson("exports",exps,1));
        
        s.addText(",").addText(listToJson("imports",imps,1));
        
        if (notResolved.size() > 0) {
            s.addText(",").addText(listToJson("notResolved",notResolved,1));
        }
        
        s.addNL().addText("}");
        return s.toString();
    }
    
    /**
     * Same layout with a single named array.
     */
    public static String toJsonMetadata(String name, List<ExpNode> list) {
        ExpNode.StringAdd s=new ExpNode.StringAdd();
        s.addText("{");

        s.addText(listToJson(name,list,1));
        
        s.addNL().addText("}");
        return s.toString();
    }
    
    
    /**
     * Each remaining entry becomes a node with name_in_code set to the key, the name in code, and
     * name set to the exported name. For example {helper: util} gives name "util" and name_in_code
     * "helper". The map is cleared afterwards, so callers see it empty.
     */
    public static void createPossibleImports(List<ExpNode> notResolved,Map<String, String> names) {
        for(Map.Entry<String, String> val: names.entrySet()) {
            ExpNode exp = new ExpNode();
            exp.type = "exportPossibleImport";
            exp.name_in_code = val.getKey();  
            exp.name = val.getValue();
            notResolved.add(exp);
        }
        names.clear();
    }
    
    
    /**
     * Adds one "var" node per key of names, using the key as the name; the mapped values are
     * ignored.
     */
    static void addExportedVars(List<ExpNode> exps, Map<String, String> names) {
        for(String key: names.keySet()) {
            ExpNode exp = new ExpNode();
            exps.add(exp);
            exp.type = "var";
            exp.name = key;
        }
    }
    
    //export { add, sub, mul };
    /// export { add as new };
    // export { add as new ,listen}
    static void addExportItems(List<String> items,Map<String, String> names) {
        if (items !=  null && items.size()>0) {
            for(String name: items) {
                name = name.strip();
                String alias = name;
                if (name.indexOf(" as ") >0) {
                    String[] parts = name.split(" as ");
                    if (parts.length == 2) {
                        name = parts[0];
                        alias = parts[1];
                    }
                }
                names.put(name, alias);
            }
        }
    }
    
    
     /**
      * Walks leading elements while they hold "text" or "identifier". The text tokens static,
      * async, "#" and "*" become static, async, private and generator; other text tokens are
      * skipped but counted, and identifier tokens are appended as written. For [static, async,
      * methodDefinition] the result is type "static_async" with count 2. With no modifiers, type
      * is null and count is 0.
      */
     static FuncHelp getClassElementSubType(JsonArray mdef) {
        if (mdef != null && mdef.size() >0) {
            int k = 0;
            String subType = null;
            JsonObject kind = mdef.getJsonObject(k);
            while( kind.containsKey("text") || kind.containsKey("identifier")) {
                if (kind.containsKey("text")) {
                    String val = kind.getString("text");
                    String str = val.toString();
                    if ("static".equals(str)) {
                        subType = subType != null ? subType + "_static" : "static";
                    } else if ( "async".equals(str)) {
                        subType = subType != null ? subType + "_async" : "async";
                    } else if ("#".equals(str)) {
                        subType = subType != null ? subType + "_private" : "private";
                    } else if ("*".equals(str)) {
                        subType = subType != null ? subType + "_generator" : "generator";
                    }
                } else if (kind.containsKey("identifier")) {
                    String val = kind.getJsonArray("identifier").getJsonObject(0).getString("text");
                    subType = subType != null ? subType + "_" + val : val;
                }
                k++;
                kind = mdef.getJsonObject(k);
            } 
            FuncHelp fh = new FuncHelp();
            fh.type = subType;
            fh.count = k;
            return fh;
        }
        return null;
    }
     
     /**
      * Traces the leading tokens: "async" sets the flag and moves to index 1, and the positions
      * are taken from the token there when it reads "function", compared without regard to case.
      * The next element is then checked for a "*". For [function, {positions}] the positions
      * element has no text, k steps back, and count is 0. For [async, function, "*"] count is 3.
      * Any other text token right after "function" also counts, giving count 1.
      */
     static FuncHelp getFuncType(JsonArray arf) {
         FuncHelp hlp = new FuncHelp();
         //[ "async", ["function",{"start": 182,"stop": 182 }, ["*"], .. "identifier": [["getModuleApisInstalled"]]
         // [{"text": "async"},"function",{ ..  
         //["function",{"start": 182,"stop": 182 }, ["*"], .. "identifier": [["getModuleApisInstalled"]]
         int k = 0;
         String val = arf.getJsonObject(k).getString("text");
         if (val != null && "async".equalsIgnoreCase(val)) {
             hlp.async = true;
             k = 1;
         }
         if (k == 1) {
             val = arf.getJsonObject(k).getString("text");  
         }
         
         if ("function".equalsIgnoreCase(val)) {
             hlp.start = arf.getJsonObject(k).getInt("start");
             hlp.stop = arf.getJsonObject(k).getInt("stop");
         }
         k++;
         JsonValue jv = arf.getJsonObject(k).get("text");
         if( jv != null) {
             val = jv.toString();
             if ("*".equals(val)) {
                 hlp.generator = true;
                 k++;
             }
         } else {
             k--;
         }
         hlp.count = k;
         return hlp;
     }
    
    // "methodDefinition": [  [{"propertyName": [[..
    // "methodDefinition": [ [{"text": "#"},{"text": "#"},{"start": -1,"stop": -1,"text": "_getModuleManifestMetadataViaAPI()","type": "0"} ], .. "prop
    static FuncHelp getSubType(JsonArray mdef) {
        if (mdef != null) {
            int k = 0;
            String subType = null;
            JsonObject kind = mdef.getJsonObject(k);
            while( kind.containsKey("text")) {
                String val = kind.getString("text");
                String str = val.toString();
                if ("#".equals(str)) {
                    subType = subType != null ? subType + "_private" : "private";
                } else if ("*".equals(str)) {
                    subType = subType != null ? subType + "_private" : "generator";
                }
                k++;
                kind = mdef.getJsonObject(k);
            } 
            FuncHelp fh = new FuncHelp();
            fh.type = subType;
            fh.count = k;
            return fh;
        }
        return null;
    }
    
    
}
