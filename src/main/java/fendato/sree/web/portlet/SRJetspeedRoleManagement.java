package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.KeyRing;

import javax.servlet.ServletConfig;

import org.apache.jetspeed.om.security.JetspeedRoleFactory;
import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.turbine.TurbineRoleManagement;
import org.apache.turbine.services.InitializationException;

/**
 * Class to support fendato security using roles.
 *
 */
public class SRJetspeedRoleManagement extends TurbineRoleManagement {
  /**
   * Initialize this role management service
   * @param config the servlet configuration
   */
  public void init(ServletConfig config) throws InitializationException {
    // sree.home and the thread group's key and catalog getter are set up before super.init, so the
    // Turbine service starts with them in place.
    String home = SUtil.getSreeHome(config);

    if (home != null) {
      SreeEnv.setProperty("sree.home", home);

      threadG = new ThreadGroup("SRPortlet");
      KeyRing.setKey(threadG, (sreeHome = home));
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      super.init(config);
    } else {
      throw new RuntimeException("Unable to determine sree.home");
    }
  }

  /**
   * Get a role
   * @param name the role id
   * @return Role the jetspeed role instance for the specified role id
   */
  public Role getRole(String name) throws JetspeedSecurityException {
    // A new role is built from the name alone; super.getRole runs only when the factory returns
    // null.
    Role role = JetspeedRoleFactory.getInstance(true);
    if (role != null) {
      role.setName(name);
      return role;
    }
    return super.getRole(name);
  }

  private SecurityEngine security = null;
  private ThreadGroup threadG = null;
  private String sreeHome = null;
}
