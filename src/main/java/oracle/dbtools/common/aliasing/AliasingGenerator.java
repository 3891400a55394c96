/*
 * Derives an aliasing for each name by stripping a double quote from either end and folding case
 * with a configured locale and AliasingCase, while honouring explicit aliasings supplied by
 * callers. The public generate methods turn names or Aliasable items into a map from name to
 * explicit aliasing, where null means none. They hand that map to a fresh AliasingGeneratorTask
 * and copy the task's aliasing-to-name result into an ImmutableMap in the requested direction. The
 * task places generated aliasings first and explicit ones second. On each collision the losing
 * name maps to itself, and aliasings that two names tie for are marked overloaded and handled in a
 * last pass. The static getAlias and getName helpers read a prebuilt map and fall back to the key
 * itself.
 */
package oracle.dbtools.common.aliasing;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

public final class AliasingGenerator
{
	/**
	 * DEFAULTCASE reads this field through getDefautAliasingCase, so it must stay declared above
	 * DEFAULTCASE or the static initializer would see null there.
	 */
	public static final AliasingCase DEFACTOCASE			= AliasingCase.LOWERCASE;
	
	public static final AliasingCase DEFAULTCASE			= getDefautAliasingCase();
	
	public static final Locale DEFAULTLOCALE				= Locale.ROOT;
	
	/**
	 * Public handles to the values of the private GenerationResult enum, letting callers pick the
	 * direction of the result map.
	 */
	public static final GenerationResult NAME2ALIASING		= GenerationResult.NAME2ALIASING;
	
	public static final GenerationResult ALIASING2NAME		= GenerationResult.ALIASING2NAME;

	/**
	 * Built from the defaults, so it relies on DEFAULTLOCALE and DEFAULTCASE being initialized
	 * above it; declared earlier, build() would fall back to fields that are still null.
	 */
	public static final AliasingGenerator ALIASINGGENERATOR = build();
	
	private final Locale locale;
	
	private final AliasingCase aliasingCase;

	private AliasingGenerator(Locale locale, AliasingCase aliasingCase)
	{
		this.locale			= locale; 
		this.aliasingCase 	= aliasingCase;
	}

	/**
	 * Null arguments fall back to Locale.ROOT and DEFAULTCASE, which is lower case, so a built
	 * generator holds no null locale or case.
	 */
	public static AliasingGenerator build(Locale locale, AliasingCase aliasingCase)
	{
		return new AliasingGenerator(
			locale		!= null ? locale 		: DEFAULTLOCALE,
			aliasingCase!= null ? aliasingCase	: DEFAULTCASE
		);
	}

	public static AliasingGenerator build(Locale locale)
	{
		return build(locale, null);
	}

	public static AliasingGenerator build(AliasingCase aliasingCase)
	{
		return build(null, aliasingCase);
	}

	public static AliasingGenerator build()
	{
		return build((Locale)null, (AliasingCase)null);
	}
	
	private static AliasingCase getDefautAliasingCase()
	{
		return DEFACTOCASE;
	}

	private AliasingCase getAliasingCase()
	{
		return this.aliasingCase;
	}

	/**
	 * Every name is entered with a null aliasing, so all aliasings are generated; repeated names
	 * collapse to one entry, and a null collection yields null rather than an empty map.
	 */
	public ImmutableMap<String, String> generateNameAliasings(GenerationResult resultType, Iterable<String> nameCollection)
	{
		if (nameCollection == null)
		{
			return null;
		}
		
		Map<String, String> namedAliasingMap = new HashMap<>();
		for(String name : nameCollection)
		{
			namedAliasingMap.put(name, null);
		}

		return generateAliasings(resultType, namedAliasingMap);
	}
	
	public ImmutableMap<String, String> generateAliasings(GenerationResult resultType, Iterable<? extends Aliasable> aliasableCollection)
	{
		if (aliasableCollection == null)
		{
			return null;
		}

		Map<String, String> namedAliasingMap = new HashMap<>();
		for (Aliasable aliasable : aliasableCollection)
		{
			// A later item with the same name overwrites the earlier one's explicit aliasing.
			namedAliasingMap.put(aliasable.name(), aliasable.aliasing());
		}
		
		return generateAliasings(resultType, namedAliasingMap);
	}
	
	public ImmutableMap<String, String> generateAliasings(GenerationResult resultType, Map<String, String> namedAliasingMap)
	{
		if (namedAliasingMap == null)
		{
			return null;
		}

		final Map<String, String> aliasedNameMap = generateAliasings(namedAliasingMap);
		
		final ImmutableMap.Builder<String, String> ret = Immutables.maps().builder();
		
		// A null resultType throws NullPointerException at this switch.
		switch(resultType)
		{
			// The task returns aliasing to name, so NAME2ALIASING flips each entry to make names
			// the keys, while ALIASING2NAME copies the map as it is.
			case NAME2ALIASING:
				for(Map.Entry<String, String> entry : aliasedNameMap.entrySet())
				{
					ret.add(entry.getValue(), entry.getKey());
				}
				break;
			case ALIASING2NAME:
				ret.add(aliasedNameMap);
				break;
		}
		
		return ret.build(); 
	}

	public static String getAlias(Map<String, String> namedAliasingMap, String name)
	{
		String aliasing = namedAliasingMap != null ? namedAliasingMap.get(name) : null;
		
		return aliasing != null ? aliasing : name;
	}
	
	/**
	 * Computes a single aliasing with this generator's case and locale and no collision handling;
	 * a quoted Emp becomes emp under LOWERCASE.
	 */
	public String getAlias(String name)
	{
		return getAliasingCase().toCase(name, this.locale);
	}
	
	public static String getName(Map<String, String> aliasingNameMap, String aliasing)
	{
		String name = aliasingNameMap != null ? aliasingNameMap.get(aliasing) : null;
		return name != null ? name : aliasing;
	}

	public enum AliasingCase
	{
		LOWERCASE,
		UPPERCASE,
		ANYCASE;

		/**
		 * ANYCASE accepts any string, null included; the other two need at least one letter of
		 * their case and none of the opposite, so under LOWERCASE a_1 passes, while _1 and aB do
		 * not.
		 */
		public boolean isCase(String s)
		{
			switch (this)
			{
				case LOWERCASE:
					return isLowerCase(s);
				case UPPERCASE:
					return isUpperCase(s);
			}

			return true;
		}

		private static boolean isUpperCase(String s)
		{
			boolean hasUpper = false;
			if (s != null)
			{
				for (int i = 0; i < s.length(); i++)
				{
					// Works per char, so a letter outside the Basic Multilingual Plane is seen as
					// two surrogates, which are not letters and are skipped.
					int cp = s.charAt(i);
					if (Character.isLetter(cp))
					{
						if (Character.isLowerCase(cp))
						{
							return false;
						}
						if (!hasUpper && Character.isUpperCase(cp))
						{
							hasUpper = true;
						}
					}
				}
			}
			return hasUpper;
		}

		private static boolean isLowerCase(String s)
		{
			boolean hasLower = false;
			if (s != null)
			{
				for (int i = 0; i < s.length(); i++)
				{
					int cp = s.charAt(i);
					if (Character.isLetter(cp))
					{
						if (Character.isUpperCase(cp))
						{
							return false;
						}
						if (!hasLower && Character.isLowerCase(cp))
						{
							hasLower = true;
						}
					}
				}
			}
			return hasLower;
		}

		/**
		 * Quotes are stripped before folding; ANYCASE returns the stripped text unchanged, and
		 * null is returned as is.
		 */
		public String toCase(String s, Locale locale)
		{
			if (s != null)
			{
				String str = stripQuotes(s);

				switch (this)
				{
					case LOWERCASE:
						return str.toLowerCase(locale);
					case UPPERCASE:
						return str.toUpperCase(locale);
				}

				return str;
			}
			
			return s;
		}
		
		/**
		 * Removes at most one double quote from each end: a quoted ab gives ab, a lone quote gives
		 * the empty string, and a quote at only one end is dropped from that end.
		 */
		private String stripQuotes(String s)
		{
			if (s != null)
			{
				int len = s.length();
				if (s.startsWith("\""))
				{
					if (len == 1)
					{
						return "";
					}
					if (s.endsWith("\""))
					{
						return s.substring(1, len-1);
					}
					else
					{
						return s.substring(1);
					}
				}
				else if (s.endsWith("\""))
				{
					return s.substring(0, len-1);
				}
			}
			
			return s;
		}
		
		/**
		 * isYang uses the opposite case to spot names written wholly in it; ANYCASE has no
		 * opposite and maps to itself.
		 */
		public AliasingCase yang()
		{
			switch (this)
			{
				case LOWERCASE :
					return UPPERCASE;
				case UPPERCASE :
					return LOWERCASE;
			}
			
			return ANYCASE;
		}

		public AliasingCase ying()
		{
			return this;  // identity function
		}
	}

	/**
	 * Source of a placement, which decides the outcome of a collision in compareAliasingNames:
	 * EXPLICIT keeps the earlier holder, MANDATED displaces it, and GENERATED compares the names.
	 */
	private static enum AliasingOrigin
	{
		GENERATED, 
		EXPLICIT,
		MANDATED
	}
	
	private static enum GenerationResult
	{
		NAME2ALIASING,
		ALIASING2NAME
	}

	/**
	 * A new task per call keeps the working maps local to that call; the generator's own fields
	 * are final and set at construction.
	 */
	private Map<String, String> generateAliasings(Map<String, String> namedAliasingMap)
	{
		return new AliasingGeneratorTask( namedAliasingMap, getAliasingCase() ).generateAliasings();
	}
	
	private final class AliasingGeneratorTask
	{
    	/**
    	 * Result under construction, keyed by aliasing, with the name that currently holds each
    	 * aliasing.
    	 */
    	private final Map<String, String> aliasedNameMap;
		
    	/**
    	 * Aliasings that two generated names tied for; insertion order fixes the order of the
    	 * final pass.
    	 */
    	private final LinkedHashSet<String> overloaded;
    	
    	private final Map<String, String> namedAliasingMap;
    	
    	private final AliasingCase aliasingCase;
    	
		private AliasingGeneratorTask(Map<String, String> namedAliasingMap, AliasingCase aliasingCase)
		{
			this.namedAliasingMap	= namedAliasingMap;
			this.aliasedNameMap		= new HashMap<>();
			this.overloaded			= new LinkedHashSet<>();
			this.aliasingCase		= aliasingCase;
		}

		private Map<String, String> generateAliasings()
		{
			// Because generated aliasings go in first, an explicit aliasing that lands on a
			// generated one is the later put and is compared as EXPLICIT.
			Set<Map.Entry<String, String>> entrySet = this.namedAliasingMap.entrySet();
			
			// Generate aliasing for names without explicit aliasing
			for(Map.Entry<String, String> entry : entrySet)
			{
				String name = entry.getKey();
				
				if (entry.getValue() == null)
				{
					String aliasing = generateAliasing(name);
					putAliasing(aliasing, name, AliasingOrigin.GENERATED);
				}
			}
			
			// Apply explicitly mapped aliasings
			for(Map.Entry<String, String> entry : entrySet)
			{
				String aliasing = entry.getValue();
				
				if (aliasing != null)
				{
					String name = entry.getKey();
					
					putAliasing(aliasing, name, AliasingOrigin.EXPLICIT);
				}
			}
			
			// Preserve names by remapping overloaded aliasings unless explicitly mapped
			for(String aliasing : this.overloaded)
			{
				// For each tied aliasing still present, the name holding it is given itself as
				// aliasing instead, so the first of the tied names does not keep it either.
				if (this.aliasedNameMap.containsKey(aliasing))
				{
					String name = this.aliasedNameMap.get(aliasing);

					String explicitAliasing = this.namedAliasingMap.get(name);
					
					if (explicitAliasing == aliasing)
					{
						continue;
					}
					
					aliasedNameMap.remove(aliasing);
					putAliasing(name, name, AliasingOrigin.MANDATED);
				}
			}
			
			return this.aliasedNameMap;
		}

		private void putAliasing(String aliasing, String name, AliasingOrigin origin)
		{
			// HashMap.put returns the previous holder, so the collision is detected by the same
			// call that places the candidate.
			String original = this.aliasedNameMap.put(aliasing, name);
				
			if (original != null)
			{
				// Whichever name loses is re-placed as a MANDATED self-mapping, which recurses
				// through this method if that name is itself already an aliasing key.
				int nameSuitability = compareAliasingNames(aliasing, name, original, origin);
				
				if (nameSuitability < 0)
				{
					// Restore original name wrongly added over the candidate aliasing because exists shortened or yin-named same as aliasing
					this.aliasedNameMap.put(aliasing, original);
					this.overloaded.remove(aliasing);
					
					putAliasing(name, name, AliasingOrigin.MANDATED);  // mandated name to preferrably preserve all names
				}
				else if (nameSuitability == 0)
				{
					// Restore original name and mark the aliasing as overloaded
					this.aliasedNameMap.put(aliasing, original);
					this.overloaded.add(aliasing);
					
					putAliasing(name, name, AliasingOrigin.MANDATED);  // mandated name to preferrably preserve all names
				}
				else // nameSuitability > 0
				{
					// Set candidate name wrongly added over the original name because is shortened or not same as the yin-named original
					putAliasing(original, original, AliasingOrigin.MANDATED);  // mandated name to preferrably preserve all names
					this.overloaded.remove(aliasing);
				}
			}
		}

		/*
		 * Compare names and return:
		 *   >0 if candidateName should replace suitableName for the aliasing
		 *   <0 if suitableName should be retained for the aliasing
		 *   0  if suitableName should be retained for the aliasing, but the aliasing is marked as overloaded
		 */
		private int compareAliasingNames(String aliasing, String candidate, String suitable, AliasingOrigin origin)
		{
			// With LOWERCASE, Emp and eMp both fold to emp and neither equals it or is upper case,
			// so the result is 0: the first keeps emp for now, the second maps to itself, and the
			// final pass takes emp from the first as well.
			switch(origin)
			{
				case MANDATED :
					return 1;
				case EXPLICIT :
					return -1;
				default :
					if (aliasing == null) {
						return -1;
					}
					
					// A name that already equals the aliasing keeps it: for EMP and emp under
					// LOWERCASE, emp holds emp and EMP maps to itself, whichever is placed first.
					if (aliasing.equals(suitable)) {
						return -1;
					}

					if (aliasing.equals(candidate)) {
						return 1;
					}
		
					// Under LOWERCASE the opposite case is UPPERCASE, so for Emp and EMP the
					// all-upper EMP keeps emp and Emp becomes its own aliasing.
					if (isYang(suitable)) {
						return -1;
					}
					
					if (isYang(candidate)) {
						return 1;
					}
		
					// mark to not preserve suitable unless overwritten by explicit aliasing
					return 0;
			}	
		}

		/**
		 * Same folding as getAlias(String), using the enclosing generator's locale.
		 */
		private String generateAliasing(String name)
		{
			return this.aliasingCase.toCase(name, locale);
		}

		/**
		 * True when the name is written wholly in the case opposite to the generator's, with at
		 * least one letter; for ANYCASE both sides are ANYCASE, so it is false.
		 */
		private boolean isYang(String name)
		{
			return this.aliasingCase.ying() != this.aliasingCase.yang() && this.aliasingCase.yang().isCase(name);
		}
	}
}
