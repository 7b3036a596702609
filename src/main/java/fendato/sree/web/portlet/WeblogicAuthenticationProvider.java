/*
 * Authenticates users and lists users, groups and roles through UserManager and GroupManager
 * beans, which the constructor obtains by JNDI lookup under names built from the application name.
 * Roles and groups are the same set here: getRoles() returns getGroups(), and a user's roles are
 * the groups the GroupManager reports for that user. Lookups that throw are logged and yield empty
 * arrays. Emails and individual users are always empty.
 */
package fendato.sree.web.portlet;

import com.bea.p13n.management.ApplicationHelper;
import com.bea.p13n.security.Authentication;
import com.bea.p13n.usermgmt.GroupManager;
import com.bea.p13n.usermgmt.GroupManagerHome;
import com.bea.p13n.usermgmt.UserManager;
import com.bea.p13n.usermgmt.UserManagerHome;

import fendato.sree.SreeLog;
import fendato.sree.security.AbstractAuthenticationProvider;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.Group;
import fendato.sree.security.Role;
import fendato.sree.security.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

public class WeblogicAuthenticationProvider extends AbstractAuthenticationProvider {
	public WeblogicAuthenticationProvider() {
		Context jndiContext = null;

		try {
			jndiContext = new InitialContext();
         String jndiName = ApplicationHelper.getApplicationName() + ".BEA_personalization.UserManager";
			Object ref = jndiContext.lookup(jndiName);
         // Each manager is looked up in its own try block, so a failed UserManager lookup still
         // lets the GroupManager be created. The context is closed in finally either way.
         UserManagerHome home = (UserManagerHome)PortableRemoteObject.narrow(ref, Class.forName("com.bea.p13n.usermgmt.UserManagerHome"));
			userManager = home.create();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
		finally {
			closeContext(jndiContext);
			// Resetting to null matters if the next InitialContext constructor throws: the second
			// finally then skips the already closed context instead of closing it again.
			jndiContext = null;
		}

		try {
			jndiContext = new InitialContext();
         String jndiName = ApplicationHelper.getApplicationName() + ".BEA_personalization.GroupManager";
			Object ref = jndiContext.lookup(jndiName);
         GroupManagerHome home = (GroupManagerHome)PortableRemoteObject.narrow(ref, Class.forName("com.bea.p13n.usermgmt.GroupManagerHome"));
			groupManager = home.create();
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
		}
		finally {
			closeContext(jndiContext);
		}
	}

	private static void closeContext(Context ctx) {
		if(ctx != null) {
			try {
				ctx.close();
			}
			catch(Exception ex) {
				SreeLog.print(ex, SreeLog.ERROR);
			}
		}
	}

	/**
	 * Group membership is found by scanning every group's member list for the name and stopping at
	 * the first match within each group. The cost therefore grows with the number of groups times
	 * their sizes. Roles come separately from getRoles(name).
	 */
	public User getUser(String name) {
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

		return new User(name, getEmails(name), 
						(String[]) list.toArray(new String[0]), roles, null, null);
	}

	public Group getGroup(String name) {
		return new Group(name);
	}

	public void tearDown() {
   }

   /**
    * Returns true only when Authentication.authenticate returns without throwing; any exception,
    * including a rejected login, gives false. A DefaultTicket supplies its password, and any other
    * credential supplies its toString().
    */
   public boolean authenticate(String name, Object credentials) {
		try {
			String password = null;

			if(credentials instanceof DefaultTicket) {
				password = ((DefaultTicket) credentials).getPassword();
			}
			else {
				password = credentials.toString();
			}

         Authentication.authenticate(name, password);
			return true;
		}
		catch(Exception ex) {
			// ignore it
		}

		return false;
	}

	public String[] getGroups() {
		String[] groups = null;
		
		try {
			List groupS = groupManager.getAllGroupNames();
			groups = new String[groupS.size()];
			groupS.toArray(groups);
		}
		catch(Exception ex) {
         SreeLog.print(ex, SreeLog.ERROR);
			groups = new String[0];
			return groups;
		}

		return groups;	
	}

	public String[] getIndividualUsers() {
		return new String[0];
	}

   public Role getRole(String name) {
		return new Role(name, "");
	}

	public String[] getRoles() {
		return getGroups();
	}

	public String[] getRoles(String name) {
		String[] roles = null;		

		try {
			List roleS = groupManager.getGroupNamesForUser(name);
			roles = new String[roleS.size()];
			roleS.toArray(roles);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			roles = new String[0];
		}

		return roles;
	}

	public String[] getUsers() {
		String[] users = null;
		
		try { 
			List userS = userManager.getUserNames("*", Integer.MAX_VALUE);
			users = new String[userS.size()];
			userS.toArray(users);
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
			List userS = null;

			// A null group asks for users who belong to no group. Each user's group list is
			// fetched and only users with none are kept, which costs one group lookup per user.
			if(group == null) {
				List users2 = userManager.getUserNames("*", Integer.MAX_VALUE);
				userS = new Vector();

				for(int i = 0; i < users2.size(); i++) {
					String username = (String) users2.get(i);
					List groupS = groupManager.getGroupNamesForUser(username);

					if(groupS.size() == 0) {
						userS.add(username);
					}
				}
			}
			else {
				userS = groupManager.getUsernamesForGroup(group);
			}

			users = new String[userS.size()];
			userS.toArray(users);
		}
		catch(Exception ex) {
			SreeLog.print(ex, SreeLog.ERROR);
			users = new String[0];
			return users;
		}

		return users;
	}
   
	/**
	 * If the constructor's lookup failed, the managers stay null. The query methods then throw
	 * inside their try blocks and return empty arrays.
	 */
	UserManager userManager = null;
	GroupManager groupManager = null;
}
