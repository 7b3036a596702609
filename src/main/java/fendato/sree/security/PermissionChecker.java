package fendato.sree.security;

import fendato.uql.util.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionChecker, check the permission actions on the current identity
 * and it's parent identity.
 */
public class PermissionChecker {
    private SecurityProvider provider;
    /**
     * Holds the chain built by the latest public checkPermission call. getPath reads it.
     */
    private ArrayList info;

    public PermissionChecker(SecurityProvider provider) {
	this.provider = provider;
    }

    /**
     * Check the permission. If recursive is true it will recursively check the
     * parent group and parent role according to the current identity.
     */
    public boolean checkPermission(Identity identity, Permission permission,
	char action, boolean recursive) {
	// A new list for each call, so getPath reports only the most recent check.
	info = new ArrayList();
	return checkPermission(identity, permission, action, recursive, info);
    }

    private boolean checkPermission(Identity identity, Permission permission,
	char action, boolean recursive, List path) {
	// An identity already on the current chain means its parent groups or roles loop back to it.
	// Throwing stops endless recursion.
	if(path.contains(identity)) {
	    throw new RuntimeException(
		"too much recursion, the identity's parent identity should not be itself");
	}

	path.add(identity);
	
	// check current identitys's permission
	if(permission.check(identity, action)) {
	    return true;
	}

	boolean check = false;

	if(recursive) {
	    // 0 = user, 1 = group, 2 = role
	    if(identity.getType() == 0 ||
		identity.getType() == 1) {
		// Users and groups both carry parent groups and roles. Groups are tried first, and roles
		// only if no group grants the action.
		String[] groups = identity.getType() == 0 ?
		    ((User) identity).getGroups() :
		    ((Group) identity).getGroups();
		
		// check all parent groups
		for(int i = 0; i < groups.length; i++) {
		    Group group = provider.getGroup(groups[i]);
		    check = checkPermission(group, permission, action,
			recursive, path);

		    if(check) {
			break;
		    }
		}

		if(!check) {
		    String[] roles = identity.getType() == 0 ?
			((User) identity).getRoles() :
			((Group) identity).getRoles();
		    
		    // check all parent roles
		    for(int i = 0; i < roles.length; i++) {
			Role role = provider.getRole(roles[i]);
			check = checkPermission(role, permission, action, recursive,
			    path);

			if(check) {
			    break;
			}
		    }
		}
	    }
	    else if(identity.getType() == 2) {
		// recursive checking all parent roles of the current role
		String[] roles = ((Role) identity).getRoles();
		for(int i = 0; i < roles.length; i++) {
		    Role role = provider.getRole(roles[i]);
		    check = checkPermission(role, permission, action, true, path);

		    if(check) {
			break;
		    }
		}
	    }
	}
	
	// On success the identity stays on the chain, so the path runs from the starting identity to
	// the one granting access. For example, user u in granted group g gives [u, g].
	if(!check) {
	    path.remove(identity);
	}
	
	return check;
    }

    /**
     * When access was denied, every identity has been removed again, so the array is empty.
     */
    public Identity[] getPath() {
	Identity[] path = new Identity[info.size()];
	info.toArray(path);
	return path;
    }
}
