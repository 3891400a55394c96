/*
 * Keeps a register of transformer classes per target type and builds, on demand, one set of
 * transformer instances for each concrete class, caching that set for later calls.
 * registerTransformer re-sorts the register on every add so that subtypes come before their
 * supertypes. On a cache miss, createTransformers needs a class description from the
 * MetaDataManager and takes the first register entry whose type is assignable from the requested
 * class. It instantiates each non-null transformer class of that entry and calls init on it.
 * Cached sets are never evicted, so a type registered after a class was first looked up does not
 * change that class's result.
 */
package oracle.dbtools.crest.model.metadata;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.dbtools.crest.util.logging.Logger;

public class MDTransformationManager {
	
	/**
	 * TrClassEntry items, kept sorted by classComparator after each add; createTransformers relies
	 * on that order to pick the most specific match.
	 */
	List transfRegister = new ArrayList();
	/**
	 * Cache from requested Class to its TrObjects; null results are not stored, so a class without
	 * transformers reruns createTransformers on every lookup.
	 */
	HashMap classTransfMap = new HashMap();
	
	
	static ClassComparator classComparator = new ClassComparator();
	MetaDataManager mdManager;
	
	public static void main(String[] args) {
	}
	
	
	public MDTransformationManager(MetaDataManager mdManager) {
		this.mdManager = mdManager;
	}


	/**
	 * Any of the transformer classes may be null, and a null one yields no transformer of that
	 * kind. Collections.sort is stable and equal classes compare as 0, so if the same forClass is
	 * registered twice, the earlier entry stays first and is the one used.
	 */
	public void registerTransformer(Class forClass, Class fromObjectTr, Class toObjectTr, Class fromObjectToStreamTr, Class fromObjectToJsonStreamTr, Class fromJsonToObject) {
		TrClassEntry entry = new TrClassEntry();
		entry.fromObject = fromObjectTr;
		entry.toObject = toObjectTr;
		entry.trClass = forClass;
		entry.fromObjectToStream = fromObjectToStreamTr;
		entry.fromObjectToJsonStream = fromObjectToJsonStreamTr;
		entry.fromJsonToObject = fromJsonToObject;
		
		transfRegister.add(entry);
		Collections.sort(transfRegister, classComparator);
		int k = 0;k++;
	}
	
	public TrObjects getTransformersFor(Class objectClass) {
		
		// Cache hit returns the same instances each time, so the transformers are shared by every
		// caller for this class.
		TrObjects tr = (TrObjects)classTransfMap.get(objectClass);
		if (tr == null) {
			tr = createTransformers(objectClass);
			if (tr != null) {
				classTransfMap.put(objectClass, tr);
			}
		}
		return tr;
	}

	/**
	 * Returns null when the metadata manager has no description for the class name or no register
	 * entry matches.
	 */
	private TrObjects createTransformers(Class objectClass) {
		ClassDescription cd = mdManager.getClassDescription( objectClass.getName());
		TrObjects tr = null;
		if (cd != null) {
			Iterator it = transfRegister.iterator();
			while (it.hasNext()) {
				TrClassEntry entry = (TrClassEntry)it.next(); 
				// The register lists subtypes ahead of supertypes, so when types A and its
				// subclass B are both registered, a request for B or a subclass of B resolves to
				// B's entry.
				if (entry.trClass.isAssignableFrom(objectClass)) {
					tr = new TrObjects();
					tr.transformedClass = entry.trClass;
					try {
						if (entry.fromObject != null) {
							// Each transformer class needs an accessible no-argument constructor;
							// init then binds the instance to the requested class, its
							// description, the manager and this transformation manager.
							tr.fromObject = (MDTransformer)entry.fromObject.getDeclaredConstructor().newInstance();
							tr.fromObject.init(objectClass, cd, mdManager, this);
						}
						if (entry.fromObjectToStream != null) {
							tr.fromObjectToStream = (MDTransformer)entry.fromObjectToStream.getDeclaredConstructor().newInstance();
							tr.fromObjectToStream.init(objectClass, cd, mdManager, this);
						}
						if (entry.fromObjectToJsonStream != null) {
							tr.fromObjectToJsonStream = (MDTransformer)entry.fromObjectToJsonStream.getDeclaredConstructor().newInstance();
							tr.fromObjectToJsonStream.init(objectClass, cd, mdManager, this);
						}
						if (entry.fromJsonToObject != null) {
							tr.fromJsonToObject = (MDTransformer)entry.fromJsonToObject.getDeclaredConstructor().newInstance();
							tr.fromJsonToObject.init(objectClass, cd, mdManager, this);
						}
						if (entry.toObject != null) {
							tr.toObject = (MDTransformer)entry.toObject.getDeclaredConstructor().newInstance();
							tr.toObject.init(objectClass, cd, mdManager, this);
						}
						// The first entry whose transformers all instantiate wins; if one throws,
						// the error is logged and the scan moves to the next matching entry.
						return tr; 
					} catch (InstantiationException e) {
						Logger.error(e);
					} catch (IllegalAccessException e) {
						Logger.error(e);
					} catch (IllegalArgumentException e) {
						Logger.error(e);
					} catch (InvocationTargetException e) {
						Logger.error(e);
					} catch (NoSuchMethodException e) {
						Logger.error(e);
					} catch (SecurityException e) {
						Logger.error(e);
					}
					
				}
			}
		}
		// When every matching entry failed, this returns, and the caller caches, the partly filled
		// TrObjects from the last attempt.
		return tr;
	}

	class TrClassEntry {
		Class fromObject;
		Class toObject;
		Class fromObjectToStream;
		Class fromObjectToJsonStream;
		Class fromJsonToObject;
		Class  trClass;
	}
	
	/**
	 * transformedClass is the registered type that matched, which can be a supertype of the class
	 * that was requested.
	 */
	public class TrObjects {
		MDTransformer fromObjectToStream;
		MDTransformer fromObjectToJsonStream;
		MDTransformer fromJsonToObject;
		MDTransformer fromObject;
		MDTransformer toObject;
		Class transformedClass;
		
		public MDTransformer getFromObjectTransformer() {
			return fromObject;
		}
		public MDTransformer getToObjectTransformer() {
			return toObject;
		}
		public Class getTransformedClass() {
			return transformedClass;
		}
		
		public MDTransformer getFromObjectToStreamTransformer() {
			return fromObjectToStream;
		}
		public MDTransformer getFromObjectToJsonStreamTransformer() {
			return fromObjectToJsonStream;
		}
		public MDTransformer getFromJsonToObjectTransformer() {
			return fromJsonToObject;
		}
	}
	
	public static class ClassComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			if (o1 instanceof TrClassEntry && o2 instanceof TrClassEntry) {
				Class c1 = ((TrClassEntry)o1).trClass;
				Class c2 = ((TrClassEntry)o2).trClass;
				// Mutual assignability only holds for the same class, so equal types compare as 0.
				if (c1.isAssignableFrom(c2) && c2.isAssignableFrom(c1) ) {
					return 0;
				}
				
				// more specific classes sort before their supertypes
				if (c1.isAssignableFrom(c2)) {
					// c1 is a supertype of c2, so c1 sorts after it.
					return 1;
				}
				if (c2.isAssignableFrom(c1)) {
					return -1;
				}
				// Unrelated classes are ordered by the number of supertypes, deepest first,
				// then by name.
				int d = supertypeCount(c2) - supertypeCount(c1);
				if (d != 0) {
					return d;
				}
				return c1.getName().compareTo(c2.getName());
				
			}
			// Objects that are not entries compare as equal.
			return 0;
		}

		/**
		 * Counts the class itself plus every distinct superclass and interface, with Object seeded
		 * so it counts once; a class extending Object and implementing one interface that has no
		 * superinterfaces gives {Object, C, I} = 3.
		 */
		private static int supertypeCount(Class c) {
			Set seen = new HashSet();
			seen.add(Object.class);
			addSupertypes(c, seen);
			return seen.size();
		}

		private static void addSupertypes(Class c, Set seen) {
			// Stops past the top of a hierarchy (null superclass) and on types already seen, so an
			// interface reached along two paths counts once.
			if (c == null || !seen.add(c)) {
				return;
			}
			addSupertypes(c.getSuperclass(), seen);
			Class[] ifs = c.getInterfaces();
			for (int i = 0; i < ifs.length; i++) {
				addSupertypes(ifs[i], seen);
			}
		}
		
	}

	/**
	 * Null when the class has no transformer set or the set has no fromObject transformer.
	 */
	public MDTransformer getFromObjectTransformerFor(Class objectClass) {
		TrObjects tr = getTransformersFor(objectClass);
		if (tr != null) {
		   return tr.fromObject;	
		}
		return null;
	}

	public MDTransformer getToObjectTransformerFor(Class objectClass) {
		TrObjects tr = getTransformersFor(objectClass);
		if (tr != null) {
			return tr.toObject;
		}
		return null;
	}

	/**
	 * Resolves the name with Class.forName, logging and returning null if it is not found, then
	 * follows the same cache-then-create steps as the Class overload.
	 */
	public TrObjects getTransformersFor(String className) {
		Class objectClass = null;
		try {
			objectClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		if (objectClass != null) {
			TrObjects tr = (TrObjects)classTransfMap.get(objectClass);
			if (tr == null) {
				tr = createTransformers(objectClass);
				if (tr != null) {
					classTransfMap.put(objectClass, tr);
				}
			}
			return tr;
		}
		return null;
	}

	public MDTransformer getFromObjectTransformerFor(String className) {
		Class objectClass = null;
		try {
			objectClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		if (objectClass != null) {
			TrObjects tr = getTransformersFor(objectClass);
			if (tr != null) {
			   return tr.fromObject;	
			}
		}
		return null;
	}

	/**
	 * Returns the fromObjectToStream transformer of the class's set.
	 */
	public MDTransformer getFromMapToStreamTransformerFor(String className) {
		Class objectClass = null;
		try {
			objectClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		if (objectClass != null) {
			TrObjects tr = getTransformersFor(objectClass);
			if (tr != null) {
			   return tr.fromObjectToStream;	
			}
		}
		return null;
	}
	
	public MDTransformer getToObjectTransformerFor(String className) {
		Class objectClass = null;
		try {
			objectClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			Logger.error(e);
		}
		if (objectClass != null) {
			TrObjects tr = getTransformersFor(objectClass);
			if (tr != null) {
				return tr.toObject;
			}
		}
		return null;
	}

}
