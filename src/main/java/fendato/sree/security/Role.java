package fendato.sree.security;

import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.uql.XPrincipal;
import fendato.uql.util.AbstractIdentity;

/**
 * The Role class implements a role. A role can belong to other
 * roles. Role is used by the permission system for
 * easy access control.
 */
public class Role extends AbstractIdentity {
    public static String ADMINISTRATOR = XPrincipal.ADMINISTRATOR;
    public static String ADMINISTRATOR_R = XPrincipal.ADMINISTRATOR_R;
    public static String EVERYONE = XPrincipal.EVERYONE;

    static {
        // The administrator role names can be overridden by the properties role.administrator and
        // role.administrator.readonly. The new value is written back into XPrincipal so both
        // classes agree. This runs once, when Role is first loaded. EVERYONE is not overridable.
        XPrincipal.ADMINISTRATOR =
            SreeEnv.getProperty("role.administrator", XPrincipal.ADMINISTRATOR);
        ADMINISTRATOR = XPrincipal.ADMINISTRATOR;

        XPrincipal.ADMINISTRATOR_R =
            SreeEnv.getProperty("role.administrator.readonly",
                XPrincipal.ADMINISTRATOR_R);
        ADMINISTRATOR_R = XPrincipal.ADMINISTRATOR_R;
    }

    /**
     * Constructors an empty role.
     */
    public Role() {
	this(null);
    }

    /**
     * Constructors a role with a name.
     * @param name user role name.
     */
    public Role(String name) {
	this(name, new String[0]);
    }

    /**
     * Constructors a role with a name and a description.
     * @param name user role name.
     * @param desc role description.
     */
    public Role(String name, String desc) {
	// The description is set after delegating, because the two-argument array constructor does not
	// take one.
	this(name, new String[0]);
        
        this.desc = desc;
    }

    /**
     * Constructors a role with a name, and a list of parent roles.
     * @param name user role name.
     * @param roles parent roles.
     */
    public Role(String name, String[] roles) {
	this.name = name;
	// The array is kept as given, not copied.
	this.roles = roles;
    }

    /**
     * Get the role name.
     * @return name user role name.
     */
    public String getName() {
	return name;
    }

    /**
     * Get the roles that this role belongs to.
     * @return role names that this role belongs to.
     */
    @Override
    public String[] getRoles() {
	return roles;
    }

    /**
     * Get the role description.
     * @return role description.
     */
    public String getDescription() {
        return desc;
    }
    
    /**
     * Get the information shown of the role: its description, empty if it
     * has none.
     */
    public String getInfo() {
        return desc == null ? "" : desc;
    }

    /**
     * Check if the role can be editted.
     * @return true if can be editted.
     */
    @Override
    public boolean isEditable() {
	// administrator, read-only administrator and everyone cannot be editted
	return !ADMINISTRATOR.equals(name) && !EVERYONE.equals(name) &&
            !ADMINISTRATOR_R.equals(name);
    }

    /**
     * Check if a role is administrator.
     * @param role the specified role name
     * @return true if the role is administrator, false otherwise.
     */
    public static boolean isAdmin(String role) {
        return XPrincipal.isAdmin(role);
    }

    /**
     * Clone object.
     */
    @Override
    public Object clone() {
	try {
	    // A null roles array makes this throw. The exception is logged and null is returned.
	    String[] roles = new String[this.roles.length];
	    System.arraycopy(this.roles, 0, roles, 0, this.roles.length);
	    return new Role(name, roles);
	}
	catch(Exception e) {
            ReportLog.print(e, ReportLog.ERROR);
	}

	return null;
    }

    /**
     * Get the identity type.
     * @return the identity type, 2 for a role.
     */
    public int getType() {
	// 2 is the role code that Permission.check and PermissionChecker use.
	return 2;
    }

    /**
     * Get the object's string representation.
     * @return object's string representation.
     */
    @Override
    public String toString() {
	return "Role[" + name + "]";
    }

    protected String name; // user role name
    protected String[] roles; // roles that this role belongs to
    protected String desc;
}
