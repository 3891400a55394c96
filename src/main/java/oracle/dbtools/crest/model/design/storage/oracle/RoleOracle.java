/*
 * Models a database role within a storage design: yes/no flags, plus four lists of IDs for granted
 * roles, roles with admin option, system privileges and privileges with admin option. Each list is
 * created on first use and mirrored by a cached string that its setter rebuilds after every
 * change. While the design is loading, a setter replaces the whole list from a comma-separated
 * string; otherwise it appends one entry if absent. Permissions are not stored here but found by
 * scanning the design's permission set for entries whose role is this object, and they are deleted
 * before the role itself is removed.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class RoleOracle extends AbstractStorageObjectOracle {

	public static final String TYPE_NAME = "Role";

	/**
	 * Defaults to "NO"; the setter ignores any value that ConstantsOracle.checkYesNo rejects, and
	 * then fires no change event.
	 */
	private String identified = "NO";

	public String getIDPrefix () {
		return "Role";
	}

	public String getObjectTypeName () {
		return TYPE_NAME;
	}
	
	public void setIdentified (String value) {
		if (ConstantsOracle.checkYesNo(value)) {
			identified = value;
			fireDataFieldChange();
		}
	}
	
	public String getIdentified () {
		return identified;
	}
	
	public abstract void setAuthType (String authType);
	
	public abstract String getAuthType();
	

	private String password = "";
	
	
	public String getPassword () {
		return "";
	}
	
	public String decodePassword () {
		String result = password;
		result = "";
		return result;
	}
	
	public void setPassword (String password) {
	}
	
	public void encodePassword (String password) {
	}
	
	
	protected String adminOption = "NO";

	public void setAdminOption (String value) {
		if (ConstantsOracle.checkYesNo(value)) {
			adminOption = value;
			fireDataFieldChange();
		}
	}
	
	public String getAdminOption () {
		return adminOption;
	}
	
	/**
	 * Null until getRolesSet first runs, so code should read it through that getter rather than
	 * the field.
	 */
	protected InlineList roleSet;
	{	
		roleSet = null;
	}

	protected String roles = "";
	
	/**
	 * While loading, the argument is a whole list such as "R1, R2" that replaces the set;
	 * otherwise it is one ID, appended only if not already present.
	 */
	public void setRoles (String role) {
		if (getStorageDesign().isLoading()) {
			recreateRoleSet(role);
		} else {
			addRole(role);
		}	
		// getRoles returns this cached string without reading the set, so it must be rebuilt after
		// either branch.
		roles = getRolesSet().toString();
		fireDataFieldChange();
	}

	public String getRoles () {
		return roles; 
	}
	
	private void addRole (String role) {
		if (!getRolesSet().contains(role)) {
			getRolesSet().add(role);
		}
	}

	public void recreateRoleSet (String rls) {
		getRolesSet().clear();
		
		// Tokens are trimmed, so "A,B" and "A, B" give the same set, and an empty string leaves
		// the set empty; duplicate tokens are kept.
		StringTokenizer st = new StringTokenizer(rls, ",");
		while (st.hasMoreTokens()) {
			String id = st.nextToken().trim();
			
			// A token equal to this role's own ID is dropped, so "R7, R2" on role R7 yields just
			// [R2].
			if (!id.equals(getObjectID()))
				getRolesSet().add(id);
		}
	}
	
	public InlineList getRolesSet () {
		if (roleSet == null) {
			roleSet = new InlineList();
		}
		return roleSet;
	}

	protected InlineList rolesWithAdminOptionSet;
	{
		rolesWithAdminOptionSet = null;
	}

	protected String rolesWithAdminOption = "";
	
	/**
	 * Rebuilds both cached strings, the admin-option one and the plain roles one, before firing a
	 * single change event.
	 */
	public void setRolesWithAdminOption (String role) {
		if (getStorageDesign().isLoading()) {
			recreateRolesWithAdminOptionSet(role);
		} else {
			addRoleWithAdminOption(role);
		}
		rolesWithAdminOption = getRolesWithAdminOptionSet().toString();
		
		roles =  getRolesSet().toString();
		
		fireDataFieldChange();
	}
	
	public InlineList getRolesWithAdminOptionSet () {	
		if (rolesWithAdminOptionSet == null) {
			rolesWithAdminOptionSet = new InlineList();
		}
		return rolesWithAdminOptionSet;
	}
	
	protected void recreateRolesWithAdminOptionSet (String roles) {
		getRolesWithAdminOptionSet().clear();
		
		StringTokenizer st = new StringTokenizer(roles, ",");
		while (st.hasMoreTokens()) {
			String id = st.nextToken().trim();
			
			if (!id.equals(getObjectID()))
				getRolesWithAdminOptionSet().add(id);
		}		
	}
	
	protected void addRoleWithAdminOption (String role) {
		if (!getRolesWithAdminOptionSet().contains(role)) {
			getRolesWithAdminOptionSet().add(role);
		}
	}	
	
	public String getRolesWithAdminOption () {
		return rolesWithAdminOption;
	}

	protected InlineList systemPrivilegesSet;
	{
		systemPrivilegesSet = null;
	}

	protected String systemPrivileges = "";
	
	public void setPrivileges (String privilege) {
		if (getStorageDesign().isLoading()) {
			recreateSystemPrivilegesSet(privilege);
		} else {
			addPrivilege(privilege);
		}
		systemPrivileges = getPrivilegesSet().toString();
		fireDataFieldChange();
	}
	
	public InlineList getPrivilegesSet () {
		if (systemPrivilegesSet == null) {
			systemPrivilegesSet = new InlineList();
		}
		return systemPrivilegesSet;
	}
	
	public String getPrivileges () {
		return systemPrivileges;
	}
	
	/**
	 * Unlike the role lists, tokens are not checked against this object's ID, so every trimmed
	 * token is added, duplicates included.
	 */
	public void recreateSystemPrivilegesSet (String privileges) {
		getPrivilegesSet().clear();
		
		StringTokenizer st = new StringTokenizer(privileges, ",");
		while (st.hasMoreTokens()) {
			String id = st.nextToken().trim();		
			getPrivilegesSet().add(id);
		}
	}
	
	protected void addPrivilege (String systemPrivilege) {
		if (!getPrivilegesSet().contains(systemPrivilege)) {
			getPrivilegesSet().add(systemPrivilege);
		}
	}
	
	protected InlineList privilegesWithAdminOptionSet;
	{	
		privilegesWithAdminOptionSet = null;
	}

	protected String privilegesWithAdminOption = "";
	
	/**
	 * Like the roles setter, this also rebuilds the plain systemPrivileges string alongside its
	 * own.
	 */
	public void setPrivilegesWithAdminOption (String privilege) {
		if (getStorageDesign().isLoading()) {
			recreatePrivilegesWithAdminOptionSet(privilege);
		} else {
			addPrivilegeWithAdminOption(privilege);
		}
		privilegesWithAdminOption = getPrivilegesWithAdminOptionSet().toString();	
		systemPrivileges = getPrivilegesSet().toString();
		fireDataFieldChange();
	}
	
	public InlineList getPrivilegesWithAdminOptionSet () {
		if (privilegesWithAdminOptionSet == null) {
			privilegesWithAdminOptionSet = new InlineList();
		}
		return privilegesWithAdminOptionSet;
	}
	
	public String getPrivilegesWithAdminOption () {
		return privilegesWithAdminOption;
	}
	
	protected void recreatePrivilegesWithAdminOptionSet (String priv) {
		getPrivilegesWithAdminOptionSet().clear();
		
		StringTokenizer st = new StringTokenizer(priv, ",");
		while (st.hasMoreTokens()) {
			String id = st.nextToken().trim();		
			getPrivilegesWithAdminOptionSet().add(id);
		}	
	}
	
	protected void addPrivilegeWithAdminOption (String privilege) {
		if (!getPrivilegesWithAdminOptionSet().contains(privilege)) {
			getPrivilegesWithAdminOptionSet().add(privilege);
		}
	}	
	
	protected String isPublic = "NO";

	public void setPublic (String value) {
		if (ConstantsOracle.checkYesNo(value)) {
			isPublic = value;
			fireDataFieldChange();
		}
	}
	
	public String getPublic () {
		return isPublic;
	}
	
	/**
	 * Compares the String.valueOf form of each argument, so a null sorts as the text "null"
	 * instead of throwing.
	 */
	public static class StringComparator implements Comparator {
		
		public int compare (Object one, Object two) {
			return String.valueOf(one).compareTo(String.valueOf(two));
		}
	}
			
	/**
	 * Empties the four lists and their cached strings; the yes/no flags are left as they are and
	 * no change event is fired.
	 */
	public void clear () {
		getPrivilegesSet().removeAllElements();
		getPrivilegesWithAdminOptionSet().removeAllElements();
		getRolesSet().removeAllElements();
		getRolesWithAdminOptionSet().removeAllElements();
		roles = "";
		rolesWithAdminOption = "";
		systemPrivileges = "";
		privilegesWithAdminOption = "";
	}
	
	public static final String NAME_SUBSTITUTION_TYPE = "Role";
	
	public String getNameSubstitutionType () {
		return NAME_SUBSTITUTION_TYPE;
	}
	
	
	/**
	 * A Vector whose text form joins its entries with ", ", e.g. [A, B] gives "A, B" and an empty
	 * list gives ""; each entry is cast to String, so a non-String entry throws
	 * ClassCastException.
	 */
	public class InlineList extends Vector {
		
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
				String obj = (String)it.next();
				result.append(obj);
			}
			return result.toString();
		}
	}
	
	
	/**
	 * Maps each admin-option role ID to a name through the design's role set, skipping IDs with no
	 * role; names are joined with "," without a space, e.g. IDs [R1, Rx, R2] with Rx unknown give
	 * "name1,name2".
	 */
	public String getRolesWithAdminOptionNames() {
		StorageDesignOracle sd = (StorageDesignOracle)getStorageDesign();
		RoleSetOracle rs = sd.getRoleSet();
		String result = "";
		boolean first = true;
		
		Object[] roles = getRolesWithAdminOptionSet().toArray();
		for (int i = 0; i < roles.length; i++) {
			String id = (String)roles[i];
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
	
	
	/**
	 * Same lookup and joining as getRolesWithAdminOptionNames, applied to the plain granted-roles
	 * list.
	 */
	public String getRolesNames() {
		StorageDesignOracle sd = (StorageDesignOracle)getStorageDesign();
		RoleSetOracle rs = sd.getRoleSet();
		String result = "";
		boolean first = true;
		
		Object[] roles = getRolesSet().toArray();
		for (int i = 0; i < roles.length; i++) {
			String id = (String)roles[i];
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
	
	/**
	 * Matches on reference identity with this role and builds a new list on each call, so callers
	 * may change the design's permission set while walking the result.
	 */
	public List getPermissions () {
		ArrayList perms = new ArrayList();
		
		Iterator it = ((StorageDesignOracle)getStorageDesign()).getPermissionsSet().iterator();
		while (it.hasNext()) {
			PermissionsOracle permission = (PermissionsOracle)it.next();
			if (permission.getRole() == this) {
				perms.add(permission);
			}
		}
		
		return perms;
	}

	
	/**
	 * The design's permission set creates the permission and then binds it to this role; nothing
	 * else about it is initialised here.
	 */
	public PermissionsOracle createPermission () {
		PermissionsOracle permission = ((StorageDesignOracle)getStorageDesign()).getPermissionsSet().createPermissions();
		permission.setRole(this);
		
		return permission;
	}
	
	/**
	 * Does nothing for an empty list, and deletes only when this role currently has more
	 * permissions than the new list holds.
	 */
	public void applyPermissionsList (List newPermissions) {
		if (newPermissions.size() > 0) {
			List allPermissions = getPermissions();
			
			// Remove permissions that are no longer in the new list
			if (allPermissions.size() > newPermissions.size()) {
				Iterator itAll = allPermissions.iterator();
				while (itAll.hasNext()) {
					PermissionsOracle permission = (PermissionsOracle)itAll.next();
					// An existing permission that is not itself in the new list is deleted if some
					// new permission targets the same object.
					if (!newPermissions.contains(permission)) {					
						Iterator itNew = newPermissions.iterator();
						while (itNew.hasNext()) {
							PermissionsOracle newPermission = (PermissionsOracle)itNew.next();
							
							// A match needs the same non-null target, compared by reference, in
							// any of the eleven target kinds, from table through external table.
							if ((permission.getTable() != null &&
								 permission.getTable() == newPermission.getTable()) ||
								(permission.getView() != null &&
								 permission.getView() == newPermission.getView()) ||
								(permission.getSequence() != null &&
								 permission.getSequence() == newPermission.getSequence()) ||
								(permission.getSnapshot() != null &&
								 permission.getSnapshot() == newPermission.getSnapshot()) ||
								(permission.getProc() != null &&
								 permission.getProc() == newPermission.getProc()) ||
								(permission.getPackage() != null &&
								 permission.getPackage() == newPermission.getPackage()) ||
								(permission.getFunctionOracle() != null &&
								 permission.getFunctionOracle() == newPermission.getFunctionOracle()) ||
								(permission.getDirectoryOracle() != null &&
								 permission.getDirectoryOracle() == newPermission.getDirectoryOracle()) ||
								(permission.getStructuredTypeOracle() != null &&
								 permission.getStructuredTypeOracle() == newPermission.getStructuredTypeOracle()) ||	
								(permission.getCollectionTypeOracle() != null &&
								 permission.getCollectionTypeOracle() == newPermission.getCollectionTypeOracle()) ||
								(permission.getExternalTableOracle() != null &&
								 permission.getExternalTableOracle() == newPermission.getExternalTableOracle())) {
								
								permission.remove();
							}
						}
					}
				}			
			}
		}
	}
	
	/**
	 * Permissions go first so that no permission in the design is left pointing at a role that has
	 * been removed.
	 */
	public void remove () {
		removePermissions();
		super.remove();
	}
	
	public void remove (boolean force) {
		removePermissions();
		super.remove(force);
	}
	
	/**
	 * Iterates a fresh list from getPermissions, so removing each permission from the design does
	 * not disturb this loop; each one is cleared before it is removed.
	 */
	private void removePermissions () {
		Iterator it = getPermissions().iterator();
		while (it.hasNext()) {
			PermissionsOracle perm = (PermissionsOracle)it.next();
			perm.clear();
			perm.remove();
		}
	}
}
