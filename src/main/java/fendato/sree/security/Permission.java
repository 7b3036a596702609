package fendato.sree.security;

import fendato.uql.util.Identity;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Permission class holds the users, roles and groups that are granted
 * read, write or delete access to a resource.
 */
public class Permission implements Serializable, Cloneable, XMLSerializable {
    /**
     * Set the users with read permission.
     */
    public void setReadUsers(String[] users) {
	// The array is kept as given, not copied, so later changes the caller makes to it change this
	// permission. All nine lists follow this rule.
	usersR = users;
    }

    /**
     * Get the users with read permission.
     */
    public String[] getReadUsers() {
	// Returns the held array itself. A call to equals can reorder it, because equals sorts it.
	return usersR;
    }

    /**
     * Set the roles with read permission.
     */
    public void setReadRoles(String[] roles) {
	rolesR = roles;
    }

    /**
     * Get the roles with read permission.
     */
    public String[] getReadRoles() {
	return rolesR;
    }

    /**
     * Set the groups with read permission.
     */
    public void setReadGroups(String[] groups) {
	groupsR = groups;
    }

    /**
     * Get the groups with read permission.
     */
    public String[] getReadGroups() {
	return groupsR;
    }

    /**
     * Set the users with write permission.
     */
    public void setWriteUsers(String[] users) {
	usersW = users;
    }

    /**
     * Get the users with write permission.
     */
    public String[] getWriteUsers() {
	return usersW;
    }

    /**
     * Set the roles with write permission.
     */
    public void setWriteRoles(String[] roles) {
	rolesW = roles;
    }

    /**
     * Get the roles with write permission.
     */
    public String[] getWriteRoles() {
	return rolesW;
    }

    /**
     * Set the groups with write permission.
     */
    public void setWriteGroups(String[] groups) {
	groupsW = groups;
    }

    /**
     * Get the groups with write permission.
     */
    public String[] getWriteGroups() {
	return groupsW;
    }

    /**
     * Set the users with delete permission.
     */
    public void setDeleteUsers(String[] users) {
	usersD = users;
    }

    /**
     * Get the users with delete permission.
     */
    public String[] getDeleteUsers() {
	return usersD;
    }

    /**
     * Set the roles with delete permission.
     */
    public void setDeleteRoles(String[] roles) {
	rolesD = roles;
    }

    /**
     * Get the roles with delete permission.
     */
    public String[] getDeleteRoles() {
	return rolesD;
    }

    /**
     * Get the groups with delete permission.
     */
    public String[] getDeleteGroups() {
	return groupsD;
    }

    /**
     * Set the groups with delete permission.
     */
    public void setDeleteGroups(String[] groups) {
	groupsD = groups;
    }

    /**
     * Check whether the permission can be read, written or delete
     * by a user.
     * @param name the specified user name.
     * @param c 'r' = read, 'w' = write, 'd' = delete.
     * @return true if it can be accessed, false otherwise.
     */
    public boolean checkUser(String name, char c) {
	// Type 0 selects the user lists in check.
	return check(name, c, 0);
    }

    /**
     * Check whether the permission can be read, written or delete
     * by an identity, using the identity's name and type.
     */
    public boolean check(Identity identity, char c) {
	return check(identity.getName(), c, identity.getType());
    }

    /**
     * Check whether the permission can be read, written or delete
     * by a user.
     * @param name the specified identity name.
     * @param c 'r' = read, 'w' = write, 'd' = delete.
     * @param type the type of identity, 0 = user, 1 = group, 2 = role.
     * @return true if it can be accessed, false otherwise.
     */
    public boolean check(String name, char c, int type) {
	// The list stays null for a type other than 0, 1 or 2, or for an action other than 'r', 'w' or
	// 'd'. The method then returns false.
	String[] list = null;

	if(type == Identity.USER) { // user
	    if(c == 'w') {
		list = getWriteUsers();
	    }
	    else if(c == 'r') {
		list = getReadUsers();
	    }
	    else if(c == 'd') {
		list = getDeleteUsers();
	    }
	}
	else if(type == Identity.GROUP) { // group
	    if(c == 'w') {
		list = getWriteGroups();
	    }
	    else if(c == 'r') {
		list = getReadGroups();
	    }
	    else if(c == 'd') {
		list = getDeleteGroups();
	    }
	}
	else if(type == Identity.ROLE) { // role
	    if(c == 'w') {
		list = getWriteRoles();
	    }
	    else if(c == 'r') {
		list = getReadRoles();
	    }
	    else if(c == 'd') {
		list = getDeleteRoles();
	    }
	}

	// A null list means no identity of this type holds the action, so the check is denied rather
	// than failing.
	if(list == null) {
	    return false;
	}

	// Matching is exact and case-sensitive through String.equals. Each entry must be non-null,
	// because equals is called on it.
	for(int i = 0; i < list.length; i++) {
	    if(list[i].equals(name)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Check whether the permission can be read, written or delete
     * by a role.
     * @param name the specified role name.
     * @param c 'r' = read, 'w' = write, 'd' = delete.
     * @return true if it can be accessed, false otherwise.
     */
    public boolean checkRole(String name, char c) {
	return check(name, c, 2);
    }

    /**
     * Check whether the permission can be read, written or delete
     * by a group.
     * @param name the specified group name.
     * @param c 'r' = read, 'w' = write, 'd' = delete.
     * @return true if it can be accessed, false otherwise.
     */
    public boolean checkGroup(String name, char c) {
	return check(name, c, 1);
    }

    /**
     * Remove the specified user from the permission.
     */
    void removeUser(String name) {
	// All three action lists are updated, so the user loses read, write and delete access
	// together.
	usersR = Tool.remove(usersR, name);
	usersW = Tool.remove(usersW, name);
	usersD = Tool.remove(usersD, name);
    }

    /**
     * Remove the specified role from the permission.
     */
    void removeRole(String name) {
	rolesR = Tool.remove(rolesR, name);
	rolesW = Tool.remove(rolesW, name);
	rolesD = Tool.remove(rolesD, name);
    }

    /**
     * Remove the specified group from the permission.
     */
    void removeGroup(String name) {
	groupsR = Tool.remove(groupsR, name);
	groupsW = Tool.remove(groupsW, name);
	groupsD = Tool.remove(groupsD, name);
    }

    /**
     * Clone the permission.
     */
    @Override
    public Object clone() {
	// Each array is copied, so reordering or replacing entries in the clone does not affect this
	// permission.
	Permission permission = new Permission();
	
	permission.setReadUsers(copy(getReadUsers()));
	permission.setReadGroups(copy(getReadGroups()));
	permission.setReadRoles(copy(getReadRoles()));
	permission.setWriteUsers(copy(getWriteUsers()));
	permission.setWriteGroups(copy(getWriteGroups()));
	permission.setWriteRoles(copy(getWriteRoles()));
	permission.setDeleteUsers(copy(getDeleteUsers()));
	permission.setDeleteGroups(copy(getDeleteGroups()));
	permission.setDeleteRoles(copy(getDeleteRoles()));

	return permission;
    }

    /**
     * The array must be non-null. The copy is shallow, which is enough because the entries are
     * immutable Strings.
     */
    private String[] copy(String[] arr) {
	String[] arr2 = new String[arr.length];
	System.arraycopy(arr, 0, arr2, 0, arr.length);
	return arr2;
    }

    /**
     * Get object's string presentation.
     */
    @Override
    public String toString() {
	// The nine lists are written in a fixed order: read users, roles and groups, then write, then
	// delete. Lists are separated by ';' and names by ','. For example, read user "a" plus write
	// role "b" gives "Permission[a;;;;b;;;;]".
	StringBuffer buf = new StringBuffer("Permission[");
	String[][] arrs = new String[][] {
	    usersR, rolesR, groupsR,
	    usersW, rolesW, groupsW,
	    usersD, rolesD, groupsD
	};

	for(int i = 0; i < arrs.length; i++) {
	    if(i > 0) {
		buf.append(";");
	    }

	    for(int j = 0; j < arrs[i].length; j++) {
		if(j > 0) {
		    buf.append(",");
		}

		buf.append(arrs[i][j]);
	    }
	}

	buf.append("]");

	return buf.toString();
    }

    /**
     * Check if all permissions are empty.
     */
    public boolean isBlank() {
	// Blank means nothing is granted, so check returns false for every identity and action.
	return usersR.length == 0 && rolesR.length == 0 &&
	    groupsR.length == 0 &&
	    usersW.length == 0 && rolesW.length == 0 &&
	    groupsW.length == 0 &&
	    usersD.length == 0 && rolesD.length == 0 &&
	    groupsD.length == 0;
    }

    /**
     * Check if this permission grants the same access as another one.
     * Sorts the lists of both permissions.
     */
    @Override
    public boolean equals(Object obj) {
	// This also returns false for null, because instanceof fails.
	if(!(obj instanceof Permission)) {
	    return false;
	}

	Permission perm2 = (Permission) obj;

	// Sorting both sides makes the comparison ignore order. Duplicates still count: ["a","a"] does
	// not equal ["a"]. The arrays are sorted where they are held, so the order seen through the
	// getters of both objects can change after a comparison.
	sortAll();

	perm2.sortAll();

	if(!Arrays.equals(getReadUsers(), perm2.getReadUsers())) {
	    return false;
	}

	if(!Arrays.equals(getWriteUsers(), perm2.getWriteUsers())) {
	    return false;
	}

	if(!Arrays.equals(getDeleteUsers(), perm2.getDeleteUsers())) {
	    return false;
	}

	if(!Arrays.equals(getReadRoles(), perm2.getReadRoles())) {
	    return false;
	}

	if(!Arrays.equals(getWriteRoles(), perm2.getWriteRoles())) {
	    return false;
	}

	if(!Arrays.equals(getDeleteRoles(), perm2.getDeleteRoles())) {
	    return false;
	}

	if(!Arrays.equals(getReadGroups(), perm2.getReadGroups())) {
	    return false;
	}

	if(!Arrays.equals(getWriteGroups(), perm2.getWriteGroups())) {
	    return false;
	}

	if(!Arrays.equals(getDeleteGroups(), perm2.getDeleteGroups())) {
	    return false;
	}

	return true;
    }

    /**
     * Get the hash code, which ignores the order of names in each list.
     */
    @Override
    public int hashCode() {
	String[][] arrs = new String[][] {
	    usersR, rolesR, groupsR,
	    usersW, rolesW, groupsW,
	    usersD, rolesD, groupsD
	};
	int h = 1;

	for(int i = 0; i < arrs.length; i++) {
	    h = 31 * h + hashList(arrs[i]);
	}

	return h;
    }

    /**
     * Sum the hash codes of the names in a list.
     */
    private static int hashList(String[] list) {
	int h = 0;

	for(int i = 0; i < list.length; i++) {
	    h += list[i] == null ? 0 : list[i].hashCode();
	}

	return h;
    }

    /**
     * Sort all arrays.
     */
    private void sortAll() {
	Tool.qsort(usersR, true);
	Tool.qsort(rolesR, true);
	Tool.qsort(groupsR, true);
	Tool.qsort(usersW, true);
	Tool.qsort(rolesW, true);
	Tool.qsort(groupsW, true);
	Tool.qsort(usersD, true);
	Tool.qsort(rolesD, true);
	Tool.qsort(groupsD, true);
    }

    /**
     * Write this object to xml stream.
     */
    public void writeXML(PrintWriter writer) {
	// The section names read, write and delete, and the child tags user, role and group, must
	// match the names parseXML looks up.
	writer.println("<permission>");

	writer.println("<read>");
	writeList(writer, usersR, "user");
	writeList(writer, rolesR, "role");
	writeList(writer, groupsR, "group");
	writer.println("</read>");

	writer.println("<write>");
	writeList(writer, usersW, "user");
	writeList(writer, rolesW, "role");
	writeList(writer, groupsW, "group");
	writer.println("</write>");

	writer.println("<delete>");
	writeList(writer, usersD, "user");
	writeList(writer, rolesD, "role");
	writeList(writer, groupsD, "group");
	writer.println("</delete>");

	writer.println("</permission>");
    }

    /**
     * Write specified list.
     */
    private void writeList(PrintWriter writer, String[] list, String tag) {
	for(int i = 0; i < list.length; i++) {
	    // CDATA keeps characters such as '<' and '&' in a name literal.
	    writer.println("<" + tag + "><![CDATA[" + list[i] +
			   "]]></" + tag + ">");
	}
    }

    /**
     * Parse the xml element and initialize the object.
     */
    public void parseXML(Element tag) throws Exception {
	// All nine lists are replaced. A missing section yields empty arrays rather than null.
	usersR = parseList(tag, "read", "user");
	rolesR = parseList(tag, "read", "role");
	groupsR = parseList(tag, "read", "group");
	usersW = parseList(tag, "write", "user");
	rolesW = parseList(tag, "write", "role");
	groupsW = parseList(tag, "write", "group");
	usersD = parseList(tag, "delete", "user");
	rolesD = parseList(tag, "delete", "role");
	groupsD = parseList(tag, "delete", "group");
    }

    /**
     * Parse a list.
     */
    private String[] parseList(Element tag, String section, String type) {
	// With no section of this name, an empty list is returned, so nobody is granted that action.
	Element root = Tool.getChildNodeByTagName(tag, section);

	if(root == null) {
	    return new String[0];
	}

	NodeList list = Tool.getChildNodesByTagName(root, type);
	String[] arr = new String[list.getLength()];

	for(int i = 0; i < list.getLength(); i++) {
	    arr[i] = Tool.getValue((Element) list.item(i));
	}

	return arr;
    }

    // read permission 
    private String[] usersR = new String[0];
    private String[] rolesR = new String[0];
    // write permission 
    private String[] usersW = new String[0];
    private String[] rolesW = new String[0];
    // delete permission
    private String[] usersD = new String[0];
    private String[] rolesD = new String[0];

    /**
     * All nine lists start empty and non-null. clone, toString, isBlank, equals and writeXML read
     * their length without a null check, so setters should be given non-null arrays.
     */
    private String[] groupsD = new String[0];
    private String[] groupsR = new String[0];
    private String[] groupsW = new String[0];
}
