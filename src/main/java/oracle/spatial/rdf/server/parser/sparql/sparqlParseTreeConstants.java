/*
 * Gives every kind of SPARQL parse tree node an int id from 0 to 90, and pairs each id with a
 * printable name through jjtNodeName, whose entry at index id is that kind's name. Code that holds
 * only a node's id can use this to report or compare node kinds. For example, JJTSELECTQUERY is 7
 * and jjtNodeName[7] is "SelectQuery". Fields of an interface are implicitly public, static and
 * final, so the ids are compile-time constants that can be used as switch case labels.
 */
package oracle.spatial.rdf.server.parser.sparql;

/**
 * Node kinds of the SPARQL parse tree. Each node carries one of these ids; the names are indexed by
 * id in {@link #jjtNodeName}.
 */
public interface sparqlParseTreeConstants
{
  /**
   * The ids start at 0 and run without gaps, so each id is also the position of its name in
   * jjtNodeName. Adding a kind in the middle means renumbering every later id and inserting its
   * name at the same position in the array.
   */
  public int JJTQUERYUNIT = 0;
  public int JJTUPDATEUNIT = 1;
  public int JJTBASEDECL = 2;
  public int JJTPREFIXDECL = 3;
  public int JJTUPDATE = 4;
  public int JJTFULLSPARQLQUERY = 5;
  public int JJTPROLOGUE = 6;
  public int JJTSELECTQUERY = 7;
  public int JJTSELECTCLAUSE = 8;
  public int JJTSELECTEXPRESSION = 9;
  public int JJTCONSTRUCTQUERY = 10;
  public int JJTDESCRIBEQUERY = 11;
  public int JJTASKQUERY = 12;
  public int JJTSOLUTIONMODIFIER = 13;
  public int JJTGROUPCLAUSE = 14;
  public int JJTGROUPCONDITION = 15;
  public int JJTHAVINGCLAUSE = 16;
  public int JJTHAVINGCONDITIONS = 17;
  public int JJTORDERCLAUSE = 18;
  public int JJTORDERCONDITION = 19;
  public int JJTLIMITCLAUSE = 20;
  public int JJTOFFSETCLAUSE = 21;
  public int JJTDATASETCLAUSE = 22;
  public int JJTVALUESCLAUSE = 23;
  public int JJTBINDINGSROW = 24;
  public int JJTBINDINGSCLAUSE = 25;
  public int JJTBINDINGSVARS = 26;
  public int JJTLOAD = 27;
  public int JJTCLEAR = 28;
  public int JJTDROP = 29;
  public int JJTCREATE = 30;
  public int JJTADD = 31;
  public int JJTMOVE = 32;
  public int JJTCOPY = 33;
  /**
   * InsertData (34) and DeleteData (35) are separate kinds from InsertClause (39) and DeleteClause
   * (38), each with its own id and name, so a check against one id never matches the other.
   */
  public int JJTINSERTDATA = 34;
  public int JJTDELETEDATA = 35;
  public int JJTDELETEWHERE = 36;
  public int JJTMODIFY = 37;
  public int JJTDELETECLAUSE = 38;
  public int JJTINSERTCLAUSE = 39;
  public int JJTUSINGCLAUSE = 40;
  public int JJTGRAPHREF = 41;
  public int JJTQUADPATTERN = 42;
  public int JJTQUADDATA = 43;
  public int JJTQUADS = 44;
  public int JJTWITHCLAUSE = 45;
  public int JJTQUADSNOTTRIPLES = 46;
  public int JJTTRIPLESBLOCK = 47;
  public int JJTGROUPGRAPHPATTERN = 48;
  public int JJTGRAPHPATTERNNOTTRIPLES = 49;
  public int JJTOPTIONALGRAPHPATTERN = 50;
  public int JJTGRAPHGRAPHPATTERN = 51;
  public int JJTSERVICEGRAPHPATTERN = 52;
  public int JJTBIND = 53;
  public int JJTINLINEDATA = 54;
  public int JJTMINUSGRAPHPATTERN = 55;
  /**
   * Filter (56) and EFilter (57) are two distinct kinds with separate names, so a test for one of
   * these ids does not match the other.
   */
  public int JJTFILTER = 56;
  public int JJTEFILTER = 57;
  public int JJTFUNCTIONCALL = 58;
  public int JJTCONSTRUCTTEMPLATE = 59;
  public int JJTPROPERTYLISTNOTEMPTY = 60;
  public int JJTOBJECTLIST = 61;
  public int JJTOBJECTLISTPATH = 62;
  public int JJTPROPERTYLISTPATHNOTEMPTY = 63;
  public int JJTVERB = 64;
  public int JJTPATHALTERNATIVE = 65;
  public int JJTPATHSEQUENCE = 66;
  public int JJTPATHELT = 67;
  public int JJTPATHELTORINVERSE = 68;
  public int JJTSIMPLEPATHMOD = 69;
  public int JJTGROUPORUNIONGRAPHPATTERN = 70;
  public int JJTPATHNEGATEDPROPERTYSET = 71;
  public int JJTCOLLECTION = 72;
  public int JJTTRIPLEATOM = 73;
  public int JJTBLANKNODEPROPERTYLIST = 74;
  public int JJTBLANKNODEPROPERTYLISTPATH = 75;
  public int JJTCONDITIONALOREXPRESSION = 76;
  public int JJTCONDITIONALANDEXPRESSION = 77;
  public int JJTRELATIONALEXPRESSION = 78;
  public int JJTADDITIVEEXPRESSION = 79;
  public int JJTMULTIPLICATIVEEXPRESSION = 80;
  public int JJTUNARYEXPRESSION = 81;
  public int JJTEXPRESSIONLIST = 82;
  public int JJTDESCRIBETARGET = 83;
  public int JJTSOURCESELECTOR = 84;
  public int JJTDEFAULTGRAPHCLAUSE = 85;
  public int JJTNAMEDGRAPHCLAUSE = 86;
  public int JJTBRACKETTEDEXPRESSION = 87;
  public int JJTBUILTINCALL = 88;
  /**
   * Aggregate (89) and CustomAggregate (90) likewise have different ids, so code that switches on
   * the id must list both wherever both are to be handled alike.
   */
  public int JJTAGGREGATE = 89;
  /**
   * This is the highest id, which means jjtNodeName holds 91 entries. A new kind appended here
   * would take id 91, and its name would go at the end of the array.
   */
  public int JJTCUSTOMAGGREGATE = 90;

  /**
   * The array is indexed by node id: the entry at position n is the name for the constant whose
   * value is n. For example, index 57 gives "EFilter", matching JJTEFILTER, and index 0 gives
   * "QueryUnit". The comma after the last entry is legal Java and adds no element.
   */
  public String[] jjtNodeName = {
    "QueryUnit",
    "UpdateUnit",
    "BaseDecl",
    "PrefixDecl",
    "Update",
    "FullSPARQLQuery",
    "Prologue",
    "SelectQuery",
    "SelectClause",
    "SelectExpression",
    "ConstructQuery",
    "DescribeQuery",
    "AskQuery",
    "SolutionModifier",
    "GroupClause",
    "GroupCondition",
    "HavingClause",
    "HavingConditions",
    "OrderClause",
    "OrderCondition",
    "LimitClause",
    "OffsetClause",
    "DatasetClause",
    "ValuesClause",
    "BindingsRow",
    "BindingsClause",
    "BindingsVars",
    "Load",
    "Clear",
    "Drop",
    "Create",
    "Add",
    "Move",
    "Copy",
    "InsertData",
    "DeleteData",
    "DeleteWhere",
    "Modify",
    "DeleteClause",
    "InsertClause",
    "UsingClause",
    "GraphRef",
    "QuadPattern",
    "QuadData",
    "Quads",
    "WithClause",
    "QuadsNotTriples",
    "TriplesBlock",
    "GroupGraphPattern",
    "GraphPatternNotTriples",
    "OptionalGraphPattern",
    "GraphGraphPattern",
    "ServiceGraphPattern",
    "Bind",
    "InlineData",
    "MinusGraphPattern",
    "Filter",
    "EFilter",
    "FunctionCall",
    "ConstructTemplate",
    "PropertyListNotEmpty",
    "ObjectList",
    "ObjectListPath",
    "PropertyListPathNotEmpty",
    "Verb",
    "PathAlternative",
    "PathSequence",
    "PathElt",
    "PathEltOrInverse",
    "SimplePathMod",
    "GroupOrUnionGraphPattern",
    "PathNegatedPropertySet",
    "Collection",
    "TripleAtom",
    "BlankNodePropertyList",
    "BlankNodePropertyListPath",
    "ConditionalOrExpression",
    "ConditionalAndExpression",
    "RelationalExpression",
    "AdditiveExpression",
    "MultiplicativeExpression",
    "UnaryExpression",
    "ExpressionList",
    "DescribeTarget",
    "SourceSelector",
    "DefaultGraphClause",
    "NamedGraphClause",
    "BrackettedExpression",
    "BuiltInCall",
    "Aggregate",
    "CustomAggregate",
  };
}
