package fendato.sree.security;

/**
 * FileSecurityProvider is an implementation of SecurityProvider which
 * uses the file authentication and file authorization providers.
 *
 */

public class FileSecurityProvider extends AbstractSecurityProvider {
  /**
   * Create a file security provider.
   */
  public FileSecurityProvider() {
    super(new FileAuthenticationProvider(),
      new FileAuthorizationProvider());
  }

  /**
   * Get all users with the specified role.
   * @param role name of the role.
   * @return security user names.
   */
  public String[] getUsersByRole(String role) {
    // The cast relies on the constructor always passing a FileAuthenticationProvider to super.
    return ((FileAuthenticationProvider) getAuthenticationProvider()).getUsersByRole(role);
  }
}
