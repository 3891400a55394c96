/*
 * Models an Oracle database user in a storage design: its authentication type, default and
 * temporary tablespaces, yes/no flags, granted roles and system privileges, quota items and object
 * permissions. Quota items live in the design's shared quota-item set. The constructor registers
 * the user as a listener on that set, and the two changed callbacks move each item into or out of
 * the user's own quota collection depending on whether the item's user is this object. Roles and
 * privileges are kept both as InlineList vectors and as cached comma-separated strings, and each
 * setter refreshes the strings after updating its list. Permissions are not stored on the user;
 * they are looked up from the design's permission set by user identity, and removing the user
 * removes them first.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.dbtools.crest.model.Messages;
import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.ModelObjectSet;
import oracle.dbtools.crest.model.ModelObjectSetEvent;
import oracle.dbtools.crest.model.ModelObjectSetListener;
import oracle.dbtools.crest.model.ObjectChangeEvent;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.model.design.storage.StorageObjectCollection;
import oracle.dbtools.crest.model.design.storage.StorageObjectListener;

/**
 * Exposes a tree with one child, the quota collection, and listens both to the quota-item set and
 * to individual quota items.
 */
public abstract class UserOracle extends AbstractStorageObjectOracle
		implements ModelObjectSetListener, StorageObjectListener {

	/**
	 * The first entry is the default value of authType; setAuthType accepts only these exact
	 * strings.
	 */
	private final static String[] AUTH_TYPES = { "BY_PASSWORD", "EXTERNALLY", "GLOBALLY" };
	private static List authTypesList = Arrays.asList(AUTH_TYPES);
	/**
	 * Built on the first checkAuthType call and shared by all instances.
	 */
	private static Set authTypeSet = null;
	private String authType = AUTH_TYPES[0];

	private String identifier = "";
	private TableSpaceOracle defTableSpace = null;
	private TemporaryTablespaceOracle tempTableSpace = null;
	private String profile = "";
	private String passwordExpire = "NO";
	private String accountLock = "NO";
	/**
	 * View over the design's quota-item set that holds the items whose user is this object; it is
	 * child index 0.
	 */
	private StorageObjectCollection quotaitems;
	private String externalName = "";

	/**
	 * These lists are created by their getters on first use, so code should go through the
	 * getters, because the fields can still be null.
	 */
	protected InlineList roleSet = null;
	protected InlineList rolesWithAdminOptionSet = null;
	protected InlineList systemPrivilegesSet = null;
	protected InlineList privilegesWithAdminOptionSet = null;
	/**
	 * Cached text of the lists above, in InlineList.toString form, for example "R1, R2"; they are
	 * refreshed only by the setters and clear().
	 */
	protected String roles = "";
	protected String rolesWithAdminOption = "";
	protected String systemPrivileges = "";
	protected String privilegesWithAdminOption = "";
	protected String adminOption = "NO";

	public static final String NAME_SUBSTITUTION_TYPE = "User";

	@Override
	public String getIDPrefix() {
		return "User";
	}

	@Override
	public String getObjectTypeName() {
		return TYPE_NAME;
	}

	public static final String TYPE_NAME = "User";

	/**
	 * The design must be a StorageDesignOracle or the casts throw ClassCastException; the listener
	 * registration lets this user pick up quota items as the shared set changes.
	 */
	public UserOracle(StorageDesign storageDesign) {
		setStorageDesign(storageDesign);

		quotaitems = new StorageObjectCollection(((StorageDesignOracle) storageDesign).getQuotaItemSet());
		quotaitems.setParent(this);
		quotaitems.setName(Messages.getString("UserOracle.Quotas"));
		quotaitems.setClassForParent(UserOracle.class);
		quotaitems.setSetMethod("setUser");

		((StorageDesignOracle) storageDesign).getQuotaItemSet().addSetListener(this);
	}

	/**
	 * @return the authTypes
	 */
	public static String[] getAuthTypes() {
		return AUTH_TYPES;
	}

	/**
	 * Check authType
	 *
	 * @param value The type to check.
	 */
	protected boolean checkAuthType(String value) {
		// The lookup is case-sensitive, so "by_password" is rejected.
		if (authTypeSet == null) {
			authTypeSet = new HashSet();
			authTypeSet.addAll(Arrays.asList(getAuthTypes()));
		}
		return authTypeSet.contains(value);
	}

	/**
	 * @param value the authType to set
	 */
	public void setAuthType(String value) {
		// Rejected values are ignored without error and fire no change event.
		if (checkAuthType(value)) {
			authType = value;
			fireDataFieldChange();
		}
	}

	public String getAuthType() {
		return authType;
	}

	public String getIdentifier() {
		return "";
	}

	public String decodeIdentifier() {
                String result = identifier;
                
		if (result == null) {
			result = "";
		}

		return "";
	}

	public void setIdentifier(String identifier) {
	}

	public void encodeIdentifier(String identifier) {
	}

	/**
	 * @return the defTableSpace
	 */
	public TableSpaceOracle getDefTableSpace() {
		return defTableSpace;
	}

	/**
	 * @param defTableSpace the defTableSpace to set
	 */
	public void setDefTableSpace(TableSpaceOracle defTableSpace) {
		this.defTableSpace = defTableSpace;
		fireDataFieldChange();
	}

	/**
	 * @return the tempTableSpace
	 */
	public TemporaryTablespaceOracle getTempTableSpace() {
		return tempTableSpace;
	}

	/**
	 * @param tempTableSpace the tempTableSpace to set
	 */
	public void setTempTableSpace(TemporaryTablespaceOracle tempTableSpace) {
		this.tempTableSpace = tempTableSpace;
		fireDataFieldChange();
	}

	/**
	 * @return the profile
	 */
	public String getProfile() {
		return profile;
	}

	/**
	 * @param profile the profile to set
	 */
	public void setProfile(String profile) {
		// Unlike most setters here, this one fires no data-field change event.
		this.profile = profile;
	}

	/**
	 * @param value the passwordExpire to set
	 */
	public void setPasswordExpire(String value) {
		// Values rejected by ConstantsOracle.checkYesNo leave the field unchanged and fire no
		// event; the same rule applies to accountLock and adminOption.
		if (ConstantsOracle.checkYesNo(value)) {
			this.passwordExpire = value;
			fireDataFieldChange();
		}
	}

	/**
	 * @return the passwordExpire
	 */
	public String getPasswordExpire() {
		return passwordExpire;
	}

	/**
	 * @param value the accountLock to set
	 */
	public void setAccountLock(String value) {
		if (ConstantsOracle.checkYesNo(value)) {
			this.accountLock = value;
			fireDataFieldChange();
		}
	}

	/**
	 * @return the accountLock
	 */
	public String getAccountLock() {
		return accountLock;
	}

	public static List getAuthTypesValues() {
		return authTypesList;
	}

	@Override
	public void changed(ModelObjectSet set, ModelObjectSetEvent event) {
		// For type 1 events this user starts listening to every quota item, whatever its owner, so
		// a later reassignment to this user reaches the other changed method; for type 0 events
		// the item is dropped and no longer watched.
		if (event.isType(1)) {
			if (event.getAffected() instanceof QuotaItemOracle) {
				QuotaItemOracle qi = (QuotaItemOracle) event.getAffected();
				qi.addObjectListener(this);
				if (qi.getUser() != null && qi.getUser() == this) {
					qi.setParent(quotaitems);
					quotaitems.add(qi);
				} else {
					quotaitems.remove(qi);
				}
			}
		} else if (event.isType(0)) {
			if (event.getAffected() instanceof QuotaItemOracle) {
				QuotaItemOracle qi = (QuotaItemOracle) event.getAffected();
				quotaitems.remove(qi);
				qi.removeObjectListener(this);
			}
		}
	}

	@Override
	public void changed(StorageObject object, ObjectChangeEvent event) {
		// Re-checks membership when a watched quota item changes: it joins the collection if its
		// user is now this object and is removed otherwise, so moving an item between users
		// updates both of them.
		if (event.getAffected() instanceof QuotaItemOracle) {
			QuotaItemOracle qi = (QuotaItemOracle) event.getAffected();
			if (qi.getUser() != null && qi.getUser() == this) {
				qi.setParent(quotaitems);
				quotaitems.add(qi);
			} else {
				quotaitems.remove(qi);
			}
		}
	}

	/**
	 * Fixed at one child, so getChild returns null for every index except 0.
	 */
	@Override
	public int getNumberOfChildren() {
		return 1;
	}

	@Override
	public ModelObject getChild(int index) {
		switch (index) {
		case 0:
			return quotaitems;
		}
		return null;
	}

	@Override
	public Object getChildPlain(int index) {
		return getChild(index);
	}

	@Override
	public int getIndexForChild(ModelObject child) {
		// Uses identity comparison, so an equal but distinct collection yields -1.
		if (child == quotaitems) {
			return 0;
		}
		return -1;
	}

	@Override
	public int getIndexForChild(Object child) {
		if (child == quotaitems) {
			return 0;
		}
		return -1;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	/**
	 * Compares through String.valueOf, so null sorts as the text "null"; for example, comparing
	 * null with "abc" gives a positive result.
	 */
	public static class StringComparator implements Comparator {
		@Override
		public int compare(Object one, Object two) {
			return String.valueOf(one).compareTo(String.valueOf(two));
		}
	}

	public void setAdminOption(String value) {
		if (ConstantsOracle.checkYesNo(value)) {
			adminOption = value;
			fireDataFieldChange();
		}
	}

	public String getAdminOption() {
		return adminOption;
	}

	/**
	 * While the design is loading, the argument is parsed as a comma list that replaces the whole
	 * set, so "R1, R2" gives [R1, R2]. Otherwise the argument is appended as one entry, skipping
	 * duplicates, so [R1] plus "R2" gives roles "R1, R2".
	 */
	public void setRoles(String role) {
		if (getStorageDesign().isLoading()) {
			recreateRoleSet(role);
		} else {
			addRole(role);
		}
		roles = getRolesSet().toString();
		fireDataFieldChange();
	}

	public String getRoles() {
		return roles;
	}

	public void addRole(String role) {
		if (!getRolesSet().contains(role)) {
			getRolesSet().add(role);
		}
	}

	public void recreateRoleSet(String rls) {
		getRolesSet().clear();
		// StringTokenizer skips empty tokens, so "A,,B" gives [A, B]; duplicates are kept here,
		// unlike in addRole.
		StringTokenizer st = new StringTokenizer(rls, ",");
		while (st.hasMoreTokens()) {
			getRolesSet().add(st.nextToken().trim());
		}
	}

	public InlineList getRolesSet() {
		if (roleSet == null) {
			roleSet = new InlineList();
		}
		return roleSet;
	}

	/**
	 * Follows the same loading-versus-append rule as setRoles, and also refreshes the roles string
	 * even though the roles list is not touched.
	 */
	public void setRolesWithAdminOption(String role) {
		if (getStorageDesign().isLoading()) {
			recreateRolesWithAdminOptionSet(role);
		} else {
			addRoleWithAdminOption(role);
		}
		rolesWithAdminOption = getRolesWithAdminOptionSet().toString();
		roles = getRolesSet().toString();
		fireDataFieldChange();
	}

	public InlineList getRolesWithAdminOptionSet() {
		if (rolesWithAdminOptionSet == null) {
			rolesWithAdminOptionSet = new InlineList();
		}
		return rolesWithAdminOptionSet;
	}

	public String getRolesWithAdminOptionNames() {
		// Treats each entry as a role id and resolves it in the design's role set. Unknown ids are
		// skipped and names are joined with "," and no space. For example, [id1, missing, id3]
		// whose roles are named A and C gives "A,C".
		StorageDesignOracle sd = (StorageDesignOracle) getStorageDesign();
		RoleSetOracle rs = sd.getRoleSet();
		String result = "";
		boolean first = true;

		Object[] roles = getRolesWithAdminOptionSet().toArray();
		for (int i = 0; i < roles.length; i++) {
			String id = (String) roles[i];
			RoleOracle role = rs.getById(id);
			if (role != null) {
				if (!first) {
					result += ("," + role.getName());
				} else {
					result = role.getName();
					first = false;
				}
			}
		}
		return result;
	}

	public String getRolesNames() {
		// Builds the same id-to-name join as getRolesWithAdminOptionNames, but for the plain role
		// list; an empty list or all-unknown ids give "".
		StorageDesignOracle sd = (StorageDesignOracle) getStorageDesign();
		RoleSetOracle rs = sd.getRoleSet();
		String result = "";
		boolean first = true;

		Object[] roles = getRolesSet().toArray();
		for (int i = 0; i < roles.length; i++) {
			String id = (String) roles[i];
			RoleOracle role = rs.getById(id);
			if (role != null) {
				if (!first) {
					result += ("," + role.getName());
				} else {
					result = role.getName();
					first = false;
				}
			}
		}
		return result;
	}

	protected void recreateRolesWithAdminOptionSet(String roles) {
		getRolesWithAdminOptionSet().clear();
		StringTokenizer st = new StringTokenizer(roles, ",");
		while (st.hasMoreTokens()) {
			getRolesWithAdminOptionSet().add(st.nextToken().trim());
		}
	}

	protected void addRoleWithAdminOption(String role) {
		if (!getRolesWithAdminOptionSet().contains(role)) {
			getRolesWithAdminOptionSet().add(role);
		}
	}

	public String getRolesWithAdminOption() {
		return rolesWithAdminOption;
	}

	/**
	 * While loading, the comma list replaces the privilege set; otherwise one privilege is
	 * appended if not already present.
	 */
	public void setPrivileges(String privilege) {
		if (getStorageDesign().isLoading()) {
			recreateSystemPrivilegesSet(privilege);
		} else {
			addPrivilege(privilege);
		}
		systemPrivileges = getPrivilegesSet().toString();
		fireDataFieldChange();
	}

	public InlineList getPrivilegesSet() {
		if (systemPrivilegesSet == null) {
			systemPrivilegesSet = new InlineList();
		}
		return systemPrivilegesSet;
	}

	public String getPrivileges() {
		return systemPrivileges;
	}

	public void recreateSystemPrivilegesSet(String privileges) {
		getPrivilegesSet().clear();
		StringTokenizer st = new StringTokenizer(privileges, ",");
		while (st.hasMoreTokens()) {
			getPrivilegesSet().add(st.nextToken().trim());
		}
	}

	protected void addPrivilege(String systemPrivilege) {
		if (!getPrivilegesSet().contains(systemPrivilege)) {
			getPrivilegesSet().add(systemPrivilege);
		}
	}

	/**
	 * Refreshes both the admin-option string and the plain privilege string, matching
	 * setRolesWithAdminOption.
	 */
	public void setPrivilegesWithAdminOption(String privilege) {
		if (getStorageDesign().isLoading()) {
			recreatePrivilegesWithAdminOptionSet(privilege);
		} else {
			addPrivilegeWithAdminOption(privilege);
		}
		privilegesWithAdminOption = getPrivilegesWithAdminOptionSet().toString();
		systemPrivileges = getPrivilegesSet().toString();
		fireDataFieldChange();
	}

	public InlineList getPrivilegesWithAdminOptionSet() {
		if (privilegesWithAdminOptionSet == null) {
			privilegesWithAdminOptionSet = new InlineList();
		}
		return privilegesWithAdminOptionSet;
	}

	public String getPrivilegesWithAdminOption() {
		return privilegesWithAdminOption;
	}

	protected void recreatePrivilegesWithAdminOptionSet(String priv) {
		getPrivilegesWithAdminOptionSet().clear();
		StringTokenizer st = new StringTokenizer(priv, ",");
		while (st.hasMoreTokens()) {
			getPrivilegesWithAdminOptionSet().add(st.nextToken().trim());
		}
	}

	protected void addPrivilegeWithAdminOption(String privilege) {
		if (!getPrivilegesWithAdminOptionSet().contains(privilege)) {
			getPrivilegesWithAdminOptionSet().add(privilege);
		}
	}

	/**
	 * Empties the four lists and their cached strings without firing a change event; quota items
	 * and permissions are left alone.
	 */
	public void clear() {
		getPrivilegesSet().removeAllElements();
		getPrivilegesWithAdminOptionSet().removeAllElements();
		getRolesSet().removeAllElements();
		getRolesWithAdminOptionSet().removeAllElements();

		roles = "";
		rolesWithAdminOption = "";
		systemPrivileges = "";
		privilegesWithAdminOption = "";
	}

	/**
	 * Non-static inner Vector whose toString joins String elements with ", " and returns "" when
	 * empty. Since the recreate methods trim tokens, parsing "A, B" gives back [A, B], which
	 * prints again as "A, B". A non-String element makes toString throw ClassCastException.
	 */
	public class InlineList extends Vector {
		@Override
		public String toString() {
			StringBuffer result = new StringBuffer();
			Iterator it = iterator();
			boolean b = false;
			while (it.hasNext()) {
				if (b) {
					result.append(", ");
				} else {
					b = true;
				}
				String obj = (String) it.next();
				result.append(obj);
			}
			return result.toString();
		}
	}

	public String getExternalName() {
		return externalName;
	}

	public void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	@Override
	public String getNameSubstitutionType() {
		return NAME_SUBSTITUTION_TYPE;
	}

	/**
	 * Returns a new list filled from the collection, so changing the returned list does not change
	 * the user's quota items.
	 */
	public List getQuotaItems() {
		List list = new ArrayList();
		quotaitems.addAllElementsTo(list);
		return list;
	}

	public StorageObjectCollection getQuotaItemsCollection() {
		return quotaitems;
	}

	public QuotaItemOracle createQuotaItem() {
		// Returns null when the collection has no backing set instead of creating an item.
		if (quotaitems.getStorageObjectSet() != null) {
			return (QuotaItemOracle) quotaitems.createElement(null);
		}
		return null;
	}

	public List getPermissions() {

		ArrayList perms = new ArrayList();
		// Scans the design's whole permission set on each call and matches by identity, returning
		// a fresh list.
		Iterator it = ((StorageDesignOracle) getStorageDesign()).getPermissionsSet().iterator();
		while (it.hasNext()) {
			PermissionsOracle permission = (PermissionsOracle) it.next();
			if (permission.getUser() == this) {
				perms.add(permission);
			}
		}
		return perms;
	}

	public PermissionsOracle createPermission() {
		PermissionsOracle permission;
		// The permission is created in the design's set and then pointed at this user, which is
		// what makes getPermissions find it.
		permission = ((StorageDesignOracle) getStorageDesign()).getPermissionsSet().createPermissions();
		permission.setUser(this);
		return permission;
	}

	// removes this user's permissions that are not in the new list but refer to the same object as one of its entries
	public void applyPermissionsList(List newPermissions) {
		// An empty new list does nothing. The pruning runs only when the user has more permissions
		// than the new list; membership uses List.contains, meaning equals.
		if (newPermissions.size() > 0) {
			List allPermissions = getPermissions();
			if (allPermissions.size() > newPermissions.size()) {
				Iterator itAll = allPermissions.iterator();
				while (itAll.hasNext()) {
					PermissionsOracle permission = (PermissionsOracle) itAll.next();
					if (!newPermissions.contains(permission)) {
						Iterator itNew = newPermissions.iterator();
						while (itNew.hasNext()) {
							PermissionsOracle newPermission = (PermissionsOracle) itNew.next();
							// Two permissions match when any object reference is non-null on the
							// old one and identical on the new one. For example, with old P1 and
							// P2 both on table T and new list [P1], P2 is not in the list, shares
							// T with P1, and is removed.
							if ((permission.getTable() != null && permission.getTable() == newPermission.getTable())
									|| (permission.getView() != null
											&& permission.getView() == newPermission.getView())
									|| (permission.getSequence() != null
											&& permission.getSequence() == newPermission.getSequence())
									|| (permission.getSnapshot() != null
											&& permission.getSnapshot() == newPermission.getSnapshot())
									|| (permission.getProc() != null
											&& permission.getProc() == newPermission.getProc())
									|| (permission.getPackage() != null
											&& permission.getPackage() == newPermission.getPackage())
									|| (permission.getFunctionOracle() != null && permission
											.getFunctionOracle() == newPermission.getFunctionOracle())
									|| (permission.getDirectoryOracle() != null && permission
											.getDirectoryOracle() == newPermission.getDirectoryOracle())
									|| (permission.getStructuredTypeOracle() != null && permission
											.getStructuredTypeOracle() == newPermission.getStructuredTypeOracle())
									|| (permission.getCollectionTypeOracle() != null && permission
											.getCollectionTypeOracle() == newPermission.getCollectionTypeOracle())
									|| (permission.getExternalTableOracle() != null && permission
											.getExternalTableOracle() == newPermission.getExternalTableOracle())) {
								permission.remove();
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void clearNoneMergableStructure() {
		// Empties the quota collection.
		quotaitems.removeAll();
	}

	@Override
	public void setSchemaObject(SchemaObject schemaObject) {
		// When a different non-null schema object is assigned, the user set's
		// clearSchemaObjectForOthers is called with it and this user before the field is stored;
		// assigning null skips that call.
		if (schemaObject != null && this.schemaObject != schemaObject) {
			((StorageDesignOracle) getStorageDesign()).getUserSet().clearSchemaObjectForOthers(schemaObject, this);
		}
		this.schemaObject = schemaObject;
	}

	public String getDDLName() {
		// Uses the schema object's name unless this user has been renamed or has no schema object,
		// and otherwise its own name.
		if (!isNameChanged() && getSchemaObject() != null) {
			return getSchemaObject().getName();
		}
		return getName();
	}

	@Override
	public void remove() {
		// Permissions are removed before the superclass removal. getPermissions returns a fresh
		// list, so removing them while iterating does not disturb the iterator.
		removePermissions();
		super.remove();
	}
	
	@Override
	public void remove(boolean force) {
		removePermissions();
		super.remove(force);
	}


	private void removePermissions() {
		// Each permission is cleared and then removed.
		Iterator it = getPermissions().iterator();
		while (it.hasNext()) {
			PermissionsOracle perm = (PermissionsOracle) it.next();
			perm.clear();
			perm.remove();
		}
	}
}
