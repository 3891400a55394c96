package oracle.spatial.rdf.server;

import java.util.HashSet;
import java.util.Set;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.Node;
import oracle.spatial.rdf.server.parser.sparql.ParseException;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * One projected item of a SELECT: a bare variable when exprTree is null, otherwise an expression
 * whose alias, if any, is in var. expr is built from exprTree by initExpression, and
 * processUnDefVars keeps the two in step.
 */
public class SelectExpression {
	/**
	 * In SPARQL each evaluation of these built-ins yields a fresh value, so an expression using
	 * them cannot be treated as equal to another copy of itself.
	 */
	private static final String [] UNMERGEABLE_FUNCTIONS = {"BNODE", "UUID", "STRUUID", "RAND"};

	// var will be null for AS Expression without alias
	private ASTTripleAtom var = null;
	// AST for Expression, this is used to expression comparison menu without
	// processing the FILTER
	private Node exprTree = null;
	// FILTER structure build on exprTree, note: var will not be included in Filter
	private Filter expr = null;
    // SQLGenContext is used by delay init for expr
    private SQLGenContext ctx;
    // Optional Hint comment associated with the select expression
    private String comment = null;

	public SelectExpression() {
	}

	/**
	 * var and exprTree are deep copied but ctx is not, so the clone needs initExpression before
	 * mayReturnLob, validateFilter, processUnDefVars or getBindVarExpr. The clone's expr is a copy
	 * of this one, not rebuilt from the copied tree.
	 */
	public Object clone() throws CloneNotSupportedException {
		SelectExpression clone = new SelectExpression();
		if (var != null)
			clone.setVar((ASTTripleAtom) var.cloneNode());
		if (exprTree != null) {
			clone.setExprTree(exprTree.cloneSubTree());
		}
		if (expr != null) {
			try {
				clone.setExpr((Filter) expr.clone());
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		clone.setComment(comment);
		return clone;
	}

	/**
	 * Replaces any existing expr with a new Filter; prepareExpression must run afterwards to
	 * initialise it.
	 */
	public void initExpression(SQLGenContext ctx) {
		if (exprTree != null) {
			expr = new Filter((SimpleNode) exprTree, ctx);
		}
		this.ctx = ctx;
	}

	public void prepareExpression() throws RDFException {
		if (expr != null) {
			expr.init();
		}
	}

	public boolean containsAggregate() {
		boolean retVal = false;

		if (exprTree != null) {
			retVal = OptimizerUtils.containsAggregate(exprTree);
		}
		return retVal;
	}

	public boolean containsBooleanSpecialNode() {
		boolean retVal = false;

		if (exprTree != null) {
			if (OptimizerUtils.containsNodeType(exprTree, -1)) {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Reads var without a null check, so var must be set.
	 */
	public boolean isBindSpecialCase() {
		if (var.type == 9) {
			return true;
		}
		return false;
	}
	
	public boolean containsUnmergeableFunction() {
		boolean retVal = false;

		if (exprTree != null) {
			retVal = OptimizerUtils.containsBuiltIn(exprTree, UNMERGEABLE_FUNCTIONS);
		}
		return retVal;
	}

	public boolean isConstant() {

		if (exprTree != null) {
			SimpleNode sn = (SimpleNode)exprTree;
			// 73 is the id of a triple atom node
			if (sn.id == 73) {
				ASTTripleAtom atom = (ASTTripleAtom) sn;
				// Only a bare atom with type code 1 to 6 counts; any composite expression is not
				// constant, even one built only from constants.
				switch (atom.type) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					return true;
                	
				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * this is used to test if the expr is just a alias or not. If so we can eliminate
	 * the def bound value test check to speed up the query execution.
	 * @param vset
	 */
	public boolean isBoundVarAlias(Set<String> vset) {

		boolean retVal = false;

		if (expr != null) {
			retVal = expr.isSimpleVarExprFromSet(vset);
		}
		return retVal;
	}
	
	public boolean isDefBound(HintGenerator hgen, Set<String> vset) {
		
		boolean retVal = false;
		
		// The hint taken from the comment overwrites hgen's previous user hint, and generateHint
		// must run before the options are read.
		if (comment != null) {
			// Process the comment to extract the hint contents
			hgen.setUserHint(QueryUtils.extractHint0Contents(comment));
			hgen.generateHint();
			
			retVal = hgen.getQueryOptions().containsKey(Hint.QueryOption.DEF_NON_NULL);
		}

		// if the hint is not set, checks for function calls which return
		// non-null values + variable aliases
		retVal = retVal || this.isBindSpecialCase() || this.isConstant() || this.isBoundVarAlias(vset);
		
		return retVal;
	}

	/**
	 * Defaults to true. With an expression, false is possible only when ctx allows LOBs in neither
	 * aggregates nor expressions, so ctx must be set.
	 */
	public boolean mayReturnLob(Set<String> vset) {
		boolean retVal = true;;

		if (expr != null) {
			if (!ctx.clobAggSupport && !ctx.clobExpSupport) {
				if (expr.isSimpleVarExprNotFromSet(vset) || expr.isCoalesceNonLobSpecialCase(vset)) {
					retVal = false;
				}
			}
		} else {
			// check if variable from lhs
			retVal = vset.contains(getVarStr());
		}

		return retVal;
	}

	public boolean returnsLexValue() {
		return returnsLexValue(null);
	}

	/**
	 * A bare variable yields false. A null vset selects the check that takes no set.
	 */
	public boolean returnsLexValue(Set<String> vset) {

		if (expr != null) {
			boolean isSpecialCase = false;
			if (vset != null) {
				isSpecialCase = expr.isCoalesceNonLexSpecialCase(vset);
			} else {
				isSpecialCase = expr.isCoalesceNonLexSpecialCase();
			}

			if (isSpecialCase) {
				return false;
			}

			return true;
		}

		return false;
	}

	public void validateFilter() throws RDFException, TypeException  {
		if (expr != null) {
			expr.validateFilter(ctx.funcTypeMap);
		}
	}

	/**
	 * Keeps exprTree in step with expr, so later tree-based checks such as containsAggregate and
	 * printing see the rewritten tree.
	 */
	public void processUnDefVars(Set<String> dset) throws RDFException {
		if (expr != null) {
			QueryUtils.processUnDefVars(expr, dset, ctx);
			// the filter tree may have been modified
			exprTree = expr.getFilterTree();
		}
	}

	public String toString() {
		return toString("");
	}

	public String toString(String pind) {

		String retVal = "" + pind + "SelectExpression Comment:["+comment+"]\n";

		if (var != null) {
			retVal = retVal + pind + "\tVar: " + var.name + "\n";
		}
		if (exprTree != null) {
			SimpleNode snExpr = (SimpleNode) exprTree;
			retVal = retVal + pind + "\tExpr:\n" + snExpr.dumpToStr(pind) + "\n";
		}		

		return retVal;
	}

	/**
	 * var must be set in both branches. Output is "(<expr> AS ?x) " or "?x "; the trailing space
	 * lets items be concatenated.
	 */
	public String printSPARQLText() throws ParseException {		
		StringBuffer sbuf = new StringBuffer();
		if (exprTree != null) {
			sbuf.append("(");
			sbuf.append(exprTree.printSPARQLText());
			sbuf.append(" AS ?");
			sbuf.append(var.name);
			sbuf.append(") ");
		}
		else {
			sbuf.append("?");
			sbuf.append(var.name);
			sbuf.append(" ");
		}

		return sbuf.toString();
	}

	/**
	 * @return the var
	 */
	public ASTTripleAtom getVar() {
		return var;
	}

	/**
	 * Names are upper-cased here and in getVars, so "?foo" is reported as FOO; sets compared with
	 * them must use the same case.
	 */
	public String getVarStr() {
		if (var != null)
			return var.name.toUpperCase();

		return null;
	}
	/**
	 * @return the exprTree
	 */
	public Node getExprTree() {
		return exprTree;
	}

	/**
	 * @return the expr
	 */
	public Filter getExpr() {
		return expr;
	}

	/**
	 * @return a filter to represent var
	 */
	public Filter getBindVarExpr() throws RDFException {
		// Builds and initialises a new Filter on every call; needs ctx from initExpression.
		Filter varExpr = new Filter(var, ctx);
		varExpr.init();
		return varExpr;
	}

	/**
	 * @return the set of variables it contains
	 * if this is not aliased, it's simply the variable
	 */
	public Set<String> getVars() {
		Set<String> fvars = new HashSet<String>();
		if (expr != null) {
			fvars.addAll(expr.getVars());
		} else {
			fvars.add(var.name.toUpperCase());
		}
		return fvars;
	}

	/**
	 * @return the set of variables for the JoinFilter case
	 * if this Select Expr contains COALESCE on non-lex vars, it can not be
	 * the right side of a JoinFilter
	 */
	public Set<String> getJoinVars() {
		// Empty for a bare variable as well as for the COALESCE case.
		Set<String> fvars = new HashSet<String>();
		if (expr != null) {
			if (!expr.isCoalesceNonLexSpecialCase())
				fvars.addAll(expr.getfJoinVars());
		}
		return fvars;
	}

	/**
	 * set lex vars from vset
	 * @param vset
	 */
	public void setLexVars(Set<String> vset) {
		if (expr != null) {
			expr.setLexVars(vset);
		}
	}

	public void setInScopeVars(Set<String> vset) {
		if (expr != null) {
			expr.setInScopeVars(vset, vset);
		}
	}
	
	/**
	 * set def bound vars from dvars
	 * @param dvars
	 */
	public void setDefBoundVars(Set<String> dvars) {
		if (expr != null) {
			expr.setDefBoundVars(dvars);
		}
	}

	/**
	 * @param var the var to set
	 */
	public void setVar(ASTTripleAtom var) {
		this.var = var;
	}

	/**
	 * @param exprTree the exprTree to set
	 */
	public void setExprTree(Node exprTree) {
		this.exprTree = exprTree;
	}

	/**
	 * @param expr the expr to set
	 */
	public void setExpr(Filter expr) {
		this.expr = expr;
	}

	/**
	 * An expression without an alias (var null) is not aliased.
	 */
	public boolean isAliased() {
		boolean isA = false;
		if (getExprTree() != null && getVar() != null)
			isA = true;
		return isA;
	}
	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
}
