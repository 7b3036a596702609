/*
 * Authenticates users and lists users, groups and roles through a UserAccessBean created in the
 * constructor. Roles are groups here: getRoles() returns getGroups(), and a user's roles are the
 * ids of the groups the bean finds for that user. Users and groups are reported by their ids.
 * Lookup failures are logged and give null from getUser, false from authenticate and empty arrays
 * elsewhere.
 */
package fendato.sree.web.portlet;

import com.ibm.wps.puma.beans.UserAccessBean;

import fendato.sree.SreeLog;
import fendato.sree.security.AbstractAuthenticationProvider;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.Group;
import fendato.sree.security.Role;
import fendato.sree.security.User;

import java.util.ArrayList;
import java.util.Vector;

public class WebsphereAuthenticationProvider extends AbstractAuthenticationProvider {
	public WebsphereAuthenticationProvider() {
		userAccessBean = new UserAccessBean();
	}

	public void tearDown() {
   }

	public User getUser(String name) {
		try {
			com.ibm.wps.puma.User user = userAccessBean.findUserById(name);

			// An unknown user gives null before any group scanning is done. Otherwise memberships
			// are found by scanning each group's member list for the name.
			if(user == null) {
				return null;
			}

			String[] roles = getRoles(name);
			ArrayList list = new ArrayList();
			String[] groups = getGroups();

			for(int i = 0; i < groups.length; i++) {
	      	String[] users = getUsers(groups[i]);

				for(int j = 0; j < users.length; j++) {
					if(name.equals(users[j])) {
						list.add(groups[i]);
						break;
					}
				}
			}

			// The user's mail is the only email in the result; getEmails itself always returns an
			// empty array.
			return new User(name, new String[] { user.getMail() },
							(String[]) list.toArray(new String[0]), roles, null, null);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			return null;
		}
	}

	public Group getGroup(String name) {
		return new Group(name);
	}

	public String[] getUsers() {
		String[] users = null;
		
		try { 
			Vector userS = userAccessBean.findUserAll();
			users = new String[userS.size()];

			for(int i = 0; i < userS.size(); i++) {
				users[i] = ((com.ibm.wps.puma.User) userS.get(i)).getId();
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
         users = new String[0];
			return users;
		}
	
		return users;
   }

	public String[] getEmails(String user) {
		return new String[0];
	}

	public String[] getUsers(String group) {
		String[] users = null;
		
		try {
			com.ibm.wps.puma.Group g = userAccessBean.findGroupById(group);

			// A group id the bean cannot find yields the users who belong to no group at all. Each
			// user's groups are looked up in turn, one bean call per user.
			if(g == null) {
				Vector users2 = userAccessBean.findUserAll();
				Vector userS = new Vector();

				for(int i = 0; i < users2.size(); i++) {
					com.ibm.wps.puma.User u =
						(com.ibm.wps.puma.User) users2.get(i);
					Vector groupS = userAccessBean.findGroupByUser(u);

					if(groupS.size() == 0) {
						userS.add(users2.get(i));
					}
				}

				users = new String[userS.size()];

				for(int i = 0; i < userS.size(); i++) {
					users[i] = ((com.ibm.wps.puma.User) userS.get(i)).getId();
				}
			}
			else {
				Vector userS = g.getUsers();
				users = new String[userS.size()];

				for(int i = 0; i < userS.size(); i++) {
					users[i] = ((com.ibm.wps.puma.User) userS.get(i)).getId();
				}
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			users = new String[0];
			return users;
		}

		return users;
	}

	public String[] getIndividualUsers() {
		return new String[0];
	}

	public String[] getRoles() {
		return getGroups();
	}

	public String[] getRoles(String name) {
		String[] roles = null;

		try {
			com.ibm.wps.puma.User user = userAccessBean.findUserById(name);

			if(user == null) {
				roles = new String[0];
				return roles;
			}

			Vector roleS = userAccessBean.findGroupByUser(user);
			roles = new String[roleS.size()];

			for(int i = 0; i < roleS.size(); i++) {
				roles[i] = ((com.ibm.wps.puma.Group) roleS.get(i)).getId();
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			roles = new String[0];
		}

		return roles;
	}

	public Role getRole(String name) {
		return new Role(name, "");
	}

	public String[] getGroups() {
		String[] groups = null;

		try {
			Vector groupS = userAccessBean.findGroupAll();
			groups = new String[groupS.size()];

			for(int i = 0; i < groupS.size(); i++) {
				groups[i] = ((com.ibm.wps.puma.Group) groupS.get(i)).getId();
			}
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			groups = new String[0];
		}

		return groups;
	}

	public boolean authenticate(String userName, Object cred) {
		try {
			String pass = null;
			com.ibm.wps.puma.User user = userAccessBean.findUserById(userName);

			// Unknown users are rejected before the credential is read. The password is passed to
			// verifyPassword as a char array.
			if(user == null) {
				return false;
			}

			if(cred instanceof DefaultTicket) {
				pass = ((DefaultTicket) cred).getPassword();
			}
			else {
				pass = cred.toString();
			}

			return userAccessBean.verifyPassword(user, pass.toCharArray());
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
         return false;
		}
	}

   UserAccessBean userAccessBean = null;
}
