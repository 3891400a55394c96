package oracle.dbtools.rest.resource.modules;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;

/**
 * A parameter of a resource handler as a module defines it.
 */
public interface ResourceParameter {

	/**
	 * The names the type of a parameter is given in.
	 */
	enum TypeSystem {
		/**
		 * The types of the database definitions of modules: STRING, INT, DOUBLE, BOOLEAN,
		 * TIMESTAMP, RESULTSET.
		 */
		DATABASE,
		/**
		 * The types of XML modules: String, Integer, Double, Boolean, Timestamp, ResultSet,
		 * Identifier, Password.
		 */
		XML
	}

	ParameterAccess access();

	/**
	 * @return the name the parameter has in the request
	 */
	String aliasing();

	ResourceGeneratorParameter.Kind kind();

	/**
	 * @return the name the parameter is bound by
	 */
	String name();

	/**
	 * @return the name of the type
	 */
	String type();

	/**
	 * Tells which set of names type() is in, for example INT or Integer for the same type.
	 */
	TypeSystem typeSystem();
}
