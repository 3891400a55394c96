/*
 * Describes a named statement parameter for the resource generator, tagged with a Kind of HEADER
 * or URI and carrying an aliasing string. Kind also holds two static tables that translate between
 * Java classes and type names, one for database types and one for XML types. A type name from
 * either system can be resolved to a class and then rendered as a name in the other system. The
 * default add and bind methods key everything by name(), so a statement's parameter and its bound
 * value meet under the same name.
 */
package oracle.dbtools.rest.resource.generator;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.resource.modules.ResourceParameter;
import oracle.dbtools.rest.script.model.substitution.Identifier;
import oracle.dbtools.rest.script.model.substitution.Password;

public interface ResourceGeneratorParameter extends Statement.Parameter, Aliasable {
	
	/**
	 * Where a parameter's value travels; text that matches neither known spelling falls back to
	 * URI in value.
	 */
	public static enum Kind {
		HEADER,
		URI;
		
		/**
		 * Several classes share a name here, for example int, Integer, long and Long all map to
		 * "INT", so a name cannot be turned back into one exact class.
		 */
		private static final Map<Class<?>,String> DATABASE_TYPES = Immutables.maps()
				.builder()
				.add(boolean.class, "BOOLEAN")
				.add(Boolean.class,	"BOOLEAN")
				.add(double.class,	"DOUBLE")
				.add(Double.class,	"DOUBLE")
				.add(int.class,	"INT")
				.add(Integer.class, "INT")
				.add(long.class, "INT")
				.add(Long.class, "INT")
				.add(String.class, "STRING")
				.add(Timestamp.class, "TIMESTAMP")
				.add(ResultSet.class, "RESULTSET")
				.build();
		
		/**
		 * Same classes as the database table, plus Identifier and Password, which have only an XML
		 * name.
		 */
		private static final Map<Class<?>,String> XML_TYPES = Immutables.maps()
				.builder()
				.add(boolean.class, "Boolean")
				.add(Boolean.class,	"Boolean")
				.add(double.class,	"Double")
				.add(Double.class,	"Double")
				.add(int.class,	"Integer")
				.add(Integer.class, "Integer")
				.add(long.class, "Integer")
				.add(Long.class, "Integer")
				.add(String.class, "String")
				.add(Timestamp.class, "Timestamp")
				.add(ResultSet.class, "ResultSet")
				.add(Identifier.class,"Identifier")
				.add(Password.class,"Password")
				.build();
		
		/**
		 * Looks up the first entry whose name matches typeName ignoring case, then turns int,
		 * double and boolean into their wrapper classes. For example "int" resolves to int or
		 * Integer, depending on which entry comes first, and is returned as Integer. An unknown
		 * name, or a null one, throws IllegalArgumentException.
		 */
		private static Class<?> type(Map<Class<?>,String> typeMappings, String typeName) {
			Class<?> type = null;
			for (Map.Entry<Class<?>,String> mapping : typeMappings.entrySet()) {
				if (mapping.getValue().equalsIgnoreCase(typeName)) {
					type = mapping.getKey();
					break;
				}
			}
			if (null == type)
				throw new IllegalArgumentException(typeName);
			
			if (type == int.class) {
				type = Integer.class;
			}
			if (type == double.class) {
				type = Double.class;
			}
			if (type == boolean.class) {
				type = Boolean.class;
			}
			return type;
		}
		
		public static Class<?> databaseType(String type) {
			return type(DATABASE_TYPES,type);
		}
		
		public static String databaseTypeName(Class<?> type) {
			return DATABASE_TYPES.get(type);
		}
		
		/**
		 * Resolves typeName in the given system and returns its database name, for example XML
		 * "integer" becomes Integer.class and then "INT". An unknown name in the XML system
		 * throws, while in any other system it comes back unchanged. An XML-only type such as
		 * Identifier has no database name, so the lookup gives null.
		 */
		public static String databaseTypeName(String typeName, ResourceParameter.TypeSystem typeSystem) {
			Class<?> type = null;
			switch (typeSystem) {
			case XML:
				type = xmlType(typeName);
				break;
			default:
				try {
					type = databaseType(typeName);
				} catch (IllegalArgumentException _e) {
					return typeName;
				}
			}
			return databaseTypeName(type);
		}
		
		public static String toString(Kind kind) {
			switch (kind) {
			case HEADER:                    
				return "header";                    
			default:
				return "uri";                       
			}          
							
		}
		
		/**
		 * Comparison ignores case, and a null text gives URI.
		 */
		public static Kind value(String text) {
			
			if  ("RESPONSE".equalsIgnoreCase(text)) {
				
				return  Kind.URI;
			}
			if  ("HEADER".equalsIgnoreCase(text)) {
				return  Kind.HEADER;
			}
			return  Kind.URI;
		}
		
		public static Class<?> xmlType(String type) {
			return type(XML_TYPES,type);
		}
		
		public static String xmlTypeName(Class<?> type) {
			return XML_TYPES.get(type);
		}
		
		/**
		 * Mirror of databaseTypeName that renders an XML name instead, for example database "INT"
		 * becomes "Integer".
		 */
		public static String xmlTypeName(String typeName, ResourceParameter.TypeSystem typeSystem) {
			Class<?> type = null;
			switch (typeSystem) {
			case XML:
				type = xmlType(typeName);
				break;
			default:
				try {
					type = databaseType(typeName);
				} catch (IllegalArgumentException _e) {
					return typeName;
				}
			}
			return xmlTypeName(type);
		}
	}
	
	/**
	 * Registers this parameter with the statement builder under name() and returns that same
	 * builder for chaining.
	 */
	default Statement.Builder add(Statement.Builder statementBuilder) {
		statementBuilder.parameter(name(), this);
		return statementBuilder;
	}
	
	/**
	 * Changes the caller's map in place, replacing any value already bound to this name.
	 */
	default Map<String,Object> bind(Map<String,Object> binds, Object value) {
		binds.put(name(), value);
		return binds;
	}
	
	Kind kind();
	
	@Override
	DataType datatype();
	
	@Override
	Builder modify();
	
	@Override
	boolean defaulted();
	
	/**
	 * Narrows the return types of the inherited setters to this Builder, so aliasing and kind can
	 * be chained after them.
	 */
	public static interface Builder extends Statement.Parameter.Builder {
		
		Builder aliasing(CharSequence charSequence);
		
		Builder kind(Kind kind);
		
		@Override
		ResourceGeneratorParameter build();
		
		@Override
		Builder access(ParameterAccess access);
		
		@Override
		Builder defaulted(boolean defaulted);

		@Override
		Builder name(String name);
		
		@Override
		Builder type(Class<?> type);

		@Override
		Builder type(DataType datatype);

		@Override
		Builder type(Class<?> logicalType, Class<?> physicalType);
		
	}

}
