/*
 * Models a logical attribute that is either a plain attribute or a foreign-key attribute mirroring
 * another attribute through its delegate. While the delegate chain has no cycle, domain, use,
 * logical datatype, datatype and datatype parameters are read through the delegate. When domain
 * constraints are used, AVTs, value list and check constraint are read from the domain and edits
 * to them are dropped. A non-null connection is what makes an attribute an FK attribute. Renames
 * can spread to dependent attributes through a shared visited list, and changes to use, reference
 * or structured type ask the owning entity to rebuild nested attributes.
 */
package oracle.dbtools.crest.model.design.logical;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.constraint.AVT;
import oracle.dbtools.crest.model.design.constraint.CheckConstraint;
import oracle.dbtools.crest.model.design.constraint.ConstraintEnumeration;
import oracle.dbtools.crest.model.design.datatypes.Datatype;
import oracle.dbtools.crest.model.design.datatypes.StructuredType;
import oracle.dbtools.crest.model.design.relational.ColumnSet;
import oracle.dbtools.crest.util.GUID;

public class Attribute extends ContainedObjectWithDomain {

	public static final String DEFAULT_NAME = "Attribute";
	
	/**
	 * Attribute this one mirrors; setDelegate registers this object as its listener, so changes to
	 * it reach this attribute.
	 */
	protected Attribute delegate;

	/**
	 * Static, so it is shared by every attribute; setName and propagateNameToFKAttributes reload
	 * it from the design settings, and setPropagatedName reads that value during the recursive
	 * walk.
	 */
	public static boolean propagateFKName = true;
	
	private String preferredAbbreviation="";

	/**
	 * Constructor for Attribute.
	 * 
	 * @param references Parent container for this object.
	 */
	public Attribute(DesignPart references) {
		super(references);
	}

	// Constructor for relation attributes.
	public Attribute(DesignPart references, Relation.Connection connection, Attribute referenced) {
		super(references);
		// The connection is stored before the delegate, so this attribute already counts as an FK
		// attribute when setDelegate runs.
		this.connection = connection;
		setDelegate(referenced);
	}

	public String getObjectTypeName() {
		return "Attribute"; //$NON-NLS-1$
	}

	public String getIDPrefix() {
		return getPreference("attribute id prefix"); //$NON-NLS-1$
	}

	/**
	 * Navigate to delegate Attribute.
	 * 
	 * @return the delegate
	 */
	public Attribute getDelegate() {
		return delegate;
	}

	public void setDelegate(Attribute value) {
		// Setting the same delegate again does nothing and fires no event.
		if (delegate != value) {
			if (delegate != null) {
				delegate.removeObjectListener(this);
			}
			
			delegate = value;
			
			// A delegate that forms a cycle is still stored but gets no listener; getters that
			// check hasCircularRef then fall back to this attribute's own values.
			if (delegate != null && !hasCircularRef()) {
				delegate.addObjectListener(this);
			}
			// Fired for every real change of delegate, including a change to null, because
			// toString and the delegated values depend on the delegate.
			fireChange(ObjectChangeEvent.NAME_CHANGED);
		}
	}

	/**
	 * Sets the name and, when FK names are kept synchronized, propagates it
	 * to the attributes depending on this one.
	 * @param name
	 * @return true if name is set, otherwise false
	 */
	public boolean setName(String name) {
		// An equal non-null name returns true with no propagation; a null name still goes to
		// super.setName.
		if(name !=null && name.equals(this.name)) {
			return true;
		}
		
		List propagated = new ArrayList();
		boolean result;
		
		// Refreshed before renaming so that the recursive setPropagatedName calls use the current
		// setting.
		propagateFKName = getDesign().getSettings().isKeepFKNamesSynchronized();

		result = super.setName(name);
		
		// Nothing spreads while the design is loading. Seeding the list with this attribute stops
		// a chain of dependents that leads back here.
		if (!getDesign().isLoading() && result && propagateFKName) {
			propagated.add(this);			
			propagateNameToDependent(name, propagated);
		}
		return result;
	}
	
	/**
	 * Changes names of attributes referencing current attribute in case
	 * "Keep FK names synchronized" is enabled.
	 * @param name
	 */
	public void propagateNameToFKAttributes(String name) {
		// Same spreading as in setName, but this attribute is not renamed and the loading state is
		// not checked.
		List propagated = new ArrayList();
		
		propagateFKName = getDesign().getSettings().isKeepFKNamesSynchronized();
		
		if (propagateFKName) {
			propagated.add(this);			
			propagateNameToDependent(name, propagated);
		}
	}

	/**
	 * Returns false for an attribute already visited. It renames through super.setName, which
	 * skips the equal-name shortcut and does not reload the flag, and it recurses only when the
	 * rename succeeded. For example, renaming C where B delegates to C and A delegates to B
	 * renames B, then A.
	 */
	private boolean setPropagatedName(String name, List propagated) {
		if (!propagated.contains(this)) {
			boolean result = super.setName(name);
			if (result && propagateFKName) {
				propagated.add(this);
				propagateNameToDependent(name, propagated);
			}
			return result;
		}
		return false;
	}
	
	private void propagateNameToDependent(String name, List propagated) {
		// Dependents are the attributes that the logical design's attribute set reports as using
		// this attribute as their delegate.
		List dependent = ((LogicalDesign) getDesignPart()).getAttributeSet().getDependentOnDelegate(this);
		for (Iterator it = dependent.iterator(); it.hasNext();) {
			Attribute attr = (Attribute) it.next();
			attr.setPropagatedName(name, propagated);
		}
	}

	/**
	 * @return the preferredAbbreviation
	 */
	public String getPreferredAbbreviation() {
		return preferredAbbreviation;
	}

	/**
	 * @param preferredAbbreviation the preferredAbbreviation to set
	 */
	public void setPreferredAbbreviation(String preferredAbbreviation) {
		this.preferredAbbreviation = preferredAbbreviation;
	}

	/**
	 * Picks the display text by use code: 0 asks the domain, 1 builds the datatype name with its
	 * size, precision and scale, 3 gives the structured type (prefixed "REF " for references), 2
	 * the distinct type, and 4 the collection type. Any other code gives an empty string.
	 */
	public String getLogicalRepresentationName() {
		String name = "";
		
		if (getUse() == 0) {
			return getDomain().getLogicalRepresentationName(getDesign().getDesignLevelSettings().isLogicalTypeForDomainPresentation());
		} else if (getUse() == 1) {
			name = getLogicalDatatype().getName();
			// A non-empty size wins over precision and scale.
			String size = getDataTypeParameter("size"); //$NON-NLS-1$
			if(size!=null  && !"".equals(size)){
				// The unit suffix is cut only when it is found after index 0, so a size of "20
				// BYTE" becomes "20" and the result is "name (20)".
				int ind = size.indexOf(" BYTE"); //$NON-NLS-1$
				if (ind>0){
					size = size.substring(0,ind);
				}
				ind = size.indexOf(" CHAR"); //$NON-NLS-1$
				if (ind>0){
					size = size.substring(0,ind);
				}
				// A size that is empty or "0" after stripping, such as "0 CHAR", yields the bare
				// name.
				if ("".equals(size)||"0".equals(size)) {
					return name;
				}
				return name+" ("+size+")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			size = getDataTypeParameter("precision"); //$NON-NLS-1$

			if(size!=null  && !"".equals(size)){
				if ("".equals(size)||"0".equals(size)) {
					return name;
				}
				
				String sz2 = getDataTypeParameter("scale"); //$NON-NLS-1$
				
				// Scale is shown only when it is non-null, non-empty and not "0". When precision
				// is "*", any non-null scale is shown. For example, 10 and 2 give "name (10,2)",
				// 10 and 0 give "name (10)", and * with 0 gives "name (*,0)".
				if(sz2!=null  && ( !"".equals(sz2)  || "*".equals(size) ) && (!"0".equals(sz2) || "*".equals(size))){
					return name+" ("+size+","+sz2+")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				return name+" ("+size+")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return name;
		} else if (getUse() == 3) {
			if (isReference()) {
				return "REF "+getStructuredType().getName(); //$NON-NLS-1$
			}
			return getStructuredType().getName();
		} else if (getUse() == 2) {
			return getDistinctType().getName();
		} else if (getUse() == 4) {
			return getCollectionType().getName();
		}
		return name;
	}
	
	/**
	 * Add an AVT.
	 */
	public void addAVT(AVT avt) {
		// While domain constraints are used, AVT edits are ignored without any signal.
		if (!getUseDomainConstraints()) {
			super.addAVT(avt);
		}
	}

	/**
	 * Returns the list of AVTs attached to this attribute.
	 */
	public Set getAVTs() {
		if (getUseDomainConstraints()) {
			// Returns the domain's set itself.
			return getDomain().getAVTs();
		}
		return super.getAVTs();
	}

	/**
	 * Remove an AVT.
	 */
	public void removeAVT(AVT avt) {
		if (!getUseDomainConstraints()) {
			super.removeAVT(avt);
		}
	}

	/**
	 * Remove all AVTs.
	 */
	public void clearAVTs() {
		if (!getUseDomainConstraints()) {
			super.clearAVTs();
		}
	}

	/**
	 * Set valueList enumeration
	 */
	public void setValueList(ConstraintEnumeration valueList) {
		if (!getUseDomainConstraints()) {
			super.setValueList(valueList);
		}
	}

	/**
	 * Get check constraint, taken from the domain when domain constraints are used.
	 * 
	 * @return Returns the check constraint.
	 */
	public CheckConstraint getCheck() {
		if (getUseDomainConstraints()) {
			return getDomain().getCheck();
		}
		return super.getCheck();
	}

	public void setCheck(CheckConstraint check) {
		if (!getUseDomainConstraints()) {
			super.setCheck(check);
		}
	}

	private String source = ""; //$NON-NLS-1$

	/**
	 * Get source.
	 * 
	 * @return Returns the source.
	 */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Domain getDomain() {
		// An FK attribute reports the domain of its referenced attribute; each delegate repeats
		// its own cycle check.
		if (getDelegate() != null && !hasCircularRef()) {
			return getDelegate().getDomain();
		}
		return super.getDomain();
	}

	/**
	 * Walks the delegates, keeping the container name of each attribute it reaches. It goes on
	 * past FK attributes and stops at a non-FK delegate, a missing container, or a container or
	 * attribute already seen. For example, if this attribute is in E3, its FK delegate in E2, and
	 * that delegate's non-FK delegate in E1, the result is "E1".
	 */
	protected String getOriginatingTableName() {
		List processed = new ArrayList();
		processed.add(this);
		processed.add(getContainerWithKeyObject());
		String tName = getContainerWithKeyObject().getName();
		Attribute delg = delegate;
		while (delg != null) {
			processed.add(delg);
			ContainerWithKeyObject cont = delg.getContainerWithKeyObject();
			if (cont != null) {
				// The name is taken before the repeat check, so a chain that returns to an entity
				// already seen still reports that entity.
				tName = cont.getName();
				if (processed.contains(cont)) {
					// break circular reference
					delg = null;
					continue;
				}
				processed.add(cont);
				if (delg.isFKAttribute()) {
					delg = delg.getDelegate();
					if (processed.contains(delg)) {
						// break circular reference
						delg = null;
					}
				} else {
					delg = null;
				}
			} else {
				delg = null;
			}
		}
		return tName;
	}

	public boolean hasDelegate() {
		return delegate != null;
	}

	public ContainedObject getDelegateElement() {
		return getDelegate();
	}

	@Override
	public void setDomain(Domain domain) {
		// An attribute with a delegate keeps the domain it inherits, so a direct assignment is
		// ignored.
		if (getDelegate() == null) {
			super.setDomain(domain);
		}
	}

	public Datatype getDataType() {
		// With similar-type FKs allowed, an attribute that has its own parameters keeps its own
		// datatype even when it has a delegate.
		if (getDesign().getSettings().isAllowSimilarTypesFK() && !getParameters().isEmpty()){
			return super.getDataType();
		}
		// Reference attributes keep their own datatype and never take the delegate's.
		if (!isReference() && getDelegate() != null && (getDelegate() == null || !hasCircularRef())) {
			return getDelegate().getDataType();
		}
		return super.getDataType();
	}

	public LogicalDatatype getLogicalDatatype() {
		if (getDelegate() != null  && !hasCircularRef()){
			return getDelegate().getLogicalDatatype();
		}
		return super.getLogicalDatatype();
	}

	/**
	 * Returns the name of the first non-FK attribute in the delegate chain. If the chain ends in
	 * null or loops, this attribute's own name is kept.
	 */
	private String getOriginatingAttributeName() {
		List processed = new ArrayList();
		processed.add(this);
		String tName = getName();
		Attribute delg = delegate;
		while (delg != null) {
			processed.add(delg);
			if (delg.isFKAttribute()) {
				delg = delg.getDelegate();
				if (processed.contains(delg)) {
					// break circular reference
					delg = null;
				}
			} else {
				tName = delg.getName();
				delg = null;
			}
		}
		return tName;
	}

	/**
	 * Returns the first non-FK attribute reached through the delegates. It returns null for a
	 * non-FK attribute, for a chain that ends in null and for a chain that loops.
	 */
	public Attribute getOriginatingAttribute() {
		if (!isFKAttribute()) {
			return null;
		}
		List processed = new ArrayList();
		processed.add(this);
		Attribute delg = delegate;
		boolean found=false;
		while (!found) {
			processed.add(delg);
			if (delg != null) {
				if (delg.isFKAttribute()) {
					delg = delg.getDelegate();
					if (processed.contains(delg)) {
						// break circular reference
						delg = null;
						found = true;
					}
				} else {
					found=true;
				}
			} else {
				found=true;
			}
		} 
		return delg;
	}

	/**
	 * Reports a cycle only when following delegates through FK attributes reaches an attribute
	 * already seen. The walk stops at the first non-FK delegate, so a loop behind one is not seen.
	 * For example, if A delegates to FK attribute B and B delegates back to A, the result is true.
	 */
	public boolean hasCircularRef() {
		if (delegate == null) {
			return false;
		}
		List processed = new ArrayList();
		processed.add(this);
		Attribute delg = delegate;
		boolean found=false;
		while (!found) {
			processed.add(delg);
			if (delg != null) {
				if (delg.isFKAttribute()) {
					delg = delg.getDelegate();
					if (processed.contains(delg)) {
						// avoid circular reference
						return true;
					}
				} else {
					found=true;
				}
			} else {
				found=true;
			}
		} 
		return false;
	}

	public String toString() {
		// FK attributes display as "table.attribute,relation" using the originating names. The
		// table part is dropped when it is empty, and without a relation an empty table name falls
		// back to the plain name.
		if (!isFKAttribute()) {
			return getName();
		} else {
			String tName = getOriginatingTableName();
			String atName = getOriginatingAttributeName();
			String longName;
			if (getRelation() != null) {
				String rName = getRelation().getName();
				if (!tName.equals("")) { //$NON-NLS-1$
					longName = tName + "." + atName + "," + rName; //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					longName = atName + "," + rName; //$NON-NLS-1$
				}
			} else {
				if (!tName.equals("")) { //$NON-NLS-1$
					longName = tName + "." + atName; //$NON-NLS-1$
				} else {
					longName = super.getName();
				}
			}
			return longName;
		}
	}

	@Override
	public String getDataTypeParameter(String key) {
		String res="";
		boolean superProcessed = false;
		// With similar-type FKs allowed, a non-empty own value wins and the delegate fills only
		// empty ones. Otherwise an acyclic delegate's value always wins, and the attribute's own
		// value is used only without one.
		if (this.getDesign().getSettings().isAllowSimilarTypesFK()) {
			res = super.getDataTypeParameter(key);
			superProcessed=true;
		}
		if (res.isEmpty() && getDelegate()!=null && !hasCircularRef()){
			return getDelegate().getDataTypeParameter(key);
		}
		if (superProcessed) {
			return res;
		}
		return super.getDataTypeParameter(key);
	}

	//	 relation part

	/**
	 * The connection through which this attribute was added.   
	 */
	private Relation.Connection connection = null;

	/**
	 * Get connection.
	 * 
	 * @return the connection
	 */
	public Relation.Connection getConnection() {
		return connection;
	}

	/**
	 * Set connection if it is not already set.
	 * 
	 * @param connection the connection to set
	 */
	public void setConnectionIfNull(Relation.Connection connection) {
		// Keeps the first connection; setConnection replaces it unconditionally.
		if (this.connection == null) {
			this.connection = connection;
		}
	}

	public Relation getRelation() {
		return hasRelation() ? connection.getRelation() : null;
	}

	public boolean hasRelation() {
		return getConnection() != null;
	}

	public boolean isValid() {
		// Valid only when both the referenced attribute and the connection are present.
		return hasDelegate() && hasRelation();
	}

	/**
	 * Determines whether attribute is a foreign key attribute.
	 * 
	 * @return true when the attribute is a foreign key attribute, 
	 * otherwise returns false.
	 */
	public boolean isFKAttribute() {
		return (connection != null ? true : false);
	}

	/**
	 * Same as isFKAttribute.
	 * 
	 * @return boolean
	 */
	public boolean isFKElement() {
		return isFKAttribute();
	}

	private int getPositionInPKOfDelegate() {
		// Requires a delegate; callers must check hasDelegate first.
		return getDelegate().getPositionInPK();
	}

	/**
	 * Position of the delegate attribute inside its primary key.
	 * 
	 * @return position in the primary key of the delegate
	 */
	public int getPositionInRelation() {	
		return getPositionInPKOfDelegate();
	}

	public boolean hasAliveGenerator() {		
		ColumnSet cls = getDesign().getRelationalDesign().getColumnSet();
		// A generator ID equal to "User generated", in any case, counts as alive. Any other ID
		// must resolve to an object in the relational design's column set.
		if(!"User generated".equalsIgnoreCase(getGeneratorID())){
			DesignObject obj = cls.getObjectByID(this.getGeneratorID());
			if(obj == null) {
				return false; 
			}
		}
		return true;
	}

	/**
	 * Determines whether attribute is null allowed.
	 * 
	 * @return returns true when attribute is optional (null allowed), 
	 * otherwise returns false.
	 */
	public boolean getNullsAllowed() {
		if (!isFKAttribute()) {
			return super.getNullsAllowed();
		}

		// An FK attribute is nullable only when it is not part of the primary key, is valid, and
		// its connection is optional.
		return !isPKElement() && isValid() && getConnection().isOptional();
	}

	public void setNullsAllowed(boolean value) {
		// Nullability of FK attributes is derived from the relation, so assignments are ignored.
		if (!isFKAttribute()) {
			super.setNullsAllowed(value);
		}
	}

	public void setDefaultName() {
		// Builds "container.attribute" from the delegate, dropping the delegate name's prefix up
		// to its first dot when that dot is past index 0. Nothing happens unless the attribute is
		// valid.
		if (isValid()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(getDelegate().getContainerWithKeyObject().getName());
			buffer.append('.');
			String name = getDelegate().getName();
			if (name.indexOf('.')>0){
				name = name.substring(name.indexOf('.')+1);
			}
			buffer.append(name);

			int count = 0;
			// Digits pile up rather than replace each other: if "E.a" is taken the loop tries
			// "E.a1", then "E.a12", then "E.a123".
			while (connection.getEntity().getElementByName(buffer.toString()) != null) {
				count++;
				buffer.append(count);
			}
			// Goes through setName, so the new name can spread to dependent attributes.
			this.setName(buffer.toString());
		}
	}

	/**
	 * Set connection.
	 * 
	 * @param connection the connection to set
	 */
	public void setConnection(Relation.Connection connection) {
		this.connection = connection;
	}

	public short getUse() {
		// An FK attribute reports its delegate's use; setUse below compares against the
		// attribute's own stored use instead.
		if (getDelegate() != null && !hasCircularRef()) {
			return getDelegate().getUse();
		}
		return super.getUse();
	}

	public void setUse(short use) {
		short oldUse = super.getUse();
		if (use != oldUse) {
			super.setUse(use);
			// switching to or from structured type rebuilds nested attributes
			if (!getDesign().isLoading() && (use == 3 || oldUse == 3)) {
				Entity entity = (Entity) getContainer();
				if (entity != null) {
					entity.createNestedAttributes(getStructuredType(), this);
				}
			}
		}
	}

	public void setReference(boolean reference) {
		if (isReference() != reference) {
			super.setReference(reference);
			if (!getDesign().isLoading()) {
				Entity entity = (Entity) getContainer();
				if (entity != null) {
					entity.createNestedAttributes(getStructuredType(), this);
				}
			}
		}
	}

	/**
	 * The listener moves from the old structured type to the new one. It is added only when the
	 * attribute has a container, and that still happens while loading even though the rebuild is
	 * skipped.
	 */
	public void setStructuredType(StructuredType structuredType) {
		StructuredType old = getStructuredType();
		if (old != structuredType) {
			if (old != null) {
				old.removeObjectListener(this);
			}
			super.setStructuredType(structuredType);
			Entity entity = (Entity) getContainer();
			if (entity != null) {
				if (!getDesign().isLoading()) {
					entity.createNestedAttributes(structuredType, this);
				}
				if (structuredType != null) {
					structuredType.addObjectListener(this);
				}
			}
		}
	}

	public void changed(DesignObject object, ObjectChangeEvent event) {
		super.changed(object, event);
		// Any change event from a structured type rebuilds the nested attributes of the owning
		// entity.
		if (object instanceof StructuredType) {
			Entity entity = (Entity) getContainerWithKeyObject();
			if (entity != null) {
				entity.createNestedAttributes(getStructuredType(), this);
			}
		}
	}

	public Entity getEntity() {
		return (Entity) getContainerWithKeyObject();
	}

	public Relation getContainerRelation() {
		if (getEntity() != null) {
			return getEntity().getContainerRelation();
		}
		return null;
	}

	public void copy(DesignObject desObject) {
		Attribute attr = (Attribute) desObject;
		super.copy(attr);
		// setUse runs before the domain or datatype branch so that the target takes the matching
		// kind of type.
		attr.setDesignObjectSet(getDesignObjectSet());
		// unique
		attr.setUnique(isUnique());
		// null allowed
		attr.setNullsAllowed(getNullsAllowed());
		// reference
		attr.setReference(isReference());
		// domain or datatype props {{
		// use
		attr.setUse(getUse());
		// domain
		if (getUse()== 0) {
			Domain d = getDomain();

			if (d!=null){
				// A backup or a copy within the same design shares the same domain object.
				if (attr.isBackup()) {
					// backup store of design should be exactly like original design so don't copy
					attr.setDomain(d);
				} else if (getDesign() == attr.getDesign()) {
					// same design
					attr.setDomain(d);
				} else if (!d.isDefault()) {
					String domainID = d.getObjectID();
					// In another design, a non-default domain is looked up first by object ID and
					// then by remote object ID. Only when both fail is a copy made.
					Domain domain =(Domain)attr.getDesign().getDomainSet().getObjectByID(domainID);
	
					if (domain == null && d.isRemoteObject()) {
						// use domain with same remote ID already used in target design
						domainID = d.getRemoteObjectID();
						domain =attr.getDesign().getDomainSet().getByRemoteObjectId(domainID);
					}
					if (domain != null) {
						attr.setDomain(domain);
					} else {
						// create copy
						domain = attr.getDesign().getDomainSet().createDomain();
						// The created domain gets a fresh GUID and records the source domain, or
						// the source's own remote origin, in its remote fields.
						domain.setObjectID(new GUID().toString());
						d.copyTo(domain);
						domain.setOwnerDesignName(attr.getDesign().getName());
						domain.setFileName(attr.getDesign().getName());
						
						if (d.isRemoteObject()) {
							domain.setRemoteObjectID(d.getRemoteObjectID());
							domain.setRemoteDesignID(d.getRemoteDesignID());
							domain.setRemoteObjectRelativeStorageName(d.getRemoteObjectRelativeStorageName());
						} else {
							domain.setRemoteObjectID(d.getObjectID());
							domain.setRemoteDesignID(getDesign().getObjectID());
							domain.setRemoteObjectRelativeStorageName(d.getRelativeStorageName());
						}
						attr.setDomain(domain);
					}
				} else {
					// A default domain is replaced by the target design's domain with the same ID
					// when one exists; otherwise the source domain object is used.
					Domain sdomain = (Domain) attr.getDesign().getDomainSet().getObjectByID(d.getObjectID());
					if (sdomain!=null){
						d=sdomain;
					}
					attr.setDomain(d);
				}
			}
		} else if (getUse() == 1) {
			// datatype
			if (attr.isBackup() || getDesign() == attr.getDesign()) {
				attr.setLogicalDatatype(getLogicalDatatype());
			} else {
				LogicalDatatype lt = getLogicalDatatype();
				if (lt!=null) {
					// The datatype is looked up in the target design by ID, then by name. If
					// neither is found, the target's datatype is left unchanged, while size,
					// precision and scale are still copied.
					LogicalDatatype nlt = (LogicalDatatype) attr.getDesign().getLogicalDatatypeSet().getObjectByID(lt.getObjectID());
					if (nlt==null) {
						nlt = (LogicalDatatype) attr.getDesign().getLogicalDatatypeSet().getByName(lt.getName(), false);
					}
					if (nlt!=null) {
						attr.setLogicalDatatype(nlt);
					}
				}
			}
			// size
			attr.setDataTypeParameter("size", getSize()); //$NON-NLS-1$
			// precision
			attr.setDataTypeParameter("precision", getPrecision()); //$NON-NLS-1$
			// scale
			attr.setDataTypeParameter("scale", getScale()); //$NON-NLS-1$	
		} else if (getUse() == 3) {
			// structured type
			attr.setStructuredType(getStructuredType());
			// permitted subtypes
			List list = attr.getPermittedSubTypes();
			// The target's permitted subtypes are replaced in place.
			list.clear();
			list.addAll(getPermittedSubTypes());
		} else if (getUse() == 4) {
			// collection type
			attr.setCollectionType(getCollectionType());
		} else if (getUse() == 2) {
			// distinct type
			attr.setDistinctType(getDistinctType());
		}
		// datatype }}
		// use default value
		attr.setUsesDefaultValue(getUsesDefaultValue());
		// use default domain constraints
		attr.setUseDomainConstraints(getUseDomainConstraints());
		// default value
		attr.setDefaultValue(getDefaultValue());
		// source type
		attr.setSourceType(getSourceType());	
		// source
		attr.setSource(getSource());
		// formula desc
		attr.setFormulaDesc(getFormulaDesc());
		// scope
		attr.setScopeId(getScopeId());
		// allow substitution by subtypes
		attr.setAllowSubtypeSubstitution(isAllowSubtypeSubstitution());
		// restricted type substitution
		attr.setRestrictedTypeSubstitution(isRestrictedTypeSubstitution());
		// synonym
		attr.setSynonym(getSynonym());
		// preferred abbreviation
		attr.setPreferredAbbreviation(getPreferredAbbreviation());
		// sensitive type
		attr.setSensitiveType(getSensitiveType());
		// sensitive type description
		attr.setSensitiveTypeDescription(getSensitiveTypeDescription());

		// copy nested attributes
		for (Iterator nestedAtts = getNestedObjects().iterator(); nestedAtts.hasNext();) {
			Attribute lNestedAtt = (Attribute)nestedAtts.next();
			String lID = lNestedAtt.getStructAttributeID();
			// Nested attributes are paired by struct attribute ID. One with an empty ID, or with
			// no counterpart of the same ID in the target, is not copied.
			if(!lID.equals("")) { //$NON-NLS-1$
				for (Iterator nestedAtts1 = attr.getNestedObjects().iterator(); nestedAtts1.hasNext();) {
					Attribute lNestedAtt1 = (Attribute)nestedAtts1.next();
					if(lID.equals(lNestedAtt1.getStructAttributeID())) {
						lNestedAtt.copy(lNestedAtt1);
						break;
					}
				}
			}
		}
	}

	public void importAttribute(DesignObject desObject) {
		Attribute attribute = (Attribute) desObject;
		// Like copy, but fewer fields are carried: source, synonym, preferred abbreviation and the
		// sensitive-type fields are not.
		super.copy(attribute);
		attribute.setDesignObjectSet(getDesignObjectSet());
		attribute.setUnique(isUnique());
		attribute.setNullsAllowed(getNullsAllowed());
		attribute.setUse(getUse());
		attribute.setReference(isReference());
		
		if (getDomain()!=null){
			Domain domain = getDomain();
			// The domain is matched by name in the target design. If none matches, a copy is
			// created, marked dirty and added to that design's domain set.
			Domain d = (Domain) attribute.getDesign().getDomainSet().getByName(domain.getName());
			if(d!=null){
				attribute.setDomain(d);
			}else{
				d = attribute.getDesign().getDomainSet().createDomain();
				domain.copyTo(d);
				d.setDesign(attribute.getDesign());
				d.setOwnerDesign(attribute.getDesign());
				d.setDirty(true);
				attribute.getDesign().getDomainSet().add(d);
				attribute.setDomain(d);
			}
		}
		// The datatype and its parameters are copied for every use code, unlike in copy.
		attribute.setLogicalDatatype(getLogicalDatatype());
		attribute.setDataTypeParameter("size", getSize()); //$NON-NLS-1$
		// precision
		attribute.setDataTypeParameter("precision", getPrecision()); //$NON-NLS-1$
		// scale
		attribute.setDataTypeParameter("scale", getScale()); //$NON-NLS-1$		
		
		attribute.setUsesDefaultValue(getUsesDefaultValue());
		attribute.setUseDomainConstraints(getUseDomainConstraints());
		attribute.setDefaultValue(getDefaultValue());
		attribute.setSourceType(getSourceType());
		attribute.setFormulaDesc(getFormulaDesc());
		attribute.setScopeId(getScopeId());
		attribute.setAllowSubtypeSubstitution(isAllowSubtypeSubstitution());
		attribute.setRestrictedTypeSubstitution(isRestrictedTypeSubstitution());
		// Records the source object ID so the imported attribute can be traced back to it.
		attribute.setImportedId(getObjectID());

	}
	
	/**
	 * Lists the delegates in order and stops at null or at the first repeat. Unlike hasCircularRef
	 * it also follows non-FK attributes, so if A delegates to B and B back to A, A's result is [B,
	 * A].
	 */
	public List getAlldelegates() {
		List res = new ArrayList();
		Attribute del = getDelegate();
		while (del != null && !res.contains(del)) {
			res.add(del);
			del=del.getDelegate();
		}
		return res;
	}
	
}
