package oracle.spatial.rdf.server;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.spatial.rdf.server.parser.sparql.ASTTripleAtom;
import oracle.spatial.rdf.server.parser.sparql.SimpleNode;

/**
 * This class encapsulates and wraps a single SPARQL triple.
 * <p>
 * 
 * It computes the "type" of a triple for value substitution.
 */
public class TriplesBlock {
	
	/**
	 * Matches only a whole token of '?' plus non-blank characters, and group 1 is the name without
	 * the '?'. A token that does not match, such as one with inner spaces, is kept as written.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\?(\\S+)");
	
	// Values initialized in constructor 
	private final Type type;
	private final Element subject;
	private final Element predicate;
	private final Element object;
	private final PPNode ppTree;
	
	/**
	 * Each description shows '?' where that position is a variable and a bare letter where it is
	 * fixed. For example, MISSING_S is " ?s  p  o": only the subject is unbound.
	 */
	public static enum Type {
		WILDCARD("?s ?p ?o"), EXACT(" s  p  o"), MISSING_S("?s  p  o"), MISSING_P(" s ?p  o"), MISSING_O(" s  p ?o"),
		EXACT_S(" s ?p ?o"), EXACT_P("?s  p ?o"), EXACT_O("?s ?p  o");
		
		private String desc;
		
		Type(String desc) {
			this.desc = desc;
		}
		public String toString() {
			return desc;
		}
	};
	
	/**
	 * Method called only within assertions to verify the value type of the object
	 * @return true if the value type matches the {@link #type} of this triples block
	 */
	private boolean checkRep() {
		// verify no values were skipped in the switch statement
		assert type != null : "null triple type";
		
		// This must stay in step with determineType. Each case asserts the same variable/fixed
		// pattern that determineType maps to that Type.
		switch(type) {
		case WILDCARD:
			assert subject.isVariable()   : "subject element has incorrect type for wildcard type";
			assert predicate.isVariable() : "predicate element has incorrect type for wildcard type";
			assert object.isVariable()    : "object element has incorrect type for wildcard type";
			break;
		case EXACT:
			assert !subject.isVariable()   : "subject element has incorrect type for exact type";
			assert !predicate.isVariable() : "predicate element has incorrect type for exact type";
			assert !object.isVariable()    : "object element has incorrect type for exact type";
			break;
		case MISSING_S:
			assert subject.isVariable()   : "subject element has incorrect type for missing subject type";
			assert !predicate.isVariable() : "predicate element has incorrect type for missing subject type";
			assert !object.isVariable()    : "object element has incorrect type for missing subject type";
			break;
		case MISSING_P:
			assert !subject.isVariable()   : "subject element has incorrect type for missing predicate type";
			assert predicate.isVariable() : "predicate element has incorrect type for missing predicate type";
			assert !object.isVariable()    : "object element has incorrect type for missing predicate type";
			break;
		case MISSING_O:
			assert !subject.isVariable()   : "subject element has incorrect type for missing object type";
			assert !predicate.isVariable() : "predicate element has incorrect type for missing object type";
			assert object.isVariable()    : "object element has incorrect type for missing object type";
			break;
		case EXACT_S:
			assert !subject.isVariable()   : "subject element has incorrect type for exact subject type";
			assert predicate.isVariable() : "predicate element has incorrect type for exact subject type";
			assert object.isVariable()    : "object element has incorrect type for exact subject type";
			break;
		case EXACT_P:
			assert subject.isVariable()   : "subject element has incorrect type for exact predicate type";
			assert !predicate.isVariable() : "predicate element has incorrect type for exact predicate type";
			assert object.isVariable()    : "object element has incorrect type for exact predicate type";
			break;
		case EXACT_O:
			assert subject.isVariable()   : "subject element has incorrect type for exact object type";
			assert predicate.isVariable() : "predicate element has incorrect type for exact object type";
			assert !object.isVariable()    : "object element has incorrect type for exact object type";
			break;
		default:
			assert false : "unknown triple type found: " + type;
		}
		return true;
	}
	
	/**
	 * Are the mappings from canonical id to name transformed by VPD rewrite?
	 */
	private static boolean isVPDTranslated( ASTTripleAtom atom ) { return (atom.flags & 1) != 0; }
	
	/**
	 * If construct with literal id return true.
	 */
	private static boolean isLiteralID( ASTTripleAtom atom ) { return (atom.flags & 4) != 0; }
	  
	/**
	 * Create a URI Element, includes only literal string mapping 
	 */
	private static Element createURIElement( ASTTripleAtom atom, SQLGenContext ctxt ) {
		// A VPD-translated URI carries its canonical id as its name. If that name is not numeric,
		// only a warning is printed and the URImap lookup below is tried instead.
		String name = atom.name.trim();
		if ( isVPDTranslated( atom ) ) {
			try {
				return Element.createURI( Long.valueOf(name), name );
			} catch ( NumberFormatException e ) {
				String msg = String.format( "Illegal canonical ID, '%s', found for VPD translated URI triple.  Should be a number.", name );
				System.out.printf( "[%5s] %7s: %s\n", "core", "warning", msg );
			}
		}
		// Both a key and a non-null value are required. Otherwise the URI becomes a non-existent
		// element whose name and value name are both the query text.
		if ( ctxt.URImap.set.containsKey( name ) && ctxt.URImap.get( name ) != null ) {
			Long id = null;
			try {
				// Unlike the VPD case above, a non-numeric id found in the map is fatal.
				id = Long.valueOf(ctxt.URImap.get(name));
			} catch(NumberFormatException e) {
				String msg = String.format( "Illegal canonical ID, '%s', found in URImap for triple value '%s'. Should be a number.", ctxt.URImap.get( name ), name );
				throw new RuntimeException(msg);
			}
			return Element.createURI(id, name);
		} else {
			return Element.createNonExistant( atom.type, name, null, null, name );
		}
	}
	
	/**
	 * Create a literal Element. Included literal attribute such as value, 
	 * langauge and datatype mapping
	 */
	private static Element createLiteralElement( ASTTripleAtom atom, SQLGenContext ctxt ) {
		// For VPD-translated atoms or literal-id atoms, the name is the id itself. The element is
		// then built with a null name and value, so it is identified by id alone. A non-numeric
		// name only warns and falls through to the map lookup.
		String name = atom.name.trim();
		if ( isVPDTranslated( atom ) || isLiteralID( atom ) ) {
			try {
				Long id = Long.valueOf(name); // the name itself is the canonical id
				return Element.createLiteral( atom.type, atom.litLang, atom.litType, id, null );
			} catch ( NumberFormatException e ) {
				String msg = String.format( "Illegal canonical ID, '%s', found for VPD translated literal triple.  Should be a number.", name );
				System.out.printf( "[%5s] %7s: %s\n", "core", "warning", msg );
			}
		}
		// A literal missing from litMap, or mapped to null, becomes a non-existent element.
		if ( !ctxt.litMap.containsLit( atom ) || ctxt.litMap.get( atom ) == null ) {
			return Element.createNonExistant( atom.type, name, atom.litLang, atom.litType, name );
		} else {
			// In exact-value mode, the exact mapping must also be present and non-null. A literal
			// found only through the plain mapping is still treated as non-existent.
			if ( ctxt.useExactValue ) {
				if ( !ctxt.litMap.containsExactLit(atom) || ctxt.litMap.getExact(atom) == null ) {
					return Element.createNonExistant(atom.type, name, atom.litLang, atom.litType, name);
				}
			}
			Long id = null;
			try {
				if ( ctxt.useExactValue ) {  
					id = Long.valueOf(ctxt.litMap.getExact(atom));
				} else {
					 id = Long.valueOf(ctxt.litMap.get(atom));
				}
			} catch(NumberFormatException e) {
				String msg = String.format( "Illegal canonical ID, '%s', found in listMap for triple value '%s'. Should be a number.", 
						ctxt.useExactValue? ctxt.litMap.getExact( atom ) : ctxt.litMap.get( atom ), name );
				throw new RuntimeException(msg);
			}
			return Element.createLiteral(atom.type, atom.litLang, atom.litType, id, name);
		}
	}
		  
	/**
	 * Parse a SimpleNode for the triple into an Element
	 * 
	 * @param n The SimpleNode to parse
	 * @param ctxt The context in which the Element is being parsed
	 * @return A parsed Element wrapping the SimpleNode
	 * @throws IllegalArgumentException if the node is not a triple atom
	 */
	public static Element getElementForNode(SimpleNode n, SQLGenContext ctxt) {
		return parseNode(n, ctxt);
	}

	/**
	 * The atom type codes: 0 variable, 1 URI, 2 to 6 literal kinds, 7 sys context function, 8
	 * property path, 9 bind variable, 10 Oracle bind variable, 11 blank node. Any other code
	 * throws.
	 */
	private static Element parseNode(SimpleNode n, SQLGenContext ctxt) {
		if (!ASTTripleAtom.class.isInstance(n)) {
			throw new IllegalArgumentException("Illegal triple element found: \'" + n + "\'");
		}

		ASTTripleAtom ta =(ASTTripleAtom)n;
		String str = ta.name.trim();

		Element e = null;
		switch(ta.type) {

		case 0: // variable
			// strip a leading '?' so only the name is stored
			Matcher varMatcher = VAR_PATTERN.matcher(str);
			if (varMatcher.matches())
				str = varMatcher.group(1);
			e = Element.createVariable(str);
			break;

		case 1: // URI
			e = createURIElement(ta, ctxt);
			break;

		case 2: // literal types
		case 3:
		case 4:
		case 5:
		case 6:
			e = createLiteralElement( ta, ctxt );
			break;

		case 7: // sys context function
			e = Element.createSysContextFunction(str);
			break;
			
		case 8: // property path
			e = Element.createPPElement();
			break;

		case 9: // bind variable
			e = Element.createBindVar(ta);
			break;

		case 10: // Oracle bind variable
			e = Element.createOraBindVar(ta);
			break;

		case 11: // blank node
			e = Element.createBlankNode(str);
			break;

		default:
			throw new RuntimeException("Unrecognized type found for simple node: " + ta.type);
		}

		return e;
	}

	/**
	 * The result always has exactly three slots. More than three nodes would overflow the array,
	 * and fewer would leave null slots, so callers must pass exactly three.
	 */
	private static Element[] parseNodes(SimpleNode[] nodes, SQLGenContext ctxt) {
		int i = 0;
		Element[] e = new Element[3];
		
		for (SimpleNode n: nodes) {
			e[i++] = parseNode(n, ctxt); 
		}
		return e;
	}
	
	/**
	 * Construct an instance
	 * @param nodes A list of nodes to be turned into a TriplesBlock instance (only works with 3 nodes)
	 * @param ctxt The context in which this TriplesBlock will be translated at a later time
	 * @throws IllegalArgumentException if a node is not a triple atom
	 */
	public TriplesBlock(SimpleNode[] nodes, SQLGenContext ctxt) {
		this(nodes, ctxt, null);
	}
	
	/**
	 * Construct an instance
	 * @param nodes A list of nodes to be turned into a TriplesBlock instance (only works with 3 nodes)
	 * @param ctxt The context in which this TriplesBlock will be translated at a later time
	 * @param path The property path tree for the predicate of this triples block. If not a property path, then null.
	 * @throws IllegalArgumentException if a node is not a triple atom
	 */
	public TriplesBlock(SimpleNode[] nodes, SQLGenContext ctxt, PPNode path) {
		// Any length other than 3 is rejected before parsing, which protects the fixed-size array
		// in parseNodes.
		if (nodes.length != 3) {
			throw new RuntimeException("ERROR - More than 3 nodes found for Triples Block");
		}
		
		Element[] elements = parseNodes(nodes, ctxt);
		
		subject = elements[0];
		predicate = elements[1];
		object = elements[2];
		ppTree = path;
		
		// This must run after all three elements are assigned, because checkRep below reads both
		// the elements and the type.
		type = determineType(subject, predicate, object);
		
		assert checkRep() : "checkrep failed";
	}
	
	/**
	 * Compute the Type of triple given the three Elements of the triple
	 * @param subj The Element representing the subject of the triple
	 * @param pred The Element representing the predicate of the triple
	 * @param obj The Element representing the object of the triple
	 * @return The correct Type of triple given the three Elements of the triple
	 */
	private static Type determineType(Element subj, Element pred, Element obj) {
		// Sets one bit for each non-variable position: subject 0x1, predicate 0x2, object 0x4. For
		// example, "?s <p> <o>" gives 0x2|0x4 = 0x6, which is MISSING_S. Only type 0 counts as a
		// variable, so blank nodes, bind variables and property paths count as fixed.
		byte mask = 0;
		mask |= subj.isVariable() ? 0 : 0x1;
		mask |= pred.isVariable() ? 0 : 0x2;
		mask |= obj.isVariable()  ? 0 : 0x4;

		Type t;
		switch(mask) {
		case 0 :
			t = Type.WILDCARD;
			break;
		case 0x1 :
			t = Type.EXACT_S;
			break;
		case 0x2 :
			t = Type.EXACT_P;
			break;
		case 0x3 :
			t = Type.MISSING_O;
			break;
		case 0x4 :
			t = Type.EXACT_O;
			break;
		case 0x5 :
			t = Type.MISSING_P;
			break;
		case 0x6 :
			t = Type.MISSING_S;
			break;
		case 0x7 :
			t = Type.EXACT;
			break;
		// Three bits can only produce 0 to 7, so this branch is unreachable.
		default:
			assert false : "invalid type computed: " + mask + 
			"\n\t subject   is variable? " + subj.isVariable() +
			"\n\t predicate is variable? " + pred.isVariable() +
			"\n\t object    is variable? " + obj.isVariable();
			t = null;
		}
		return t;
	}

	/**
	 * Return the string representation of this TriplesBlock. It looks like this:
	 * "Triples <subject> <predicate> <object>; types=[<subj_type>,<pred_type>,<object_type>]; property_path=[<path>]"
	 */
	@Override
	public String toString() {
		// The property path is printed starting on its own line, or as "none" when absent.
		return "Triples " + subject + " " + predicate + " " + object + "; types=[" + 
			subject.getType() + "," + predicate.getType() + "," + object.getType() + "]; property_path=[\n" + 
			(getPath() != null ? getPath().toString("") : "none") + "]";
	}
	
	/**
	 * @return The subject of this TriplesBlock
	 */
	public Element getSubject() {
		return subject;
	}
	
	/**
	 * @return The predicate of this TriplesBlock
	 */
	public Element getPredicate() {
		return predicate;
	}
	
	/**
	 * @return The object of this TriplesBlock
	 */
	public Element getObject() {
		return object;
	}
	
	/**
	 * @return The property path tree for this TriplesBlock, null if there are no property path paths
	 */
	public PPNode getPath() {
		return ppTree;
	}
	
	/**
	 * @return The type of this TriplesBlock
	 */
	public Type getType() {
		return type;
	}
	
	/**
	 * @return true if this TriplesBlock contains a property path as the predicate, false otherwise
	 */
	public boolean hasPropertyPath() {
		return ppTree != null;
	}
	
	/**
	 * Returns true if this object is equal to the given object. Two {@link #TriplesBlock}s are equal
	 * if their types and all of their elements are equal.
	 * @param o The object to compare with
	 * @return true if this object is equal to the given object, false otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		// The property path tree is not compared. Two blocks that differ only in their path are
		// equal, which matches hashCode.
		if (this == o) {
			return true;
		}
		
		if (o instanceof TriplesBlock) {
			TriplesBlock tb = (TriplesBlock) o;
			if (getType() != tb.getType() ||
					!getSubject().equals(tb.getSubject()) ||
					!getPredicate().equals(tb.getPredicate()) ||
					!getObject().equals(tb.getObject())) {
				return false;
			}
			else {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the hash code for this object.
	 * @return An integer hash code for this object
	 */
	@Override
	public int hashCode() {	
		// Built from the same fields as equals. Enum hash codes are identity-based, so this value
		// can differ between JVM runs and should not be persisted.
		int temp  = 17;
		
		// the property path is not part of the hash
		temp = 31 * temp + getType().hashCode();
		temp = 31 * temp + getSubject().hashCode();
		temp = 31 * temp + getPredicate().hashCode();
		temp = 31 * temp + getObject().hashCode();
		
		return temp;
	}
	
	/**
	 * Wrapper class for element contained by a triples block
	 * 
	 */
	public static class Element {
		private final int type;
		private final String name;
		private final Long id;
		private final boolean nonExistant;
		private final String litLang;
		private final String litType;
		private final String valueName;
		
		/**
		 * Construct an instance
		 * @param type The Oracle type of this Element, either URI, Variable, Blank Node, or one
		 * of the Literal types
		 * @param name The VALUE_NAME of this Element
		 * @param lang the language tag of this literal or null if not a literal
		 * @param dt the datatype of this literal or null if not a literal
		 * @param id the VALUE_ID of this Element
		 * @param nonExistant true if this instance didn't exit in the database
		 * @param valueName the value of this Element as found in the query
		 */
		private Element(int type, String name, String lang, String dt, Long id, boolean nonExistant, String valueName) {
			this.type = type;
			this.name = name;
			this.id   = id;
			this.nonExistant = nonExistant;
			this.litLang = lang;
			this.litType = dt;
			this.valueName = valueName;
			
			assert checkRep() : "fail";
		}
		
		/**
		 * Class-specific Representation Invariant checker. Only called from within an assertion.
		 * @return always returns true; violations fail the assertions inside
		 */
		private boolean checkRep() {
			// Every element needs a name or an id. Variables, sys context functions, property
			// paths, bind variables, blank nodes and non-existent elements must have a name.
			// Existing URIs and literals must have an id.
			assert (name != null || id != null) :
				"Can not have name and canonical ID of a TriplesBlock Element be null";
			assert ((type != 0 && !nonExistant &&
					type != 7 && type != 8 && 
					type != 9 && type != 10 && type != 11) ||
					name != null) :
				"Null name given to element that is a variable, sys context function, or is non-existant";
			assert ((type == 0 || nonExistant ||
					type == 7 || type == 8 || 
					type == 9 || type == 10 || type == 11) ||
					id   != null) :
				"Null canonical ID given to element that is not a variable, not a sys context function, and exists";
			
			return true;
		}
		
		/**
		 * Determine whether this Element is a variable element.
		 */
		public boolean isVariable() {
			return type == 0;
		}

		/**
		 * Determine whether this Element is a URI element.
		 */
		public boolean isURI() {
			return type == 1;
		}
			
		/**
		 * Determine whether this Element is a bind variable element.
		 */
		public boolean isBindVariable() {
			return type == 9;
		}
			
		/**
		 * Determine whether this Element is an Oracle-style bind variable element.
		 */
		public boolean isOraBindVariable() {
			return type == 10;
		}
		
		/**
		 * Determine whether this Element is a sys context function element.
		 */
		public boolean isSysCtxFunction() {
			return type == 7;
		}
		
		/**
		 * Determine whether this Element is an element that exists in the database table VALUE$.
		 */
		public boolean exists() {
			return !nonExistant;
		}
		
		/**
		 * Get the type of this Element
		 * 
		 * @return the integer that corresponds to an Element type
		 */
		public int getType() {
			return type;
		}
		
		/**
		 * Get the name of this element
		 * 
		 * @return The VALUE_NAME representing this Element
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Get the canonical ID for this Element
		 * 
		 * @return The VALUE_ID corresponding to this Element's VALUE_NAME, if any
		 */
		public Long getCanonicalID() {
			return id;
		}
		
		/**
		 * Get the datatype for a literal TriplesBlock element
		 * @return The datatype (full IRI) of this literal, may be null
		 */
		public String getLitType() {
			return litType;
		}
		
		/**
		 * Get the language tag for a literal TriplesBlock element
		 * @return The language tag for this literal, may be null
		 */
		public String getLitLang() {
			return litLang;
		}
		/**
		 * @return Get the VALUE_NAME of this Element as found in the original query
		 */
		public String getValueName() {
			return valueName;
		}
		
		/**
		 * Create a variable Element
		 * @param The name of the variable, not prefixed by '?'
		 * @return A variable Element
		 */
		public static Element createVariable(String s) {
			// A variable has no id and no value name.
			return new Element(0, s, null, null, null, false, null);
		}

		/**
		 * Create a URI Element
		 * @param The VALUE_ID of this URI
		 * @param The URI
		 * @return A URI Element
		 */
		public static Element createURI(long uid, String s) {
			// The URI text serves as both the name and the value name.
			return new Element(1, s, null, null, uid, false, s);
		}

		/**
		 * Create a literal Element
		 * 
		 * @param type The literal type for this element
		 * @param lang The language tag or null
		 * @param datatype The datatype URI or null
		 * @param uid The VALUE_ID for this literal
		 * @param value The value of the literal
		 * @return A new Element of the desired literal type
		 */
		public static Element createLiteral(int type, String lang, String datatype, long uid, String value) {
			// This type check is enforced only with assertions enabled. Otherwise any type is
			// accepted.
			assert type == 2 ||
				type == 3 ||
				type == 4 ||
				type == 5 ||
				type == 6
			:
				"Can not create a literal TriplesBlock element with the non-literal type: " + type;
				
			return new Element(type, value, lang, datatype, uid, false, value);
		}

		/**
		 * Construct a sys context function instance
		 * @param The name of the Oracle SYS_CONTEXT function to return
		 * @return A New Element instance
		 */
		public static Element createSysContextFunction(String s) {
			// The name is SQL text wrapping the argument. For example, "X" becomes
			// "mdsys.rdf_apis.get_object_id(X)".
			return new Element(7, String.format("mdsys.rdf_apis.get_object_id(%s)", s), null, null, null, false, null);
		}
		
		/**
		 * Construct a property path instance,
		 * which represents an Element that will be translated into a series of joins at a later time
		 * @return A New Element instance
		 */
		public static Element createPPElement() {
			// Every property path element has this same name and no id, so all such elements are
			// equal to each other.
			return new Element(8, 
					"http://xmlns.oracle.com/propertyPath", null, null, null, false, null);
		}
		
		/**
		 * Create a new bind variable instance
		 * @param atom An ASTTripleAtom object for the Element
		 * @return An Element instance
		 */
		public static Element createBindVar(ASTTripleAtom atom) {
			return new Element(9, 
					atom.getBindVar().getBVStr(), null, null, null, false, null);
		}
		
		/**
		 * Construct an Oracle bind variable instance
		 * @param atom and ASTTripleAtom node containing values for this element
		 * @return A New Element instance
		 */
		public static Element createOraBindVar(ASTTripleAtom atom) {
			return new Element(10, 
					OraBindValueProcessor.buildBvKeyString(atom.bindId), null, null, null, false, null);
		}
		
		/**
		 * Construct a blank node instance
		 * @param A String that is the name of this blank node
		 * @return A new Element instance
		 */
		public static Element createBlankNode(String str) {
			return new Element(11, str, null, null, null, false, null);
		}
		
		/**
		 * Construct an Element instance marked as non-existant,
		 * which indicates that this element does not exist in the Oracle VALUES$ table
		 * @param type The type of the element
		 * @param name The VALUE_NAME of this element
		 * @param litLang The language tag of this literal or null
		 * @param litType The datatype of the literal (full IRI) or null 
		 * @param valName The original string representing this literal in the query
		 * @return A new Element instance
		 */
		public static Element createNonExistant(int type, String name, String litLang, String litType, String valName) {
			return new Element(type, name, litLang, litType, null, true, valName);
		}
		
		/**
		 * Return a string representation of this Element
		 * @return A string representation of this Element
		 */
		@Override
		public String toString() {
			// Non-existent elements are always quoted, whatever their type.
			if (nonExistant) {
				return String.format("\"%s\"", getName());
			}
			
			switch(type) {
			case 0:  // variable
			case 7:  // sys context function
			case 10: // Oracle bind variable
				return getName();
			// The stored name is the bind-variable string. It is parsed back into a BindVar to
			// show its variable name.
			case 9: { // bind variable
				ASTTripleAtom.BindVar bindAtom = new ASTTripleAtom.BindVar(getName());
				return bindAtom.bvName;
			}
			default:
				return String.format("\"%s\"", getName());
			}
		}

		
		/**
		 * Returns true if the given object is equal to this object.
		 * @param o The object to compare with
		 * @return true if the given object is equal to this object. For equality,
		 * both the {@link #type}, {@link #id}, and name of the given object need to
		 * be equal. Name equality is case-insensitive.
		 */
		@Override
		public boolean equals(Object o) {
			// Names are compared ignoring case and ids by value. Two null names, or two null ids,
			// count as equal, but null against non-null does not.
			if (this == o) {
				return true;
			}
			
			if (o instanceof Element) {
				Element e = (Element) o;
				if (getType() != e.getType() ||
					(getName() != e.getName() && (getName() == null || !getName().equalsIgnoreCase(e.getName()))) ||
					(getCanonicalID() != e.getCanonicalID() && (getCanonicalID() == null || !getCanonicalID().equals(e.getCanonicalID())))) {
					return false;
				}
				else {
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Return a hash code for this object such that for two object with equal names, types, and 
		 * canonical IDs, then they will both produce the same hash code.
		 */
		@Override
		public int hashCode() {
			int temp  = 17;
			
			temp = 31 * temp + getType();
			// The name is lowercased so that names equal under equalsIgnoreCase hash alike.
			temp = 31 * temp + (getName()  == null ? 0 : getName().toLowerCase().hashCode());
			temp = 31 * temp +  (getCanonicalID() == null ? 0 : getCanonicalID().hashCode());
			
			return temp;
		}
	}
}
