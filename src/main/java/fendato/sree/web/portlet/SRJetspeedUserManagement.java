package fendato.sree.web.portlet;

import java.security.Principal;

import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.JetspeedUserFactory;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.turbine.TurbineUserManagement;

/**
 * Class to support fendato security
 *
 */
public class SRJetspeedUserManagement extends TurbineUserManagement {

  /**
   * Get a user for this principal
   * @param principal the principal
   * @return JetspeedUser the jetspeed user instance for the specified principal
   */
  public JetspeedUser getUser(Principal principal) throws JetspeedSecurityException {
    JetspeedUser user = JetspeedUserFactory.getInstance(true);
    if (user != null && principal != null) {
      // "admin" is looked up through the Turbine user store; every other principal gets a new user
      // carrying just its name.
      if (principal.getName().equals("admin")) {
        return super.getUser(principal);
      }

      user.setUserName(principal.getName());
      return user;
    }
    // Reached for a null principal or when the factory returns null.
    return super.getUser(principal);
  }
}
