package fendato.sree.security;

import fendato.report.ReportLog;
import fendato.uql.util.AbstractIdentity;

/**
 * Group, groups are used to define common
 *  behavior and privilege to be applied to several users at once.
 *  The only information associated with a group is a name,
 *  such as "sales" or "support", and it's role, locale. 
 *
 */
public class Group extends AbstractIdentity {
   
  /**
   * Constructor.
   */
  public Group() {
    this(null);
  }
    
  /**
   * Constructor.
   * @param name group name.
   */
  public Group(String name) {
    // Empty arrays rather than null, so that clone can read their lengths.
    this(name, null, new String[0], new String[0]);
  }

  /**
   * Create a group.
   * @param name group name.
   * @param locale group locale.
   * @param groups the groups of which this group is a member.
   * @param roles group's assigned roles.
   */
  public Group(String name, String locale, String[] groups, String[] roles) {
    super();

    // The arrays are stored as given. The getters return these same arrays, so changes made by a
    // caller show in this group.
    this.name = name;
    this.roles = roles;
    this.locale = locale;
    this.groups = groups;
  }

  /**
   * Get the name of the group.
   */
  public String getName() {
    return name;
  }

  /**
   * Retrieve the roles associated with this Principal.
   * <p>Return an array of roles assigned to this <code>Identity</code>.
   * This information can be used to grant access to certain
   * security-sensitive resources.
   * @return array of <code>String</code> values containing all the role
   * assigned to this group or an empty array if no roles has been assigned.
   */
  @Override
  public String[] getRoles() {
    return roles;
  }

  /**
   * Get the groups of which this identity is a member.
   */
  @Override
  public String[] getGroups() {
    return groups;
  }

  /**
   * Get the locale of the group.
   * @return group locale. <code>null</code> if no locale was associated.
   */
  public String getLocale() {
    return locale;
  }

  /**
   * Copy object.
   * @return copy of the object.
   */
  @Override
  public Object clone() {
    try {
      // The arrays are copied so that the clone's roles and groups can change without affecting
      // this group.
      String[] roles = new String[this.roles.length];
      System.arraycopy(this.roles, 0, roles, 0,
                       this.roles.length);
      String[] groups = new String[this.groups.length];
      System.arraycopy(this.groups, 0, groups, 0,
                       this.groups.length);
      return new Group(name, locale, groups, roles);
    } catch(Exception e) {
      // Any failure is logged and null is returned instead of a copy.
      ReportLog.print(e, ReportLog.ERROR);
      return null;
    }
  }

  /**
   * Get the type of the identity.
   * @return type of this identity.
   */
  public int getType() {
    // 1 marks a group. FileAuthorizationProvider.authenticationChanged also treats type 1 as a
    // group.
    return 1;
  }

  /**
   * Get group name.
   * @return group name.
   */
  @Override
  public String toString() {
    return "Group[" + name + "]";
  }

  protected String[] roles = new String[0];
  protected String[] groups = new String[0];
  protected String locale;
  protected String name;
}
