package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SecurityEngine;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import javax.servlet.ServletConfig;

import org.apache.jetspeed.om.profile.PSMLDocument;
import org.apache.jetspeed.om.profile.Profile;
import org.apache.jetspeed.om.profile.ProfileException;
import org.apache.jetspeed.om.profile.ProfileLocator;
import org.apache.jetspeed.om.security.JetspeedRoleFactory;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.JetspeedUserFactory;
import org.apache.jetspeed.om.security.Role;
import org.apache.jetspeed.services.Profiler;
import org.apache.jetspeed.services.PsmlManager;
import org.apache.jetspeed.services.security.JetspeedSecurityException;
import org.apache.jetspeed.services.security.RoleException;
import org.apache.jetspeed.services.security.UserException;
import org.apache.turbine.services.InitializationException;

/**
 * Class to perform custom jetspeed functions
 *
 */
public class SRJetspeedProfileHelper {
  /**
   * Constructor
   */
  public SRJetspeedProfileHelper () {
  }

  /**
   * Constructor
   * @param config the servlet configuration.
   */
  public SRJetspeedProfileHelper (ServletConfig config)
    throws InitializationException
  {
    super();

    // A missing sree.home fails construction with an unchecked exception, not with the declared
    // InitializationException.
    String fsreeHome = SUtil.getSreeHome(config);
    if (fsreeHome == null) {
      throw new RuntimeException("Unable to determine sree.home");
    }

    // The key and catalog getter are registered on the group before anything runs in it, so the
    // runnable below already sees both.
    threadG = new ThreadGroup("SRPortlet");
    KeyRing.setKey(threadG, (sreeHome = fsreeHome));
    Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
    Tool.invokeThread(threadG, new Runnable() {
      public void run() {
        try {
          SreeEnv.setProperty("sree.home", sreeHome);
          // If the lookup fails, the error is only logged and security stays null; role and user
          // profile creation then return without doing anything.
          security = SecurityEngine.getSecurity();
        }
        catch (Exception ex) {
          SreeLog.print(ex, SreeLog.ERROR);
        }
      }
    });

    // This flag is static, so once any instance is constructed it is set for every instance,
    // including ones made with the no-argument constructor.
    jetspeedAvailable = true;
  }

  /**
   * Initialize the default document and the role profiles
   */
  public void setupProfiles () throws ProfileException, JetspeedSecurityException {
    if (jetspeedAvailable == false) {
      return;
    }

    // The default document must be loaded first, because createRoleProfiles attaches defaultPSML
    // to each new role profile.
    createDefaultDocument();
    createRoleProfiles();
  }

  /**
   * Initialize the available roles
   */
  public void createRoleProfiles() throws ProfileException, JetspeedSecurityException {
    // With no security engine or provider, no role profiles are created and no error is raised.
    if (jetspeedAvailable == false || security == null ||
      security.getSecurityProvider() == null) return;

    String[] roles = security.getSecurityProvider().getRoles();
    if (roles == null) {
      return;
    }
    for (int i = 0; i < roles.length; i++) {
      // Only roles without a profile for this media type get one; existing role profiles are left
      // untouched.
      if (getRoleProfile(roles[i]) == null) {
        Profile data = Profiler.createProfile();
        Role role = JetspeedRoleFactory.getInstance(true);
        if (role != null && data != null) {
          role.setName(roles[i]);
          data.setRole(role);
          data.setMediaType(mediaType);
          // This uses whatever createDefaultDocument last loaded, or null if it has not run.
          data.setDocument(defaultPSML);
          PsmlManager.createDocument(data);
        }
      }
    }
  }

  /**
   * Create a new role
   * @param roleName the name of the role to create
   */
  public void createRoleProfile(String roleName, PSMLDocument doc)
    throws ProfileException, RoleException {
    if (jetspeedAvailable == false) {
      return;
    }

    // Reload the default so that a null doc falls back to the current default role document.
    createDefaultDocument();
    Profile data = Profiler.createProfile();
    Role role = JetspeedRoleFactory.getInstance(true);
    if (role != null && data != null) {
      role.setName(roleName);
      data.setRole(role);
      data.setMediaType(mediaType);
      if (doc == null) {
        data.setDocument(defaultPSML);
      }
      else {
        data.setDocument(doc);
      }

      PsmlManager.createDocument(data);
    }
  }

  /**
   * Remove a role
   * @param roleName the name of the role to remove
   */
  public void removeRoleProfile(String roleName)
    throws ProfileException, RoleException {
    if (jetspeedAvailable == false) {
      return;
    }

    ProfileLocator locator = Profiler.createLocator();
    Role role = JetspeedRoleFactory.getInstance(true);

    if (role != null && locator != null) {
      role.setName(roleName);
      locator.setRole(role);
      locator.setMediaType(mediaType);

      PsmlManager.removeDocument(locator);
    }
  }

  /**
   * Get a role profile
   * @param roleName the name of the role
   * @return the PSML document of that role
   */
  public PSMLDocument getRoleProfile(String roleName)
    throws ProfileException, RoleException {
    if (jetspeedAvailable == false) return null;

    ProfileLocator locator = Profiler.createLocator();
    Role role = JetspeedRoleFactory.getInstance(true);
    PSMLDocument doc = null;

    if (role != null && locator != null) {
      role.setName(roleName);
      locator.setRole(role);
      locator.setMediaType(mediaType);
      // Stays null when the factory or locator gives nothing, or when no document exists for this
      // role and media type.
      doc = PsmlManager.getDocument(locator);
    }
    return doc;
  }

  /**
   * Create a user profile
   * @param username the name of the user to add
   */
  public void createUserProfile(String username) throws ProfileException, JetspeedSecurityException {
    if (jetspeedAvailable == false) {
      return;
    }

    createDefaultDocument();
    // An existing user profile is kept as it is.
    if (getUserProfile(username) != null) return;
    if (security == null || security.getSecurityProvider() == null) return;

    // get the available user roles
    String[] roles = security.getSecurityProvider().getRoles(username);
    // A user with no roles gets no profile at all, not even the default one.
    if (roles == null || roles.length == 0) return;

    // create the user profile
    boolean found = false;

    // look for the first assigned role with a defined profile
    // and use it as the default profile
    for (int i = 0; i < roles.length; i++) {
      // Roles are tried in provider order, and the first one with a profile becomes the user's
      // document.
      if (getRoleProfile(roles[i]) != null) {
        PSMLDocument doc = getRoleProfile(roles[i]);
        if (doc != null) {
          createUserProfile(username, doc);
          found = true;
          break;
        }
      }
    }

    // there weren't any roles with profiles associated
    // with them so make the profile from the default role
    if (found == false) {
      // No role had a profile, so the document of the default role is used.
      createUserProfile(username, null);
    }
  }

  /**
   * Create a user profile with a specific document
   * @param username the name of the user
   * @param doc the PSMLDocument to attach to the user
   */
  public void createUserProfile(String username, PSMLDocument doc)
    throws ProfileException, JetspeedSecurityException {
    if (jetspeedAvailable == false) {
      return;
    }

    createDefaultDocument();
    Profile data = Profiler.createProfile();
    JetspeedUser user = JetspeedUserFactory.getInstance(true);

    if (user != null && data != null) {
      user.setUserName(username);
      data.setUser(user);
      data.setMediaType(mediaType);
      if (doc == null) data.setDocument(defaultPSML);
      else data.setDocument(doc);

      PsmlManager.createDocument(data);
    }
  }

  /**
   * Remove a user profile
   * @param username the name of the user to remove
   */
  public void removeUserProfile(String username)
    throws ProfileException, UserException {
    if (jetspeedAvailable == false) {
      return;
    }

    ProfileLocator locator = Profiler.createLocator();
    JetspeedUser user = JetspeedUserFactory.getInstance(true);

    if (user != null && locator != null) {
      user.setUserName(username);
      locator.setUser(user);
      locator.setMediaType(mediaType);

      PsmlManager.removeDocument(locator);
    }
  }

  /**
   * Get a user profile
   * @param username the name of the user
   * @return the PSML document of that user
   */
  public PSMLDocument getUserProfile(String username) throws ProfileException, UserException {
    if (jetspeedAvailable == false) return null;

    ProfileLocator locator = Profiler.createLocator();
    JetspeedUser user = JetspeedUserFactory.getInstance(true);
    PSMLDocument doc = null;

    if (user != null && locator != null) {
      user.setUserName(username);
      locator.setUser(user);
      locator.setMediaType(mediaType);
      doc = PsmlManager.getDocument(locator);
    }
    return doc;
  }

  /**
   * get the default document created from the default role profile
   */
  private void createDefaultDocument() throws ProfileException, RoleException {
    if (jetspeedAvailable == false) {
      return;
    }

    ProfileLocator locator = Profiler.createLocator();
    Role role = JetspeedRoleFactory.getInstance(true);

    if (role != null && locator != null) {
      role.setName(defaultRoleProfile);
      locator.setRole(role);
      locator.setMediaType(mediaType);
      defaultPSML = PsmlManager.getDocument(locator);
    }
  }

  /**
   * Static and shared by all instances; only the constructor that takes a config sets it.
   */
  private static boolean jetspeedAvailable = false;

  private SecurityEngine security = null;
  private ThreadGroup threadG = null;
  private String sreeHome = null;

  private PSMLDocument defaultPSML = null;

  /**
   * Name of the role whose profile serves as the fallback document for new role and user profiles.
   */
  private String defaultRoleProfile = "default";
  private String mediaType = "html";
}
