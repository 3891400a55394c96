/*
 * A mutable settings holder for one report template: an identifier, a display name, a Class value
 * and 34 boolean flags that each switch one kind of report content on or off. The constructor
 * fills in the identifier when none is supplied. It sets every flag to the same starting value, so
 * a caller first gets an all-on or an all-off template and then adjusts single flags through the
 * paired is/set methods. No flag depends on another and no setter validates or cascades, so after
 * construction flags may be changed in any order.
 */
package oracle.dbtools.crest.swingui.wizards.reports;

import oracle.dbtools.crest.util.GUID;

public class StandardReportTemplate {
	/**
	 * Shared by every instance; getObjectTypeName returns it, so all templates give the same
	 * object type name whatever their Class value or name.
	 */
	public static final String TYPE_NAME ="ReportTemplate";
	/**
	 * Never null or blank right after construction, because the constructor replaces such input
	 * with a fresh GUID string, but setReportTemplateId can later store any value, null included.
	 */
	private String reportTemplateId;
	//Common Properties
	private String name;
	private boolean useDescriptionInfo;
	private boolean useQuantitativeInfo;
	private boolean useDiagrams;
	//Table Properties
	private boolean useTableColumns;
	private boolean useTableColumnsComments;
	private boolean useTableIndexes;
	private boolean useTableConstraints;
	private boolean useTableFKReferringTo;
	private boolean useTableFKReferredFrom;
	//Entity Properties
	private boolean useEntityAttributes;
	private boolean useEntityAttributesComments;
	private boolean useEntityConstraints;
	private boolean useEntityIdentifiers;
	private boolean useEntityRelationships;
	private boolean useEntityIncomingProcesses;
	private boolean useEntityOutgoingProcesses;
	//Domain

	private boolean useDomainConstraints;
	private boolean useDomainUsedInTables;
	private boolean useDomainUsedInEntities;

    /**
     * These four structured-type usage flags are declared apart from their Domain, CT, DT and ST
     * groups, but they are initialised from selection and accessed the same way as the rest.
     */
    private boolean useDTUsedInStructuredTypes;
    private boolean useDomainUsedInStructuredTypes;
    private boolean useSTUsedInStructuredTypes;
    private boolean useCTUsedInStructuredTypes;



	private boolean useCTUsedInTables;
	private boolean useCTUsedInEntities;
	private boolean useDTUsedInTables;
	private boolean useDTUsedInEntities;

	private boolean useSTAttributes;
	private boolean useSTAttributesComments;
	private boolean useSTMethods;
	private boolean useSTUsedInTables;
	private boolean useSTUsedInEntities;

	private boolean useCRImpactedObjects;
	private boolean useMRImpactedObjects;

	/**
	 * Declared as a raw Class and exposed by a getter with no setter, so it keeps whatever the
	 * constructor stored, null included, for the life of the object.
	 */
	private Class clazz;
	/**
	 * Example of the id rule: null, "" and "   " each become a new GUID string, while " ab " is
	 * non-blank after trimming and is stored untrimmed, spaces and all. The selection argument is
	 * the starting value of every content flag, so true yields a template with all content enabled
	 * and false one with none.
	 */
	public StandardReportTemplate(String name, Class clazz, String reportTemplateId,boolean selection) {
		// The null test must come first so that trim() is never called on null, and trim() only
		// feeds the blank test; it does not alter the stored value.
		if (reportTemplateId == null || reportTemplateId.trim().length() ==0){
			reportTemplateId = new GUID().toString();
		}
		this.reportTemplateId = reportTemplateId;
		this.name = name;
		this.clazz = clazz;
		// Every flag field in the class is assigned from selection here; a flag added to the
		// fields without a matching line would start false whatever selection is, since Java
		// boolean fields default to false.
		this.useDescriptionInfo = selection;
		this.useQuantitativeInfo = selection;
		this.useDiagrams = selection;
		this.useTableColumns = selection;
		this.useTableColumnsComments = selection;
		this.useTableIndexes = selection;
		this.useTableConstraints = selection;
		this.useTableFKReferringTo = selection;
		this.useTableFKReferredFrom = selection;
		this.useEntityAttributes = selection;
		this.useEntityAttributesComments = selection;
		this.useEntityConstraints = selection;
		this.useEntityIdentifiers = selection;
		this.useEntityRelationships = selection;
		this.useEntityIncomingProcesses = selection;
		this.useEntityOutgoingProcesses = selection;

		this.useDomainConstraints = selection;
		this.useDomainUsedInTables = selection;
		this.useDomainUsedInEntities = selection;

		// The assignments in these groups do not follow field declaration order, which is harmless
		// because each one is independent of the others.
		this.useCTUsedInTables = selection;  
		this.useCTUsedInEntities = selection;
		this.useDomainUsedInStructuredTypes = selection;

		this.useDTUsedInTables = selection;
		this.useDTUsedInEntities = selection;
		this.useCTUsedInStructuredTypes = selection;
		this.useDTUsedInStructuredTypes = selection;

		this.useSTAttributes = selection;
		this.useSTAttributesComments = selection;
		this.useSTMethods = selection;
		this.useSTUsedInTables = selection;
		this.useSTUsedInEntities = selection;
		this.useSTUsedInStructuredTypes = selection;
		
		this.useCRImpactedObjects = selection;
		this.useMRImpactedObjects = selection;
	}
	/**
	 * Returns the class constant rather than anything derived from clazz or name, so two templates
	 * built for different classes still give the same answer.
	 */
	public String getObjectTypeName(){
		return TYPE_NAME;
	}
	public String getReportTemplateId() {
		return reportTemplateId;
	}
	/**
	 * Unlike the constructor, this stores the value exactly as given, so a null or blank id is not
	 * replaced with a GUID here.
	 */
	public void setReportTemplateId(String reportTemplateId) {
		this.reportTemplateId = reportTemplateId;
	}
	public String getName() {
		return name;
	}
	/**
	 * Stored without any check; the constructor likewise accepts a null or blank name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Each is/set pair from here on reads or writes exactly one flag, with no validation and no
	 * effect on other flags, so toggling one content option never changes another.
	 */
	public boolean isUseDiagrams() {
		return useDiagrams;
	}
	public void setUseDiagrams(boolean useDiagrams) {
		this.useDiagrams = useDiagrams;
	}
	public boolean isUseTableColumns() {
		return useTableColumns;
	}
	public void setUseTableColumns(boolean useTableColumns) {
		this.useTableColumns = useTableColumns;
	}
	public boolean isUseTableColumnsComments() {
		return useTableColumnsComments;
	}
	public void setUseTableColumnsComments(boolean useTableColumnsComments) {
		this.useTableColumnsComments = useTableColumnsComments;
	}
	public boolean isUseTableIndexes() {
		return useTableIndexes;
	}
	public void setUseTableIndexes(boolean useTableIndexes) {
		this.useTableIndexes = useTableIndexes;
	}
	public boolean isUseTableConstraints() {
		return useTableConstraints;
	}
	public void setUseTableConstraints(boolean useTableConstraints) {
		this.useTableConstraints = useTableConstraints;
	}
	public boolean isUseTableFKReferringTo() {
		return useTableFKReferringTo;
	}
	public void setUseTableFKReferringTo(boolean useTableFKReferringTo) {
		this.useTableFKReferringTo = useTableFKReferringTo;
	}
	
	public boolean isUseTableFKReferredFrom() {
		return useTableFKReferredFrom;
	}
	public void setUseTableFKReferredFrom(boolean useTableFKReferredFrom) {
		this.useTableFKReferredFrom = useTableFKReferredFrom;
	}

	public boolean isUseEntityAttributes() {
		return useEntityAttributes;
	}
	public void setUseEntityAttributes(boolean useEntityAttributes) {
		this.useEntityAttributes = useEntityAttributes;
	}
	public boolean isUseEntityAttributesComments() {
		return useEntityAttributesComments;
	}
	public void setUseEntityAttributesComments(boolean useEntityAttributesComments) {
		this.useEntityAttributesComments = useEntityAttributesComments;
	}
	public boolean isUseEntityConstraints() {
		return useEntityConstraints;
	}
	public void setUseEntityConstraints(boolean useEntityConstraints) {
		this.useEntityConstraints = useEntityConstraints;
	}
	public boolean isUseEntityIdentifiers() {
		return useEntityIdentifiers;
	}
	public void setUseEntityIdentifiers(boolean useEntityIdentifiers) {
		this.useEntityIdentifiers = useEntityIdentifiers;
	}
	public boolean isUseEntityRelationships() {
		return useEntityRelationships;
	}
	public void setUseEntityRelationships(boolean useEntityRelationships) {
		this.useEntityRelationships = useEntityRelationships;
	}
	public boolean isUseEntityIncomingProcesses() {
		return useEntityIncomingProcesses;
	}
	public void setUseEntityIncomingProcesses(boolean useEntityIncomingProcesses) {
		this.useEntityIncomingProcesses = useEntityIncomingProcesses;
	}
	public boolean isUseEntityOutgoingProcesses() {
		return useEntityOutgoingProcesses;
	}
	public void setUseEntityOutgoingProcesses(boolean useEntityOutgoingProcesses) {
		this.useEntityOutgoingProcesses = useEntityOutgoingProcesses;
	}

	/**
	 * The Domain flags start from selection like the others; nothing ties them to the CT, DT or ST
	 * usage flags.
	 */
	public boolean isUseDomainConstraints() {
		return useDomainConstraints;
	}

	public void setUseDomainConstraints(boolean useDomainConstraints) {
		this.useDomainConstraints = useDomainConstraints;
	}

	public boolean isUseDomainUsedInTables() {
		return useDomainUsedInTables;
	}

	public void setUseDomainUsedInTables(boolean useDomainUsedInTables) {
		this.useDomainUsedInTables = useDomainUsedInTables;
	}

	public boolean isUseDomainUsedInEntities() {
		return useDomainUsedInEntities;
	}

    /**
     * The structured-type usage accessors for Domain, ST and CT sit between the Domain-in-entities
     * getter and its setter; each still touches only its own field.
     */
    public boolean isUseDomainUsedInStructuredTypes() {
        return useDomainUsedInStructuredTypes;
    }

    public void setUseDomainUsedInStructuredTypes(boolean useDomainUsedInStructuredTypes) {
        this.useDomainUsedInStructuredTypes = useDomainUsedInStructuredTypes;
    }
    public boolean isUseSTUsedInStructuredTypes() {
        return useSTUsedInStructuredTypes;
    }

    public void setUseSTUsedInStructuredTypes(boolean useSTUsedInStructuredTypes) {
        this.useSTUsedInStructuredTypes = useSTUsedInStructuredTypes;
    }
    public boolean isUseCTUsedInStructuredTypes() {
        return useCTUsedInStructuredTypes;
    }

    public void setUseCTUsedInStructuredTypes(boolean useCTUsedInStructuredTypes) {
        this.useCTUsedInStructuredTypes = useCTUsedInStructuredTypes;
    }


    /**
     * Setter for the Domain-in-entities flag, whose getter appears above the structured-type
     * accessors; both use the same field.
     */
    public void setUseDomainUsedInEntities(boolean useDomainUsedInEntities) {
		this.useDomainUsedInEntities = useDomainUsedInEntities;
	}
    /**
     * The DT-in-structured-types flag has its own pair here, separate from the DT table and entity
     * flags that follow.
     */
    public boolean isUseDTUsedInStructuredTypes() {
        return useDTUsedInStructuredTypes;
    }

    public void setUseDTUsedInStructuredTypes(boolean useDTUsedInStructuredTypes) {
        this.useDTUsedInStructuredTypes = useDTUsedInStructuredTypes;
    }


	public boolean isUseCTUsedInTables() {
		return useCTUsedInTables;
	}

	public void setUseCTUsedInTables(boolean useCTUsedInTables) {
		this.useCTUsedInTables = useCTUsedInTables;
	}

	public boolean isUseCTUsedInEntities() {
		return useCTUsedInEntities;
	}

	public void setUseCTUsedInEntities(boolean useCTUsedInEntities) {
		this.useCTUsedInEntities = useCTUsedInEntities;
	}

	public boolean isUseDTUsedInTables() {
		return useDTUsedInTables;
	}

	public void setUseDTUsedInTables(boolean useDTUsedInTables) {
		this.useDTUsedInTables = useDTUsedInTables;
	}

	public boolean isUseDTUsedInEntities() {
		return useDTUsedInEntities;
	}

	public void setUseDTUsedInEntities(boolean useDTUsedInEntities) {
		this.useDTUsedInEntities = useDTUsedInEntities;
	}

	/**
	 * The ST attribute, comment and method flags are independent of one another, so comments can
	 * stay enabled while attributes are off.
	 */
	public boolean isUseSTAttributes() {
		return useSTAttributes;
	}

	public void setUseSTAttributes(boolean useSTAttributes) {
		this.useSTAttributes = useSTAttributes;
	}

	public boolean isUseSTAttributesComments() {
		return useSTAttributesComments;
	}

	public void setUseSTAttributesComments(boolean useSTAttributesComments) {
		this.useSTAttributesComments = useSTAttributesComments;
	}
	public boolean isUseSTMethods() {
		return useSTMethods;
	}

	public void setUseSTMethods(boolean useSTMethods) {
		this.useSTMethods = useSTMethods;
	}

	public boolean isUseSTUsedInTables() {
		return useSTUsedInTables;
	}

	public void setUseSTUsedInTables(boolean useSTUsedInTables) {
		this.useSTUsedInTables = useSTUsedInTables;
	}

	public boolean isUseSTUsedInEntities() {
		return useSTUsedInEntities;
	}

	public void setUseSTUsedInEntities(boolean useSTUsedInEntities) {
		this.useSTUsedInEntities = useSTUsedInEntities;
	}

	/**
	 * The CR and MR impacted-object flags are plain toggles like the rest, started from selection
	 * in the constructor.
	 */
	public boolean isUseCRImpactedObjects() {
		return useCRImpactedObjects;
	}
	public void setUseCRImpactedObjects(boolean useCRImpactedObjects) {
		this.useCRImpactedObjects = useCRImpactedObjects;
	}
	public boolean isUseMRImpactedObjects() {
		return useMRImpactedObjects;
	}
	public void setUseMRImpactedObjects(boolean useMRImpactedObjects) {
		this.useMRImpactedObjects = useMRImpactedObjects;
	}
	/**
	 * These two belong to the common field group yet their accessors come last; their position has
	 * no effect on behaviour.
	 */
	public boolean isUseDescriptionInfo() {
		return useDescriptionInfo;
	}
	public void setUseDescriptionInfo(boolean useDescriptionInfo) {
		this.useDescriptionInfo = useDescriptionInfo;
	}

	public boolean isUseQuantitativeInfo() {
		return useQuantitativeInfo;
	}

	public void setUseQuantitativeInfo(boolean useQuantitativeInfo) {
		this.useQuantitativeInfo = useQuantitativeInfo;
	}

	/**
	 * The only way to read clazz; it returns the constructor's argument unchanged, which may be
	 * null.
	 */
	public Class getClazz() {
		return clazz;
	}

}
