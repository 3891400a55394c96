/*
 * Holds a scheduler chain's properties together with its steps and rules as two ordered lists. The
 * chain's property names and data types are declared for the base class. getCollectionDescriptors
 * exposes the steps and rules collections. When JSON arrays are read, createObjectForCollection
 * and addObject route each element to the matching list by collection name, ignoring case. Unknown
 * collections are passed to the superclass. The step and rule counts are read from properties,
 * separately from the lists' actual sizes.
 */
package oracle.dbtools.crest.model.scheduling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import oracle.dbtools.crest.model.PropertiesObject;

public class SchedulerChain extends SchedulerObject {

	List<oracle.dbtools.crest.model.scheduling.SchedulerStep> steps = new ArrayList<>();
	List<oracle.dbtools.crest.model.scheduling.SchedulerChainRule> rules = new ArrayList<>();
	/**
	 * Orders Positioned items by ascending getPosition.
	 */
	public static Comparator<Positioned> POSITION_COMPARATOR = Comparator.comparing(Positioned::getPosition);

	/**
	 * Matched ignoring case, so "Steps" and "STEPS" both select the steps list.
	 */
	public static String STEPS = "steps";
	public static String RULES = "rules";
	
	public static final String NUMBER_OF_RULES = "NUMBER_OF_RULES";
	public static final String NUMBER_OF_STEPS = "NUMBER_OF_STEPS";
	
	
	@Override
	public void initPropsList() {
		propsList.add("OWNER");
		propsList.add("CHAIN_NAME");
		propsList.add("EVALUATION_INTERVAL");
		propsList.add("ENABLED");
		propsList.add("COMMENTS");
	}

	@Override
	public void initDataTypes() {
		dataTypes.put("OWNER", "VARCHAR2");
		dataTypes.put("CHAIN_NAME","VARCHAR2");
		dataTypes.put("ENABLED", "BOOLEAN");
		dataTypes.put("EVALUATION_INTERVAL", "INTERVAL DAY(3) TO SECOND(0)");
		dataTypes.put("COMMENTS","VARCHAR2");
	}

	@Override
	public void initdefaults() {
		
	}

	@Override
	public String getName() {
		return getProperty("CHAIN_NAME");
	}

	@Override
	public boolean isMinimumDefined() {
		// A chain needs only a non-empty CHAIN_NAME.
		String name = getName();
		if (name == null || name.isEmpty()) return false;
		return true;
	}

	public List<SchedulerStep> getSteps() {
		return steps;
	}

	public List<SchedulerChainRule> getRules() {
		return rules;
	}
	
	@Override
	public List<CollectionDescriptor> getCollectionDescriptors() {
		List<CollectionDescriptor> list = new ArrayList<>();
		CollectionDescriptor cd = new CollectionDescriptor();
		cd.name = STEPS;
		cd.coll = this::getSteps;
		list.add(cd);

		List<CollectionDescriptor> ignore = new ArrayList<>();
		cd = new CollectionDescriptor();
		cd.name = RULES;
		cd.coll = this::getRules;
		list.add(cd);

		return list;
	}
	
	@Override
	public SchedulerObject createObjectForCollection(String collName) {
		if (collName != null && STEPS.equalsIgnoreCase(collName)) {
			return  new SchedulerStep();
		}
		if (collName != null && RULES.equalsIgnoreCase(collName)) {
			return  new SchedulerChainRule();
		}
		return super.createObjectForCollection(collName);
	}


	@Override
	public void addObject(String collName, oracle.dbtools.crest.model.PropertiesObject obj) {
		if (collName != null && STEPS.equalsIgnoreCase(collName) && obj instanceof SchedulerStep) {
			steps.add((SchedulerStep)obj);
			return;
		}
		if (collName != null && RULES.equalsIgnoreCase(collName) && obj instanceof SchedulerChainRule) {
			rules.add((SchedulerChainRule)obj);
			return;
		}
		super.addObject(collName, obj);
	}
	
	/**
	 * Missing or empty gives 0; "3" gives 3, while non-numeric text such as "x" prints the
	 * exception and gives 0.
	 */
	public int getNumberOfStepsProperty() {
		String nsteps = getProperty(NUMBER_OF_STEPS);
		try {
			if (nsteps == null || nsteps.isEmpty()) {
				return 0;
			}
			return Integer.parseInt(nsteps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public int getNumberOfRulesProperty() {
		String nrules = getProperty(NUMBER_OF_RULES);
		try {
			if (nrules == null || nrules.isEmpty()) {
				return 0;
			}
			return Integer.parseInt(nrules);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Appends without checking for duplicates or position order.
	 */
	public void addStep(SchedulerStep step) {
		steps.add(step);
	}
	
	public void addRule(SchedulerChainRule rule) {
		rules.add(rule);
	}

}
